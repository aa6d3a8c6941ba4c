/*
 * Fragment that lists station search results and hands the user's choice back to its host
 * activity. onAttach insists that the host implements the three listener interfaces and keeps
 * them. onViewCreated builds the list view and an adapter over the public stations list, and a row
 * tap sends that row's station_cd to showStationInfo. On every resume, the "q" fragment argument
 * is sent to searchStations through loadStationList. With no "q", the back stack is popped down
 * through its first entry instead.
 */
package jp.jalvedor.android.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;

public class QueryFragment extends Fragment {
	/**
	 * Matches text that begins with digits, then letters or hyphens, an underscore and more
	 * digits; for example "12ab_3" gives groups "12", "ab" and "3".
	 */
	private static final Pattern stationCodePattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

	private Activity activity;
	private LoadStationListListener stationListListener;
	/**
	 * Package-private, unlike the other two listeners, so the anonymous click handler in
	 * onViewCreated can call it.
	 */
	LoadStationInfoListener stationInfoListener;
	private ToastListener toastListener;
	private CommonSurface surface;

	public View rootView;

	public ListView stationList;
	/**
	 * Row maps keyed by strings such as station_cd, station_name, station_name_a1, pref_name and
	 * station_kind. The adapter keeps this same list reference, so rows placed in it are the rows
	 * the adapter reads.
	 */
	public ArrayList<HashMap<String, String>> stations;
	public SimpleAdapter stationAdapter;

	Timer timer = null;
	Handler handler = new Handler();

	/*--------------------------------------------------------------------------------
	 * インタフェイス
	 *  各種インタフェースを実装したクラスを以下に記述する。
	 ============================================================================= */

	/**
	 * 駅情報の一覧を検索して読み込むクラス擬態
	 */
	public interface LoadStationListListener {
		void searchStations(String q);
	}

	/**
	 * 駅情報の詳細を検索して読み込むクラス擬態
	 */
	public interface LoadStationInfoListener {
		void showStationInfo(String station_cd);
	}

	/**
	 * トースト表示用のクラス擬態
	 */
	public interface ToastListener {
	}

