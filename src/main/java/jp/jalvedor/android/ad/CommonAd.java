/*
 * Places and drives the app's ads from static state that the constructor fills: the activity, root
 * view, resources and an analytics tracker. initAd reads feature flags and checks which ad
 * container the root view holds for a position name, then places a banner or native AdMob view, or
 * a self-hosted ad in a WebView. Load, failure and tap events go to the tracker when func_ga is
 * on. The house ad reloads itself through a chain of one-shot timers posted back through a
 * Handler. createInterstitial has to run before loadInterstitial or showInterstitial reach the
 * interstitial.
 */
package jp.jalvedor.android.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 広告クラス
 */
public class CommonAd {
	// メンバー変数宣言
	static Activity activity =  null;
	/**
	 * Root of the activity layout; ad containers are found in it by ids built from the position
	 * name.
	 */
	private static View rootView = null;
	private static Context context = null;
	private static CommonSurface commonSurface = null;
	/**
	 * Banner placed by the latest banner-type initAd call.
	 */
	public static AdView bannerAd;
	public static NativeExpressAdView nativeAdView;
	/**
	 * Stays null until createInterstitial runs with both the AdMob and interstitial flags on.
	 */
	private static InterstitialAd interstitialAd;
	/**
	 * Created by the house branch of initAd; refreshAdHouse loads into it, so that branch must run
	 * first.
	 */
	static WebView houseWebView;
	static Tracker tracker = null;

	static Resources resources = null;
	/**
	 * At most one house refresh is pending, because refreshAdHouse cancels this timer before it
	 * schedules a new one.
	 */
	static Timer refreshTimer = null;
	/**
	 * A no-argument Handler binds to the Looper of the thread that first initializes this class,
	 * and timer callbacks are posted through it.
	 */
	static Handler handler = new Handler();

	private View cachedView = null;

	/**
	 * コンストラクタ
	 */
	public CommonAd(Activity activity, View rootView) {
		// The fields are static, so each new CommonAd replaces the state that every static method
		// reads.
		this.activity = activity;
		// The base context supplies the package name used in every getIdentifier lookup.
		context = activity.getBaseContext();
		this.rootView = rootView;

		commonSurface = new CommonSurface(context);
		resources = context.getResources();

		// Google Analyticsを取得
		tracker = ((App) this.activity.getApplication()).getTracker(App.TrackerName.APP_TRACKER, this.activity.getResources().getString(R.string.ga_property_id));
	}

