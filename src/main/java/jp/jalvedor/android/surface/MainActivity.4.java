package jp.jalvedor.android.surface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import jp.jalvedor.android.common.AboutFragment;
import jp.jalvedor.android.common.AppListFragment;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.AsyncFileDownloadCallbacks;
import jp.jalvedor.android.http.CommonDialogFragment;
import jp.jalvedor.android.http.HttpAsyncLoader;
import jp.jalvedor.android.http.LoadJson;
import jp.jalvedor.android.http.LoadingDialogFragment;
import jp.jalvedor.android.http.ProgressDialogFragment;
import jp.jalvedor.android.install.InstallFragment;
import jp.jalvedor.android.map.MapFragment;
import jp.jalvedor.android.photo.PhotoGridFragment;
import jp.jalvedor.android.photo.PhotoPagerFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.search.QueryFragment;
import jp.jalvedor.android.station.StationContentFragment;
import jp.jalvedor.android.station.StationHandleFragment;
import jp.jalvedor.android.station.StationInfoFragment;
import jp.jalvedor.android.stop.StopFragment;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

/**
 * メイン画面のActivityです。
 */
public class MainActivity extends android.support.v7.a.b_2 implements FragmentManager.OnBackStackChangedListener,
        LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener,
        AboutFragment.LoadAppInfoListener, AppListFragment.LoadAppListListener, AsyncFileDownloadCallbacks,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener, LoadingDialogFragment.CancelListener,
        ProgressDialogFragment.CancelListener, InstallFragment.CheckDownloadStatusListener,
        InstallFragment.CurrentLocationListener, InstallFragment.JudgeSurfaceDrawableListener,
        InstallFragment.LoadStationListListener, InstallFragment.UpdateSurfaceInfosListener,
        MapFragment.JudgeSurfaceDrawableListener, MapFragment.LoadSpotListListener, MapFragment.LoadStationListListener,
        MapFragment.SetToolBarTitleListener, MapFragment.ToastListener, MapFragment.dispStationHandleListener,
        PhotoGridFragment.LoadPhotoInfoByLocationListener, PhotoGridFragment.OpenPhotoPagerFragmentListener,
        PhotoPagerFragment.LoadPhotoInfoByLocationListener, PhotoPagerFragment.SetToolBarTitleListener,
        QueryFragment.LoadStationInfoListener, QueryFragment.LoadStationListListener, QueryFragment.ToastListener,
        StationContentFragment.CloseBottomSheetTwitterListener, StationContentFragment.OpenBottomSheetTwitterListener,
        StationContentFragment.SetToolBarTitleListener, StationHandleFragment.ClearBackStackFragmentsListener,
        StationHandleFragment.DispStationContentListener, StationHandleFragment.LoadStationInfoListener,
        StationHandleFragment.ToastListener, StationInfoFragment.ClearBackStackFragmentsListener,
        StationInfoFragment.DispStopFragmentListener, StationInfoFragment.LoadLineInfoListener,
        StationInfoFragment.LoadPhotoInfoListener, StationInfoFragment.LoadSpotInfoListener,
        StationInfoFragment.LoadSpotListListener, StationInfoFragment.LoadStationInfoListener,
        StationInfoFragment.LoadStationListListener, StationInfoFragment.LoadWeatherInfoListener,
        StationInfoFragment.OpenMapFragmentListener, StationInfoFragment.ToastListener,
        StopFragment.LoadStationInfoListener, StopFragment.LoadStopInfoListener, StopFragment.OpenStopFragmentListener,
        StopFragment.SetToolBarTitleListener, StopFragment.ToastListener, ImageSurfaceView.LoadNextSurfaceInfoListener,
        ImageSurfaceView.LoadStationInfoByPositionListener, ImageSurfaceView.PlotSurfaceListener,
        ImageSurfaceView.ToastListener, SurfaceFragment.CurrentLocationListener, SurfaceFragment.DispInstallListener,
        SurfaceFragment.LoadMapInfoListener, SurfaceFragment.SetToolBarTitleListener, SurfaceFragment.ToastListener,
        TwitterFragment.GetTwitterLoginListener, TwitterFragment.LoadStaionNameByStationLister,
        TwitterFragment.ToggleDisplayLoadingDialogLister, WeatherFragment.LoadWeatherInfoByLocationListener {
    public Timer timer = null;
    /**
     * StationContent画面が閉じられた時にキャンセルするタイマー
     */
    public Timer stationContentTimerA = null;
    /**
     * StationContent画面が閉じられた時にキャンセルするタイマー
     */
    public Timer spotListTimer = null;
    /**
     * StationContent画面が閉じられた時にキャンセルするタイマー
     */
    public Timer lineInfoTimer = null;
    /**
     * 写真情報取得のタイムアウト用タイマー
     */
    public Timer photoInfoTimer = null;
    /**
     * StationContent画面が閉じられた時にキャンセルするタイマー
     */
    public Timer mapTimer = null;
    /**
     * Stop画面が閉じられた時にキャンセルするタイマー
     */
    public Timer spotTimer = null;
    /**
     * StationContent画面が閉じられた時にキャンセルするタイマー
     */
    public Timer lineTimer = null;
    /**
     * タイマースレッドからUIスレッドへ処理を戻すハンドラ
     */
    Handler installHandler2 = new Handler();
    // new Handler() binds to the Looper of the thread that constructs the activity.
    Handler handler = new Handler();

    /**
     * JSONを読み込むローダを作成して返します。
     * @param id 返却するローダのインスタンスのID
     * @param bundle ローダに渡す引数
     * @return JSONを読み込むローダのインスタンスを返します。bundleがnullの場合はnullを返します。
     */
    @Override
    public final Loader<String> onCreateLoader(
            int id, Bundle bundle) {
        // 異常チェック
        Loader<String> loader = null;
        // A null bundle returns a null loader before anything else runs, so no URL is built and no
        // loading dialog is shown.
        if (bundle == null) {
            return loader;
        }

        // ログ
        String s = String.format(
                "onCreateLoader id=%d dataset=%s", id,
                bundle.getString("dataset"));

        // JSONパーサ
        LoadJson loadjson = new LoadJson(this);
        // JSON引数
        loadjson.id = id;
        // Both switches below key on this dataset value, so it must be non-null; a String switch
        // throws NullPointerException on null.
        loadjson.dataset = bundle.getString("dataset");

        // 取得するJSONデータセットのWeb API(URL)のパラメータ
        String s2 = null;
        // Each dataset selects which bundle keys go into the query string. Only fs, q, sn and pn
        // pass through CommonSurface.urlEncode; every other value is appended as is, so callers
        // must supply values that are already URL-safe. A missing string key is appended as the
        // text "null", and a missing lon or lat becomes 0.0, because Bundle.getString and
        // getDouble return those defaults.
        switch (loadjson.dataset) {
            default:
                break;

            case "updateSurfaceInfos":
            case "installSurfaceInfos":
            case "downloadSurfaceFile":
                // These three datasets send fixed values for rs and rn, "0" and "300", instead of
                // reading them from the bundle.
                s2 =
                        (new StringBuilder("fc=")).append(bundle.getString("fc")).append("&cc=")
                                .append(bundle.getString("cc")).append("&lc=").append(bundle.getString("lc"))
                                .append("&ex=").append(bundle.getString("ex"))
                                .append("&rs=").append("0")
                                .append("&rn=").append("300").toString();
                break;

            case "photoGridByLocation":
            case "photoPagerByLocation":
                // Double.toString writes the coordinate in plain form, for example 139.7671
                // becomes "139.7671". The photo datasets also send fixed values: mode 1, rs 0 and
                // rn 30.
                s2 =
                        (new StringBuilder("lon=")).append(Double.toString(bundle.getDouble("lon")))
                                .append("&lat=").append(Double.toString(bundle.getDouble("lat")))
                                .append("&cc=").append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&la=")
                                .append(bundle.getString("la")).append("&mode=").append("1")
                                .append("&rs=").append("0")
                                .append("&rn=").append("30").toString();
                break;

            case "weatherInfoByLocation":
                // This is the same coordinate and language block as the photo case, without mode
                // and with rn fixed at 100.
                s2 =
                        (new StringBuilder("lon=")).append(Double.toString(bundle.getDouble("lon")))
                                .append("&lat=").append(Double.toString(bundle.getDouble("lat")))
                                .append("&cc=").append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&la=")
                                .append(bundle.getString("la")).append("&rs=").append("0")
                                .append("&rn=").append("100").toString();
                break;

            // 現在地・インストール位置からの駅情報
            case "stationInfoByCurrentLocation":
            case "stationInfoByInstallLocation":
                // These location-based station lookups send no rs or rn parameters.
                s2 =
                        (new StringBuilder("lon=")).append(Double.toString(bundle.getDouble("lon")))
                                .append("&lat=").append(Double.toString(bundle.getDouble("lat")))
                                .append("&cc=").append(bundle.getString("cc"))
                                .append("&lc=").append(bundle.getString("lc"))
                                .append("&la=").append(bundle.getString("la")).toString();
                break;

            // 座標からの駅情報
            case "stationInfoByPosition":
                s2 =
                        (new StringBuilder("px=")).append(bundle.getString("px")).append("&py=")
                                .append(bundle.getString("py")).append("&df=")
                                .append(bundle.getString("df")).append("&fc=")
                                .append(bundle.getString("fc")).append("&fv=")
                                .append(bundle.getString("fv")).append("&cc=")
                                .append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&la=")
                                .append(bundle.getString("la")).toString();
                break;

            // MapInfoByPositionを取得
            case "mapInfoByPosition":
            case "nextSurfaceInfoByPosition":
                // Unlike stationInfoByPosition, these two datasets also send zm, plus fs passed
                // through urlEncode.
                s2 =
                        (new StringBuilder("px=")).append(bundle.getString("px")).append("&py=")
                                .append(bundle.getString("py")).append("&df=")
                                .append(bundle.getString("df")).append("&zm=")
                                .append(bundle.getString("zm")).append("&fc=")
                                .append(bundle.getString("fc")).append("&fv=")
                                .append(bundle.getString("fv")).append("&cc=")
                                .append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&la=")
                                .append(bundle.getString("la")).append("&fs=")
                                .append(CommonSurface.urlEncode(bundle.getString("fs"))).toString();
                break;
            // Station Info
            case "stationInfoByStation":
            case "stationInfoByStopStation":
            case "stationInfoByNextStation":
            case "stationInfoByHandleStation":
            case "stationInfoByOtherStation":
            case "stationInfoByQueryStation":
            case "stationInfoByMapStation":
                // All seven station-info datasets share one parameter set. Only fs is encoded.
                s2 =
                        (new StringBuilder("sc=")).append(bundle.getString("sc")).append("&cc=")
                                .append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&la=")
                                .append(bundle.getString("la")).append("&fs=")
                                .append(CommonSurface.urlEncode(bundle.getString("fs"))).toString();
                break;
            // TwitterStaionNameByStation
            case "twitterStationNameByStation":
                s2 =
                        (new StringBuilder("sc=")).append(bundle.getString("sc")).append("&cc=")
                                .append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc"))
                                .append("&lm=")
                                .append(bundle.getString("lm")).toString();
                break;
            // Line Info
            case "lineInfoByStation":
            case "lineInfoByStationFirst":
            case "addLineInfoByStation":
            case "lineInfoByStationWithPhotoWithWeather":
                // Here rs and rn come from the bundle as strings, unlike the datasets that
                // hard-code them.
                s2 =
                        (new StringBuilder("sc=")).append(bundle.getString("sc")).append("&lk=")
                                .append(bundle.getString("lk")).append("&zm=")
                                .append(bundle.getString("zm")).append("&cc=")
                                .append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&la=")
                                .append(bundle.getString("la")).append("&rs=")
                                .append(bundle.getString("rs")).append("&rn=")
                                .append(bundle.getString("rn")).toString();
                break;

            // StopInfoByLineを取得
            case "stopInfoByLine":
            case "stopInfoByLineStation":
            case "stopInfoByLineStopStation":
                // Stop lists are requested with rs fixed at 0 and rn fixed at 500.
                s2 =
                        (new StringBuilder("lg=")).append(bundle.getString("lg")).append("&sc=")
                                .append(bundle.getString("sc")).append("&dr=")
                                .append(bundle.getString("dr")).append("&cc=")
                                .append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&la=")
                                .append(bundle.getString("la")).append("&rs=").append("0")
                                .append("&rn=").append("500").toString();
                break;

            // StationListByXXを取得
            case "stationListByName":
                // In this case q is the only value passed through urlEncode.
                s2 = "q=" + CommonSurface.urlEncode(bundle.getString("q")) + "&cc=" + bundle.getString("cc") + "&lc=" + bundle.getString("lc") + "&la=" + bundle.getString("la");
                break;

            case "stationListByInstallLocation":
            case "stationListByMapLocation":
            case "stationListByStationInfoMapLocation":
                // These datasets take ds, zm and rn from the bundle and send no rs.
                s2 =
                        (new StringBuilder("lon=")).append(Double.toString(bundle.getDouble("lon")))
                                .append("&lat=").append(Double.toString(bundle.getDouble("lat")))
                                .append("&ds=").append(bundle.getString("ds"))
                                .append("&zm=").append(bundle.getString("zm"))
                                .append("&cc=").append(bundle.getString("cc"))
                                .append("&lc=").append(bundle.getString("lc"))
                                .append("&la=").append(bundle.getString("la"))
                                .append("&rn=").append(bundle.getString("rn")).toString();
                break;
            // SpotListByXXを取得
            case "spotListByMapLocation":
            case "spotListByStationInfoMapLocation":
                // Spot lists send ld and l2 where the station datasets send la.
                s2 =
                        (new StringBuilder("lon=")).append(Double.toString(bundle.getDouble("lon")))
                                .append("&lat=").append(Double.toString(bundle.getDouble("lat")))
                                .append("&ds=").append(bundle.getString("ds"))
                                .append("&cc=").append(bundle.getString("cc"))
                                .append("&lc=").append(bundle.getString("lc"))
                                .append("&ld=").append(bundle.getString("ld"))
                                .append("&l2=").append(bundle.getString("l2"))
                                .append("&rn=").append(bundle.getString("rn")).toString();
                break;
            // SpotInfoByXXを取得
            case "spotInfoBySpot":
                s2 =
                        (new StringBuilder("sc=")).append(bundle.getString("sc")).append("&sn=")
                                .append(CommonSurface.urlEncode(bundle.getString("sn"))).append("&pn=")
                                .append(CommonSurface.urlEncode(bundle.getString("pn"))).append("&zm=")
                                .append(bundle.getString("zm"))
                                .append("&cc=").append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&ld=")
                                .append(bundle.getString("ld")).append("&l2=")
                                .append(bundle.getString("l2")).toString();
                break;
            // AppInfoById
            case "appInfo":
                s2 =
                        (new StringBuilder("ac=")).append(bundle.getString("ac")).append("&ld=")
                                .append(bundle.getString("ld")).append("&l2=")
                                .append(bundle.getString("l2")).toString();
                break;
            // AppList
            case "appList":
            case "appListForDrawer":
                // The value of ap is always "android" for both app-list datasets.
                s2 = "ap=android&ld=" + bundle.getString("ld") + "&l2=" + bundle.getString("l2");
                break;
            // AppVersionInfoById
            case "appVersionInfo":
                s2 =
                        (new StringBuilder("ac=")).append(bundle.getString("ac"))
                                .append("&ap=").append("android").append("&av=")
                                .append(bundle.getString("av")).append("&ld=")
                                .append(bundle.getString("ld")).append("&l2=")
                                .append(bundle.getString("l2")).toString();
                break;
        }
        // Full URL layout: web_api_url + script + "?id=" + id + "&type=" + web_api_type +
        // "&dataset=" + dataset + "&" + s2. For example, script "photo_info.php" with id 3 gives
        // ".../photo_info.php?id=3&type=...&dataset=photoGridByLocation&lon=...".
        String s1 =
                LoadJson.context.getResources().getString(
                        R.string.web_api_url)
                        + bundle.getString("script")
                        + "?id="
                        + Integer.toString(loadjson.id)
                        + "&type="
                        + LoadJson.context.getResources().getString(
                        R.string.web_api_type) + "&dataset="
                        + bundle.getString("dataset") + "&" + s2;

        // URL用ログの作成
        s = String.format(
                "getJsonUrl url=%s", s1);

        // The loader receives the finished URL, so every parameter must be in place before this
        // line.
        loader = new HttpAsyncLoader(this, s1);
        loader.f();

        // ローダの開始表示ダイアログ
        boolean flag = false;
        // Only the datasets listed here open the loading dialog. The others, such as
        // lineInfoByStation, stationInfoByHandleStation, the stationList and spotList datasets,
        // the install, update and download datasets and appListForDrawer, load without it. A new
        // dataset must be added to both switches to get both a query string and a dialog.
        switch (loadjson.dataset) {
            default:
                break;

            case "mapInfoByPosition":
            case "nextSurfaceInfoByPosition":
            case "stationInfoByStation":
            case "stationInfoByStopStation":
            case "stationInfoByNextStation":
            case "stationInfoByOtherStation":
            case "stationInfoByQueryStation":
            case "stationInfoByMapStation":
            case "twitterStationNameByStation":
            case "addLineInfoByStation":
            case "lineInfoByStationFirst":
            case "lineInfoByStationWithPhotoWithWeather":
            case "stopInfoByLine":
            case "stopInfoByLineStation":
            case "stopInfoByLineStopStation":
            case "photoGridByLocation":
            case "photoPagerByLocation":
            case "weatherInfoByLocation":
            case "spotInfoBySpot":
            case "appInfo":
            case "appList":
            case "appVersionInfo":
                flag = true;
                break;
        }
        // The dialog opens when the loader is created, before the loader is returned.
        if (flag == true) {
            //通信開始表示ダイアログを開始
            toggleDisplayLoadingDialog(true);
        }

        return loader;
    }

    /**
     * バックスタックの状態が変わった時の処理です。<br>
     * 閉じられた画面のタイマーをキャンセルします。
     */
    @Override
    public final void onBackStackChanged() {
        // バックスタックカウント
        int iBackStack = getSupportFragmentManager().getBackStackEntryCount();
        String s = String.format("onBackStackChanged iBackStack=%d", iBackStack);
        FragmentManager fm = getSupportFragmentManager();
        s = String.format(
                "onBackStackChanged iBackStackCount=%d", iBackStack);
        // 各フレームレイアウトを取得
        SurfaceFragment fr_surface = (SurfaceFragment) fm
                .findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
        // A null result from a tag lookup means that screen is no longer attached, and that is
        // what triggers the timer cleanup below. The surface is reloaded only when the back stack
        // has at most one entry, no map fragment is attached, the surface fragment exists and its
        // static surfaceView is INVISIBLE. The && order keeps surfaceView from being read when
        // fr_surface is null.
        Fragment fr_map = fm.findFragmentByTag(getResources().getString(R.string.fr_map_tag));
        Fragment fr_station_content = fm.findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));
        Fragment fr_stop = fm.findFragmentByTag(getResources().getString(R.string.fr_stop_tag));
        // Surfaceフレーム表示へ切替
        if (iBackStack <= 1
                && fr_map == null
                && fr_surface != null
                && SurfaceFragment.surfaceView.getVisibility() == View.INVISIBLE) {
            // 次の駅ローダ開始
            fr_surface.loadSurfaceView();
        }

        // Stopフレーム不表示処理
        if (fr_stop == null) {
            // ログ
            s = String.format("onBackStackChanged timer for fr_stop is canceled");
            // A cancelled Timer cannot take new tasks, so the field is set to null after cancel
            // and purge. The null check here then skips it, and a fresh Timer can be created
            // later.
            if (spotTimer != null) {
                spotTimer.cancel();
                spotTimer.purge();
                spotTimer = null;
            }

        }

        // StationContentフレーム不表示処理
        if (fr_station_content == null) {
            // ログ
            s = String.format("onBackStackChanged timer for fr_station_content is canceled");
            // These six timers belong to the StationContent screen and are all stopped together
            // once its fragment is gone.
            if (lineInfoTimer != null) {
                lineInfoTimer.cancel();
                lineInfoTimer.purge();
                lineInfoTimer = null;
            }
            if (lineTimer != null) {
                lineTimer.cancel();
                lineTimer.purge();
                lineTimer = null;
            }
            if (spotListTimer != null) {
                spotListTimer.cancel();
                spotListTimer.purge();
                spotListTimer = null;
            }
            // 写真詳細取得タイマーキャンセル
            if (photoInfoTimer != null) {
                photoInfoTimer.cancel();
                photoInfoTimer.purge();
                photoInfoTimer = null;
            }
            if (mapTimer != null) {
                mapTimer.cancel();
                mapTimer.purge();
                mapTimer = null;
            }
            if (stationContentTimerA != null) {
                stationContentTimerA.cancel();
                stationContentTimerA.purge();
                stationContentTimerA = null;
            }

        }

        // The Twitter bottom sheet is closed on every back stack change, whichever screen changed.
        closeBottomSheetTwitter();

        // DisplayHomeUp更新
        updateDisplayHomeUp();
    }

    /**
     * 写真情報を取得します。<br> <br>
     * @param longitude 経度
     * @param latitude 緯度
     * @param dataset 発動元dataset
     */
    @Override
    public final void loadPhotoInfoByLocation(final double longitude, final double latitude, final String dataset) {
        // The country code always comes from resources. Both lang and lang_a fall back to the same
        // def_lang_cd when unset.
        String countryCode = getResources().getString(R.string.country_cd);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String language = sp.getString("lang", getResources().getString(R.string.def_lang_cd));
        String languageAlt = sp .getString("lang_a", getResources().getString(R.string.def_lang_cd));
        Bundle bundle = new Bundle();
        bundle.putString("dataset", dataset);
        bundle.putDouble("lon", longitude);
        bundle.putDouble("lat", latitude);
        bundle.putString("cc", countryCode);
        bundle.putString("lc", language);
        bundle.putString("la", languageAlt);
        bundle.putString("script", "photo_info.php");

        // 10秒後に写真画面へ通知するタイマースレッド
        String s1 = String.format("loadPhotoInfoByLocation lon=%s lat=%s dataset=%s", Double.toString(longitude), Double.toString(latitude), dataset);
        // Passing true makes this a daemon Timer, so it does not keep the process alive. Each call
        // assigns a new Timer to photoInfoTimer, which onBackStackChanged cancels when
        // StationContent closes.
        photoInfoTimer = new Timer(true);
        // The timeout fires 10000 ms, that is 10 seconds, after scheduling.
        photoInfoTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // TimerTask runs on the Timer's own thread, so fragment calls are posted through
                // installHandler2 to the thread that created the handler.
                installHandler2.post(new Runnable() {
                    @Override
                    public final void run() {
                        // dataset振り分け
                        switch (dataset) {
                            default:
                                break;

                            case "photoGridByLocation": {
                                PhotoGridFragment photogridfragment = getPhotoGridFragment();
                                // After 10 seconds the photo screen may already be gone, so a
                                // missing fragment is skipped silently.
                                if (photogridfragment != null) {
                                    photogridfragment.onLoadTimeout(dataset);
                                }

                                break;
                            }

                            case "photoPagerByLocation": {
                                PhotoGridFragment photogridfragment = getPhotoGridFragment();
                                if (photogridfragment != null) {
                                    photogridfragment.onLoadTimeout(dataset);
                                }

                                break;
                            }
                        }
                    }
                });
            }
        }, 10000);

        // 写真ローダを起動
        loadHttpJson(bundle);
    }

    /**
     * Surface上の座標にプロットを表示します。<br>
     * 座標が負の場合はプロットを非表示にし、PLOT設定をfalseにします。<br> <br>
     * @param x
     * @param y
     */
    @Override
    public final void plotSurface(int x, int y) {
        // プロット処理
        String s = String.format("plotSurface x=%d y=%d", x, y);
        // バックスタックのSurfaceを取得
        FragmentManager fm = getSupportFragmentManager();
        // If no surface fragment is attached, the plot request is dropped without effect.
        SurfaceFragment surfaceFragment = (SurfaceFragment) fm
                .findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
        // Surfaceフレームが表示されている場合
        if (surfaceFragment != null) {
            // The plot is drawn or hidden only while surfaceView is VISIBLE. Otherwise a negative
            // coordinate leaves PLOT unchanged too.
            s = String.format("plotSurface fr_surface != null");
            // 画像ビューを取得
            View surface_surface = SurfaceFragment.surfaceView;
            // Surfaceフレームからプロット処理
            if (surface_surface != null
                    && surface_surface.getVisibility() == View.VISIBLE) {
                s = String.format("plotSurface vSurface is visible");
                // プロット描画
                if (x >= 0 && y >= 0) {
                    s = String.format("plotSurface set plot visible");
                    // The icon is centred horizontally on x and its bottom edge sits on y. For
                    // example, a 48x64 icon at (200, 300) gets translation (176, 236). Integer
                    // division truncates odd widths, so 49/2 is 24.
                    SurfaceFragment.plotIcon.setTranslationX(x - SurfaceFragment.plotIcon.getWidth() / 2);
                    SurfaceFragment.plotIcon.setTranslationY(y - SurfaceFragment.plotIcon.getHeight());
                    SurfaceFragment.plotIcon.setVisibility(View.VISIBLE);
                } else {
                    s = String.format("plotSurface set plot invisible");
                    // A negative x or y hides the icon and persists PLOT as false, so the plot
                    // stays off until something sets it again.
                    SurfaceFragment.plotIcon.setVisibility(View.INVISIBLE);
                    SharedPreferences sp =
                            PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("PLOT", false);
                    // commit() writes synchronously and returns a success flag that is not checked
                    // here.
                    edit.commit();

                }
            }

        }
    }

}