	/*--------------------------------------------------------------------------------
	 * オーバーライド関数
	 ============================================================================= */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because onViewCreated looks up the list view through rootView rather
		// than through its own view parameter.
		rootView = inflater.inflate(R.layout.fr_query, container, false);
		return rootView;
	}

	@Override
	public final void onDetach() {
		super.onDetach();
	}

	/**
	 * アクティビティが各リスナーを実装していることを確認し、参照を格納する。
	 */
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// The cast assumes the context is an Activity. The three checks below run in order, so the
		// first interface the host lacks raises the ClassCastException and the later listener
		// fields stay unset.
		activity = (Activity) context;
		surface = new CommonSurface(context);

		if(context instanceof LoadStationListListener) {
            stationListListener = (LoadStationListListener) context;
        } else {
			throw new ClassCastException("context が LoadStationListListener を実装していません.");
		}
		if(context instanceof LoadStationInfoListener) {
			stationInfoListener = (LoadStationInfoListener) context;
		} else {
			throw new ClassCastException("context が LoadStationInfoListener を実装していません.");
		}
		if(context instanceof ToastListener) {
			toastListener = (ToastListener) context;
		} else {
			throw new ClassCastException("context が ToastListener を実装していません.");
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Because the instance is retained, onAttach and onCreateView still run again for each new
		// host activity. That refreshes activity, the listeners and rootView, while the instance
		// itself stays.
		super.onCreate(savedInstanceState);
		// 画面回転時のインスタンス再生成を抑制
		setRetainInstance(true);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// リストビュー
		stationList = (ListView)rootView.findViewById(R.id.station_list);

		// 配列を作成
		stations = new ArrayList<HashMap<String, String>>();

		// アダプタのインスタンス
		stationAdapter = new StationListSimpleAdapter(activity, stations,
			new String[] {"station_name", "station_name_a1", "pref_name"},
			new int[] {R.id.station_list_station_name, R.id.station_list_station_name_a1, R.id.station_list_pref_name}
		);

		// リスト駅選択
		stationList.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				//	選択時の処理
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row index from the click indexes straight into stations, so the list
					// must hold the rows in the same order the adapter shows them.
					String.format("onItemClick position=%d station_cd=%s station_name=%s", position, stations.get(position).get("station_cd"), stations.get(position).get("station_name"));
					String station_cd = stations.get(position).get("station_cd");
					// 駅情報表示
					stationInfoListener.showStationInfo(station_cd);
				}
			}
		);

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Analytics runs only when the func_ga boolean resource is true. The screen name sent is
		// the simple class name, here "QueryFragment", set on the tracker before the app-view hit
		// is built and sent.
		if(getResources().getBoolean(R.bool.func_ga)) {
			// Google Analytics
			Tracker t = ((App)activity.getApplication()).getTracker(
				App.TrackerName.APP_TRACKER,
				getResources().getString(R.string.ga_property_id)
			);
			t.enableAdvertisingIdCollection(true);
			// 画面ビュー計測
			t.set("&cd", this.getClass().getSimpleName());
			t.send(new HitBuilders.AppViewBuilder().build());
		}

	}

	@Override
	public final void onStop() {
		super.onStop();
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so returning to this fragment repeats the
		// search for the same "q" argument.
		if(getArguments() !=null && getArguments().containsKey("q")) {
			this.loadStationList(getArguments().get("q").toString());
		} else {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			// POP_BACK_STACK_INCLUSIVE with the id of entry 0 removes that first entry and
			// everything above it. This leaves the state from before any back-stack transaction.
			fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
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

	/*--------------------------------------------------------------------------------
	 * 固有関数
	 ============================================================================= */
	public final void loadStationList(String q) {
		String.format("loadStationList query=%s", q);
		// An empty query pops the back stack as in onResume, yet searchStations is still called
		// afterwards with the empty string.
		if(q.length() == 0) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		stationListListener.searchStations(q);
	}


	/*--------------------------------------------------------------------------------
	 * 固有クラス
	 ============================================================================= */
	public class StationListSimpleAdapter extends SimpleAdapter {
		/**
		 * Same list reference as the data passed to SimpleAdapter, so getView reads each row's
		 * station_kind from the rows being bound.
		 */
		private ArrayList<HashMap<String, String>> adapterStations;

		public StationListSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data,
										String[] from, int[] to) {
			// Rows use the station_list_row layout. SimpleAdapter binds the from keys to the to
			// view ids, and getView then adds only the kind icon.
			super(context, data, R.layout.station_list_row, from, to);
			this.adapterStations = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ここでデフォルトのビューを取得する
			View view = super.getView(position, convertView, parent);

			// 駅種別別ビュー
			String station_kind = adapterStations.get(position).get("station_kind");
			// Every row must carry a non-null station_kind. An empty string or "0" skips the
			// kind-specific lookup and goes straight to the default icon.
			String.format("getView position=%d station_kind=%s", position, station_kind);
			String sIc = null;
			int idIc = 0;
			if(station_kind.length() > 0 && !station_kind.equals("0")) {
				sIc = "drawable/tpt_kind_"+station_kind;
				// getIdentifier returns 0 when no drawable has that name. For example, kind "5"
				// looks up tpt_kind_5, and if that resource is absent idIc stays 0 and the
				// fallback below runs.
				idIc = getResources().getIdentifier(sIc, "drawable", activity.getPackageName());
			}
			if(idIc == 0) {
				// The fallback name uses the integer resource station_kind_default, so a default
				// kind of 1 gives "drawable/tpt_kind_1".
				sIc = "drawable/tpt_kind_"+Integer.toString(getResources().getInteger(R.integer.station_kind_default));
				idIc = getResources().getIdentifier(
					sIc, "drawable", activity.getPackageName());
			}
			String.format("getView position=%d sId=%s", position, sIc);

			ImageView nView = (ImageView) view.findViewById(R.id.station_list_station_kind);
			nView.setImageDrawable(getResources().getDrawable(idIc));

			// Viewを返す
			return view;
		}

	}

}