	/**
	 * エラーコード取得
	 */
	public static String getErrorCodeName(int errorCode) {
		// Any code outside the four cases gives an empty string, so the failure action then reads
		// just "banner " with a trailing space.
		String errorCodeName = "";

		switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorCodeName = "ERROR_CODE_INTERNAL_ERROR";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorCodeName = "ERROR_CODE_INVALID_REQUEST";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorCodeName = "ERROR_CODE_NETWORK_ERROR";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorCodeName = "ERROR_CODE_NO_FILL";
				break;
		}
		return errorCodeName;
	}

	/**
	 * 広告表示
	 * AdMobのみで使用可能
	 */
	public static void showAd() {
		// With the AdMob flag off, nothing is resumed, even if ad views exist.
		if(!resources.getBoolean(R.bool.func_ad_admob)) {
			return;
		}

		// Only one view is called, and the native view set in initAd takes priority over the
		// banner. A banner set up later drops the earlier native view.
		if(nativeAdView != null ) {
			nativeAdView.resume();
		} else if(bannerAd != null ) {
			bannerAd.resume();
		}
	}

	/**
	 * インタースティシャル広告表示
	 * 抽選の上で広告を表示する
	 * 検索文字列が入力されていたら表示しない
	 */
	public static void showInterstitial(int percent, MainActivity mainActivity) {
		// Any query text, or focus in the search field, suppresses the interstitial before the
		// flag or the draw is checked.
		String searchTxt = mainActivity.searchView.getQuery().toString();
		String.format("dispAdInterstitial searchView=%s(length=%d)", searchTxt, searchTxt.length());
		if (searchTxt.length() > 0) {
			String.format("dispAdInterstitial searchView is not null");
			return;
		}
		if (mainActivity.searchView.hasFocus()) {
			String.format("dispAdInterstitial searchView has focus");
			return;
		}
		if (!resources.getBoolean(R.bool.func_ad_interstitial)) {
			return;
		}
		String.format("dispAdInterstitial interval=%d", percent);
		// percent is the denominator of the odds: nextInt(4) yields 0 to 3, so the ad shows with a
		// one-in-four chance. A value of 0 never shows the ad, and a negative value makes nextInt
		// throw IllegalArgumentException.
		if (percent != 0) {
			Random rnd = new Random();
			int rand = rnd.nextInt(percent);
			String.format("dispAdInterstitial rand=%d", rand);

			// 1/intervalの確率で表示
			if (rand == 0) {
				// A winning draw is lost if the ad has not finished loading; nothing retries it.
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}
		}
	}

	/**
	 * 広告初期化
	 */
	public static void initAd(final String adPosition) {
		String.format("initAd adPosition=%s", adPosition);

		// The AdMob flag outranks the house flag; with both off, nothing is placed.
		if(resources.getBoolean(R.bool.func_ad_admob)) {
			// 広告設定
			String.format("initAdAdmob adPosition=%s", adPosition);

			String adType = getAdType(adPosition);
			// A null type means the root view has neither a banner nor a native container for this
			// position.
			if(adType == null) {
				return;
			}

			switch (adType) {
				case "banner":
					String.format("initAdAdmobBanner adPosition=%s", adPosition);

					// For position "main", the unit id resource name is
					// "admob_unit_id_banner_main".
					String bannerAdUnitId = CommonSurface.getResourceStringWithLanguage(activity, "admob_unit_id_banner_" + adPosition);
					// Clearing the native view makes showAd resume this banner instead.
					nativeAdView = null;
					bannerAd = new AdView(activity);
					bannerAd.setAdUnitId(bannerAdUnitId);
					// Only "main" gets SMART_BANNER, which spans the screen width; every other
					// position gets the fixed 320x50 BANNER.
					if (adPosition.equals("main")) {
						bannerAd.setAdSize(AdSize.SMART_BANNER);
					} else {
						bannerAd.setAdSize(AdSize.BANNER);
					}

					// レイアウトIDを取得
					int bannerResId = CommonAd.resources.getIdentifier(
							"layout_ad_banner_" + adPosition,
							"id",
							CommonAd.context.getPackageName());
					// getAdType already found this container, so the lookup is non-null here.
					LinearLayout bannerLayout = (LinearLayout) rootView.findViewById(bannerResId);
					bannerLayout.addView(bannerAd);
					bannerAd.loadAd(CommonAd.getAdRequest());
					bannerAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							// GA
							if (CommonAd.resources.getBoolean(R.bool.func_ga)) {
								tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory(CommonAd.resources.getString(R.string.ga_event_cat_load_ad))
										.setAction("banner")
										.setLabel(null)
										.build());
							}
						}

						@Override
						public void onAdFailedToLoad(int error) {
							String errorName = getErrorCodeName(error);
							String.format("onAdFailedToLoad banner error=%s", errorName);
							// GA
							if (CommonAd.resources.getBoolean(R.bool.func_ga)) {
								tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory(CommonAd.resources.getString(R.string.ga_event_cat_load_ad_failure))
										.setAction("banner " + errorName)
										.setLabel(null)
										.build());
							}
						}

						@Override
						public void onAdOpened() {
							// GA
							if (CommonAd.resources.getBoolean(R.bool.func_ga)) {
								tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory(CommonAd.resources.getString(R.string.ga_event_cat_tap_ad))
										.setAction("banner")
										.setLabel(null)
										.build());
							}
						}
					});
					break;
				case "native":
					String.format("initAdAdmobNative adPosition=%s", adPosition);

					// 高さを取得
					String sizeStr;
					// The dimen comes back in pixels and is divided by density to get dp: 396 px
					// at density 3.0 is 132 dp.
					String heightName = "ad_native_" + adPosition + "_height";
					int heightId = resources.getIdentifier(heightName, "dimen", context.getPackageName());
					int height = resources.getDimensionPixelSize(heightId);
					int heightDp = (int) (height / resources.getDisplayMetrics().density);
					String.format("initAdAdmobNative height=%d heightDp=%d", height, heightDp);

					// サイズ取得
					int heightDpInt = (int) (height / resources.getDisplayMetrics().density);
					// 250 dp or more picks "large", 132 to 249 picks "middle", and anything lower
					// picks "small". The 132 dp example gives "middle".
					if (heightDpInt >= 250) {
						sizeStr = "large";
					} else if (heightDpInt >= 132) {
						sizeStr = "middle";
					} else {
						sizeStr = "small";
					}
					String.format("getAdNativeSize height=%d heightDp=%d size=%s", height, heightDpInt, sizeStr);

					// ID設定
					String nativeAdUnitId = CommonSurface.getResourceStringWithLanguage(activity, "admob_unit_id_native_" + adPosition + "_" + sizeStr);

					// The native view is kept in nativeAdView, which is the field showAd
					// checks first.
					nativeAdView = new NativeExpressAdView(activity);
					nativeAdView.setAdUnitId(nativeAdUnitId);
					// Full screen width, with the configured height in dp.
					nativeAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, heightDp));

					// レイアウトIDを取得
					int nativeResId = CommonAd.resources.getIdentifier(
							"layout_ad_native_" + adPosition,
							"id",
							CommonAd.context.getPackageName());
					LinearLayout nativeLayout = (LinearLayout) rootView.findViewById(nativeResId);
					nativeLayout.addView(nativeAdView);
					nativeAdView.loadAd(CommonAd.getAdRequest());
					nativeAdView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							// GA
							if (CommonAd.resources.getBoolean(R.bool.func_ga)) {
								tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory(CommonAd.resources.getString(R.string.ga_event_cat_load_ad))
										.setAction("native")
										.setLabel(null)
										.build());
							}
						}

						@Override
						public void onAdFailedToLoad(int error) {
							String errorName = getErrorCodeName(error);
							String.format("onAdFailedToLoad native error=%s", errorName);
							// GA
							if (CommonAd.resources.getBoolean(R.bool.func_ga)) {
								tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory(CommonAd.resources.getString(R.string.ga_event_cat_load_ad_failure))
										.setAction("native " + errorName)
										.setLabel(null)
										.build());
							}
						}

						@Override
						public void onAdOpened() {
							// GA
							if (CommonAd.resources.getBoolean(R.bool.func_ga)) {
								tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory(CommonAd.resources.getString(R.string.ga_event_cat_tap_ad))
										.setAction("native")
										.setLabel(null)
										.build());
							}
						}
					});
					break;
			}
		} else if(resources.getBoolean(R.bool.func_ad_house)) {
			// 自社広告設定
			String.format("initAdHouse adPosition=%s", adPosition);

			// The page opened in the browser when the house ad is tapped.
			final String houseUrl = CommonSurface.getResourceStringWithLanguage(activity, "url_house");

			// Both dimens must exist for the position, because these lookups have no zero check.
			int width = 0;
			String widthName = "ad_banner_" + adPosition + "_width";
			int widthId = resources.getIdentifier(widthName, "dimen", context.getPackageName());
			width = resources.getDimensionPixelSize(widthId);

			int height = 0;
			String heightName = "ad_banner_" + adPosition + "_height";
			int heightId = resources.getIdentifier(heightName, "dimen", context.getPackageName());
			height = resources.getDimensionPixelSize(heightId);

			houseWebView = new WebView(activity);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			houseWebView.setLayoutParams(params);
			// The default result (false) keeps link loads inside the WebView.
			WebViewClient client = new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return super.shouldOverrideUrlLoading(view, url);
				}
			};
			houseWebView.setWebViewClient(client);

			houseWebView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						// On finger lift, the tap is logged and houseUrl opens through an
						// ACTION_VIEW intent limited to the browsable category.
						case MotionEvent.ACTION_UP:
							if(resources.getBoolean(R.bool.func_ga)) {
								tracker.send( new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
										.setAction("banner_house")
										.setLabel(null)
										.build() );
							}
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse(houseUrl));
							activity.startActivity(intent);
							break;
					}
					// Returning false leaves the touch unconsumed, so the WebView still handles
					// it.
					return false;
				}
			});

			// 広告画像表示＆自動リフレッシュタイマー開始
			String adType = getAdType(adPosition);
			if(adType != null) {
				int resId = CommonAd.resources.getIdentifier(
						"layout_ad_" + adType + "_" + adPosition,
						"id",
						CommonAd.context.getPackageName());
				LinearLayout adLayout = (LinearLayout) CommonAd.rootView.findViewById(resId);
				// Clearing the container first makes a repeated initAd replace the old WebView
				// instead of stacking a second one.
				adLayout.removeAllViews();
				adLayout.addView(houseWebView);

				String.format("initAdHouse web view start");
				// Makes the first load and starts the refresh chain.
				refreshAdHouse(adPosition);
			}

		}
	}

	/**
	 * インタースティシャル広告読み込み
	 */
	public static void loadInterstitial() {
		// Both flags must match those used in createInterstitial, which is what created the ad
		// this loads.
		if(!resources.getBoolean(R.bool.func_ad_admob)) {
			return;
		}
		if(!resources.getBoolean(R.bool.func_ad_interstitial)) {
			return;
		}

		interstitialAd.loadAd(getAdRequest());
	}

	/**
	 * インタースティシャル広告作成
	 */
	public static void createInterstitial(final String adPosition) {
		if (!resources.getBoolean(R.bool.func_ad_admob)) {
			return;
		}
		if (!resources.getBoolean(R.bool.func_ad_interstitial)) {
			return;
		}

		// For position "main", the resource name is "admob_unit_id_interstitial_main".
		String interstitialAdUnitId = CommonSurface.getResourceStringWithLanguage(context, "admob_unit_id_interstitial_" + adPosition);

		// Each call replaces the previous interstitial, so any ad it had loaded is dropped until
		// loadInterstitial runs again.
		interstitialAd = new InterstitialAd(activity.getBaseContext());
		interstitialAd.setAdUnitId(interstitialAdUnitId);

		// リスナ登録
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (CommonAd.resources.getBoolean(R.bool.func_ga)) {
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
							.setCategory(CommonAd.resources.getString(R.string.ga_event_cat_load_ad))
							.setAction("interstitial")
							.setLabel(null)
							.build());
				}
			}

			@Override
			public void onAdFailedToLoad(int error) {
				String errorName = getErrorCodeName(error);
				String.format("onAdFailedToLoad interstitial error=%s", errorName);
				// GA
				if (CommonAd.resources.getBoolean(R.bool.func_ga)) {
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
							.setCategory(CommonAd.resources.getString(R.string.ga_event_cat_load_ad_failure))
							.setAction("interstitial " + errorName)
							.setLabel(null)
							.build());
				}
			}

			@Override
			public void onAdOpened() {
				if (CommonAd.resources.getBoolean(R.bool.func_ga)) {
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
							.setCategory(CommonAd.resources.getString(R.string.ga_event_cat_tap_ad))
							.setAction("interstitial")
							.setLabel(null)
							.build());
				}
			}
		});
	}

	/**
	 * 広告画像更新（自社広告のみ）
	 */
	public static void refreshAdHouse(final String adPosition) {
		String.format("refreshAdHouse adPosition=%s", adPosition);

		// 前回の広告リフレッシュ用タイマーが残っていたらキャンセルしスタック解消処理
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		String languageCode = CommonSurface.getLanguageCode();

		int width = 0;
		// For a banner at "main", the name is "ad_banner_main_width". A missing dimen gives id 0,
		// and the width then stays 0.
		String widthName = "ad_" + getAdType(adPosition) + "_" + adPosition + "_width";
		int widthId = resources.getIdentifier(widthName, "dimen", context.getPackageName());
		if (widthId > 0) {
			width = resources.getDimensionPixelSize(widthId);
		}
		String.format("getAdWidth adPosition=%s width=%d", adPosition, width);

		int height = 0;
		String heightName = "ad_" + getAdType(adPosition) + "_" + adPosition + "_height";
		int heightId = resources.getIdentifier(heightName, "dimen", context.getPackageName());
		if (heightId > 0) {
			height = resources.getDimensionPixelSize(heightId);
		}
		String.format("getAdHeight adPosition=%s height=%d", adPosition, height);

		// The banner server receives the package name, language code and size in pixels, so it can
		// return a fitting image.
		final String url = CommonAd.resources.getString(R.string.web_api_url) + "load_banner_file.php" +
				"?fk=" + activity.getPackageName() +
				"&lc=" + languageCode +
				"&" + "w=" + Integer.toString(width) +
				"&" + "h=" + Integer.toString(height);
		String.format("refreshAdHouse imageUrl=%s", url);

		// キャッシュを明示的に消す
		houseWebView.clearCache(true);

		houseWebView.loadUrl(url);

		// GA
		if(resources.getBoolean(R.bool.func_ga)) {
			tracker.send( new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(resources.getString(R.string.ga_event_cat_load_ad))
					.setAction("banner_house")
					.setLabel(null)
					.build() );
		}

		// リフレッシュタイマー起動
		int iRefreshTime = resources.getInteger(R.integer.ad_refresh_time);
		String.format("refreshAdHouse iRefreshTime=%d", iRefreshTime);

		// The daemon flag keeps the timer thread from holding the process alive.
		refreshTimer = new Timer(true);
		final int refreshInterval = iRefreshTime;
		// This is a one-shot schedule; each run calls refreshAdHouse again, which schedules the
		// next one.
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Posting to the handler moves the WebView reload off the timer thread.
				CommonAd.handler.post(new Runnable() {
					@Override
					public void run() {
						String.format("refreshAdHouse ad timer %ds past", refreshInterval);
						// The chain ends once the activity is finishing.
						if (activity.isFinishing()) {
							return;
						}
						refreshAdHouse(adPosition);
					}
				});
			}
		}, iRefreshTime * 1000L);
	}

	/**
	 * 広告タイプ取得
	 */
	private static String getAdType(String adPosition) {
		// The banner container is checked first, so the banner wins when both containers exist.
		String adType = null;

		// バナー
		int bannerResId = CommonAd.resources.getIdentifier(
				"layout_ad_banner_" + adPosition,
				"id",
				CommonAd.context.getPackageName());
		if (CommonAd.rootView.findViewById(bannerResId) != null) {
			adType = "banner";
		} else {
			// ネイティブ
			int nativeResId = CommonAd.resources.getIdentifier(
					"layout_ad_native_" + adPosition,
					"id",
					CommonAd.context.getPackageName());
			if (CommonAd.rootView.findViewById(nativeResId) != null) {
				adType = "native";
			}
		}

		String.format("getAdType adPosition=%s adType=%s", adPosition, adType);
		return adType;
	}

	/**
	 * リクエスト取得
	 */
	public static AdRequest getAdRequest() {
		// Every ad in this class is requested with this builder.
		AdRequest.Builder mAdRequestBulider = new AdRequest.Builder();
		String[] admobTestDeviceId = resources.getStringArray(R.array.admob_test_device_id);

		// Devices are registered for test ads only when func_ad is off; with it on, every request
		// is a plain live request.
		if (!resources.getBoolean(R.bool.func_ad)) {
			for (int i = 0; i < admobTestDeviceId.length; i++) {
				mAdRequestBulider.addTestDevice(admobTestDeviceId[i]);
			}
		}

		return mAdRequestBulider.build();
	}
}
