/*
 * Shows a list of apps and lets the user open or install one. On each resume, and from the retry
 * button, it sets the title and asks the host, through LoadAppListListener, to load the list.
 * setAppListContent and showNotFound swap either the list layout or the retry view into
 * outerLayout, each removing both views before adding its own. Tapping a row returns to the
 * previous screen when the row is this app. Otherwise it launches the app, or opens its market
 * page if the launch fails, and may record an analytics event. The adapter adds icons loaded by
 * Universal Image Loader and an arrow that reflects install state.
 */
package jp.jalvedor.android.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.railwaymap.R;

public class AppListFragment extends Fragment {
	private Activity hostActivity;
	public View rootView;
	/**
	 * Holds either the list layout or the retry view; the two swap methods keep only one of them
	 * present.
	 */
	public LinearLayout outerLayout;
	public ListView listView;
	public AppListAdapter adapter;
	/**
	 * The fragment's click listener and the adapter share this same list object.
	 */
	public ArrayList<HashMap<String, String>> items;
	private LoadAppListListener listener;
	public TextView notFoundMessage;
	public Button retryButton;

	public interface LoadAppListListener {
		void loadAppList(String type);
	}

	/**
	 * Runs on every onResume() call and again from the retry button.
	 */
	private void reloadAppList() {
		hostActivity.setTitle(
				hostActivity.getResources().getString(
						R.string.app_list));
		// The host decides whether to answer with setAppListContent or showNotFound.
		listener.loadAppList("appList");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fr_app_list, container,
				false);
		// Both swap methods add their views here, so they require onCreateView to have run.
		outerLayout = (LinearLayout) rootView.findViewById(R.id.app_list_outer);
		return rootView;
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
		if (!(activity instanceof LoadAppListListener)) {
			throw new ClassCastException("activity が LoadAppListListener を実装していません.");
		}
		listener = (LoadAppListListener) activity;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fields across configuration changes; onAttach rebinds hostActivity and
		// listener.
		setRetainInstance(true);
	}

	/**
	 * Replaces the list with the retry view. The list and any earlier retry view are removed first
	 * so the list and the message never show together, nor the message twice.
	 */
	public final void showNotFound() {
		View inner = outerLayout.findViewById(R.id.app_list_inner);
		if (inner != null) {
			outerLayout.removeView(inner);
		}
		View notFound = outerLayout.findViewById(R.id.not_found_retry);
		if (notFound != null) {
			outerLayout.removeView(notFound);
		}

		View content = hostActivity.getLayoutInflater().inflate(
				R.layout.not_found_retry, null);

		// Center vertically
		outerLayout.setGravity(Gravity.CENTER_VERTICAL);
		outerLayout.addView(content);

		// These fields are reassigned on every call to point at the views just added.
		notFoundMessage = (TextView) outerLayout
				.findViewById(R.id.mes_not_found);
		retryButton = (Button) outerLayout
				.findViewById(R.id.bt_not_found_retry);
		retryButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadAppList();
			}
		});
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onResume() {
		reloadAppList();
		super.onResume();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public void setAppListContent(ArrayList<HashMap<String, String>> content) {
		// The reverse of showNotFound: the retry view and any earlier list are removed before the
		// list layout is added.
		View notFound = outerLayout.findViewById(R.id.not_found_retry);
		if (notFound != null) {
			outerLayout.removeView(notFound);
		}
		View inner = outerLayout.findViewById(R.id.app_list_inner);
		if (inner != null) {
			outerLayout.removeView(inner);
		}

		View listLayout = hostActivity.getLayoutInflater().inflate(
				R.layout.app_list, null);

		// Align to top
		outerLayout.setGravity(Gravity.TOP);
		outerLayout.addView(listLayout);

		/** リスト */
		listView = (ListView) outerLayout.findViewById(R.id.app_list);

		String dbg = String.format("setAppListContent content_size=%d",
				content.size());

		// Initialized here so the loader is ready before getView requests any icons.
		CommonSurface.initImageLoader(hostActivity.getApplicationContext());

		// 行ごとに異なる文字列を対応させるため、 ArrayList を使う
		items = new ArrayList<HashMap<String,String>>();
		// HashMap の keys
		final String[] FROM = { "app_name", "app_summary" };
		// row の widgets の id
		final int[] TO = { R.id.app_list_name,
				R.id.app_list_summary
		};

		// Each call creates a new list and adapter. The adapter is bound to the still-empty list,
		// which the loop below fills.
		adapter = new AppListAdapter(hostActivity, items, FROM,
				TO);

		// リスト項目をクリックした際の動作
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes items directly; the list has no header rows, so the indexes
				// line up.
				final String app_cd = items.get(position).get(
						"app_cd");
				final String app_address = items.get(position).get(
						"app_address");
				// Here app_address is compared against this app's package name.
				if (hostActivity.getPackageName().equals(
						app_address)) {
					// 自分自身の場合は改めて呼び直さない
					getActivity().getSupportFragmentManager().popBackStack();
				} else {
					// A false result means the app could not be opened, so the market page is
					// opened instead.
					final boolean exists = CommonSurface.openOtherApp(
							hostActivity.getApplicationContext(),
							app_address);
					final String actionType;
					if (exists) {
						// インストールされていた場合は起動
						actionType = getResources().getString(R.string.ga_event_act_app_list_open);
					} else {
						// されていなかった場合は AppStore
						CommonSurface.openAppMarket(
								hostActivity.getApplicationContext(),
								app_address);
						actionType = getResources().getString(R.string.ga_event_act_app_list_download);
					}
					// Sent only when the func_ga flag is on; the action tells an open from a
					// download, and the label is app_cd.
					if (getResources().getBoolean(R.bool.func_ga)) {
						Tracker tracker = ((App) hostActivity.getApplication()).getTracker(App.TrackerName.APP_TRACKER,
								getResources().getString(R.string.ga_property_id));
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory(getResources().getString(R.string.ga_event_cat_app_list))
								.setAction(actionType)
								.setLabel(app_cd)
								.build());
					}
				}
			}
		});

		// content を items に詰め替える
		for (int i = 0; i < content.size(); i++) {
			// Every row must have all five keys, because toString on a missing value throws.
			HashMap<String, String> item = new HashMap<>();
			item.put("app_cd",
					content.get(i).get("app_cd").toString());
			item.put("app_icon_url",
					content.get(i).get("app_icon_url").toString());
			item.put("app_address",
					content.get(i).get("app_address").toString());
			item.put("app_name",
					content.get(i).get("app_name").toString());
			item.put("app_summary",
					content.get(i).get("app_summary")
					.toString());
			items.add(item);
		}

		// The list is filled before the adapter is attached, so the first layout pass already sees
		// every row.
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
	}

	private final class AppListAdapter extends SimpleAdapter {
		/**
		 * This field shadows the fragment's items but refers to the same list, passed in by the
		 * constructor.
		 */
		private ArrayList<HashMap<String, String>> items;

		public AppListAdapter(Context context,
				ArrayList<HashMap<String, String>> items, String[] from,
				int[] to) {
			// SimpleAdapter binds app_name and app_summary to the two TextViews; getView adds the
			// icon and the arrow.
			super(context, items, R.layout.app_list_row, from, to);
			this.items = items;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			HashMap<String, String> row = items.get(position);
			String app_cd = row.get("app_cd");
			String app_icon_url = row.get("app_icon_url");
			// 呼び出すアプリのドメイン・クラス名
			String app_address = row.get("app_address");

			String dbg = String.format("getView position=%d"
					+ " app_cd=%s"
					+ " app_icon_url=%s"
					+ " app_address=%s",
					position,app_cd, app_icon_url,app_address
					);

			// Non-empty URLs are loaded, scaled to fill the ImageView exactly.
			if (!app_icon_url.isEmpty()) {
				ImageView ivIcon = (ImageView) v
						.findViewById(R.id.app_list_icon);
				DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
				optionsBuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED);
				DisplayImageOptions iconOptions = optionsBuilder.build();
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
						app_icon_url, ivIcon, iconOptions);
			} else {
				// A recycled row may still show, or still be loading, another app's icon.
				ImageView ivIcon = (ImageView) v.findViewById(R.id.app_list_icon);
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(ivIcon);
				ivIcon.setImageDrawable(null);
			}

			ImageView ivArrow = (ImageView) v
					.findViewById(R.id.app_list_arrow);
			// The arrow is hidden for rows without an address and for this app's own row.
			// Otherwise installation is checked on each getView call: a forward icon means the app
			// is installed, a download icon means it is not.
			if (!app_address.isEmpty() &&
					!hostActivity.getPackageName().equals(
							app_address)) {
				boolean installed =
						CommonSurface.appInstalledOrNot(
								hostActivity.getApplicationContext(),
								app_address);
				if (installed) {
					ivArrow.setImageResource(R.drawable.ic_menu_forward);
				} else {
					// AppStore
					ivArrow.setImageResource(R.drawable.ic_app_list_download);
				}
				ivArrow.setVisibility(View.VISIBLE);
			} else {
				ivArrow.setVisibility(View.GONE);
			}

			return v;
		}
	}
}
