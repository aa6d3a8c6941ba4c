package jp.jalvedor.android.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.railwaymap.R;

public class AboutFragment extends Fragment {
	/**
	 * Set in onAttach and used to inflate the QR code layouts.
	 */
	public Activity hostActivity;
	public View rootView;
	/**
	 * This is the host activity itself; onAttach refuses hosts that do not implement the
	 * interface.
	 */
	private LoadAppInfoListener listener;

	public interface LoadAppInfoListener {
		void loadAppInfo(String type);
	}

	/**
	 * Fills about_link_etp_outer with one button per language code. Each button starts an explicit
	 * activity in another package, passing LANG, LONGITUDE, LATITUDE and TM as string extras. If
	 * the layout has no such container, the method returns quietly.
	 */
	private void addEtpLinks() {
		String dbg = String.format("setAppInfoLinkETP");
		final String cmp = getActivity().getPackageName();
		final Resources rsrc = getResources();
		int idLLEtp = rsrc.getIdentifier("about_link_etp_outer", "id", cmp);
		LinearLayout ll = (LinearLayout) rootView.findViewById(idLLEtp);
		if (ll == null) {
			dbg = String.format("setAppInfoLinkETP ll is null so return");
			return;
		}
		// The container is cleared first, so calling this again replaces the buttons instead of
		// adding a second set.
		ll.removeAllViews();
		ll.setVisibility(View.VISIBLE);

		// Eight codes, one button each, added in this order.
		ArrayList<String> alLang = new ArrayList<String>();
		alLang.add("ja");
		alLang.add("en");
		alLang.add("zh-Hans");
		alLang.add("zh-Hant");
		alLang.add("ko");
		alLang.add("th");
		alLang.add("ms");
		alLang.add("id");

		final String cmpEtpAlpha = "jp.jalvedor.android.railwaymap.etp.alpha";

		final float longitude = 135.21239f;
		final float latitude = 34.66721f;
		// Converted to strings once, so every intent carries the coordinates as string extras.
		final String longitudeS = Float.toString(longitude);
		final String latitudeS =  Float.toString(latitude);

		dbg = String.format("setAppInfoLinkETP address=%s longitude=%.10f latitude=%.10f",
				cmpEtpAlpha, longitude, latitude);

		final Activity aboutActivity = getActivity();
		for (final String lang : alLang) {
			Button button = new Button(aboutActivity);
			button.setText("Line ETP " + lang);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String dbg = String.format("setAppInfoLinkETP lang=%s", lang);
					// TM is the click time in epoch milliseconds, sent as a decimal string, so
					// each launch carries its own timestamp.
					long tm = System.currentTimeMillis();
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					// The target is named explicitly. If that package or activity is absent,
					// startActivity throws, the catch below takes it, and the click does nothing.
					intent.setClassName(cmpEtpAlpha,
							"jp.jalvedor.android.surface.MainActivity");

					intent.putExtra("LANG", lang);
					intent.putExtra("LONGITUDE", longitudeS);
					intent.putExtra("LATITUDE", latitudeS);
					intent.putExtra("TM", Long.toString(tm));
					dbg = String.format(
							"setAppInfoLinkETP set intent lang=%s longitude=%.10f latitude=%.10f tm=%d",
							lang, longitude, latitude, tm);

					try {
						startActivity(intent);
					} catch (Exception e) {
						dbg = String.format("setAppInfoLinkETP cannot start activity");
					}
				}
			});
			ll.addView(button);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so that the later lookups (showCopyright, onResume, setAppInfoBody) can find views
		// in this layout.
		rootView = inflater.inflate(R.layout.fr_about, container, false);
		return rootView;
	}
	
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
		// Fails at attach time rather than on the first loadAppInfo call.
		if (!(activity instanceof LoadAppInfoListener)) {
			throw new ClassCastException("activity が LoadAppInfoListener を実装していません.");
		}
		listener = (LoadAppInfoListener) activity;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance and its fields survive configuration changes; onAttach then rebinds
		// hostActivity and listener to the new activity.
		setRetainInstance(true);
	}

	public final void showCopyright() {
		final String cmp = getActivity().getPackageName();
		final Resources rsrc = getResources();
		String pre = getResources().getString(R.string.copyright);
		String txt = "[" + pre + "] ";
		txt = txt + getResources().getString(R.string.copyright_text);
		int idTv = rsrc.getIdentifier(
				"about_additional", "id", cmp);

		TextView tv = (TextView) rootView.findViewById(idTv);
		tv.setText(Html.fromHtml(txt));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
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
		// アプリ情報の取得
		final String cmp = getActivity().getPackageName();
		final Resources rsrc = getResources();	
		
		// The title is reset on every resume, because other screens may have changed it.
		String pre = getResources().getString(R.string.about_this_app);
		getActivity().setTitle(pre);
		
		pre = getResources().getString(R.string.app_name);
		int idTv = rsrc.getIdentifier( "app_name", "id", cmp);
		TextView tv = (TextView) rootView.findViewById(idTv);
		tv.setText(pre);
		
		pre = CommonSurface.getVersionName(getActivity(), false);
		// The label and version name are joined with one space, for example "Version 1.2".
		String txt = getResources().getString(R.string.version) + " " + pre;
		idTv = rsrc.getIdentifier("app_version", "id", cmp);
		tv = (TextView) rootView.findViewById(idTv);
		tv.setText(txt);
		
		// 他のアプリの情報を表示
		listener.loadAppInfo("appInfo");
		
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
	
	/**
	 * Only row 0 supplies the summary, text and additional fields, and each of those keys must be
	 * present, because replace runs on the value. In debug builds every row also yields a QR card.
	 * Each newline becomes <br> because Html.fromHtml treats a plain newline as whitespace.
	 */
	public final void setAppInfoBody(ArrayList<HashMap<String, String>> content) {
		final String cmp = getActivity().getPackageName();
		final Resources rsrc = getResources();
		
		String pre;
		String txt;
		TextView tv;
		int idTv;
		
		if (content.size() > 0) {
			// app_summary
			pre =         content.get(0).get("app_summary");
			// pre が \n ならば <br> に置換
			pre = pre.replace("\n","<br>");
			idTv = rsrc.getIdentifier("about_summary", "id", cmp);
			tv = (TextView) rootView.findViewById(idTv);
			tv.setText(Html.fromHtml(pre));

			// QR code
			if (getResources().getBoolean(R.bool.debug_build)) {
				String dbg = String.format("setAppInfoQRCode content.size=%d", content.size());

				// The outer container is cleared and given a fresh inner layout, so repeated calls
				// replace the QR cards rather than stacking them.
				idTv = rsrc.getIdentifier("about_qrcode_outer", "id", cmp);
				LinearLayout ll = (LinearLayout) rootView.findViewById(idTv);
				ll.removeAllViews();
				ll.addView(hostActivity.getLayoutInflater().inflate(R.layout.about_qrcode_inner, null));
				ll.setVisibility(View.VISIBLE);

				for (int i = 0; i < content.size(); i++) {
					View qrcode = hostActivity.getLayoutInflater().inflate(R.layout.about_qrcode, null);
					// The platform key is lowercased to form resource names: "Android" gives
					// "platform_android" and "url_app_android". If either string is missing,
					// getIdentifier returns 0 and getString throws.
					String platformKey = content.get(i).get("platform");
					String platform = rsrc.getString(
							rsrc.getIdentifier(
									"platform_" + platformKey.toLowerCase(), "string", cmp));
					idTv = rsrc.getIdentifier(
							"about_platform", "id", cmp);
					TextView tvPlatform = (TextView) qrcode.findViewById(idTv);
					tvPlatform.setText(platform);
					String appAddress = content.get(i).get("app_address");
					// The URL template receives app_address as its first argument and this app's
					// package name as its second.
					String address = String.format(
							rsrc.getString(rsrc.getIdentifier("url_app_"
									+ platformKey.toLowerCase(), "string", cmp)),
							appAddress, cmp);
					dbg  = String.format(
							"setAppInfoQRCode i=%d platform=%s address=%s cmp=%s url=%s",
							i, platformKey, appAddress, cmp, address);
					// If QR generation fails, the card is still added, with an empty image.
					try {
						Bitmap bitmap = CommonSurface.generateQR(address);
						int idIv = rsrc.getIdentifier(
								"about_qrcode", "id", cmp);
						ImageView iv = (ImageView) qrcode.findViewById(idIv);
						iv.setImageBitmap(bitmap);
					} catch (com.google.zxing.WriterException e) {
						dbg = String.format("setAppInfoQRCode cannot generate QR Code");
					}

					idTv = rsrc.getIdentifier(
							"about_qrcode_inner", "id", cmp);
					// Found through rootView because the inner layout was inflated into ll above.
					LinearLayout inner = (LinearLayout) rootView.findViewById(idTv);
					inner.addView(qrcode);
				}
			}
			
			// app_text
			pre = content.get(0).get("app_text");
			// pre が \n ならば <br> に置換
			pre = pre.replace("\n", "<br>");
			idTv = rsrc.getIdentifier("about_body", "id", cmp);
			tv = (TextView) rootView.findViewById(idTv);
			tv.setText(Html.fromHtml(pre));
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			// app_additional
			pre = content.get(0).get("app_additional");
			// pre が \n ならば <br> に置換
			pre = pre.replace("\n", "<br>");
			idTv = rsrc.getIdentifier("about_additional", "id", cmp);
			tv = (TextView) rootView.findViewById(idTv);
			tv.setText(Html.fromHtml(pre));
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			// ETP link
			if (getResources().getBoolean(R.bool.debug_build)) {
				// The launch buttons follow the text and appear only in debug builds.
				addEtpLinks();
			}
		} else {
			showCopyright();
		}
	}
}
