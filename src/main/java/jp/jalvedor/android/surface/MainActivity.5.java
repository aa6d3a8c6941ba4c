package jp.jalvedor.android.surface;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.AboutFragment;
import jp.jalvedor.android.common.AppListFragment;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.AsyncFileDownload;
import jp.jalvedor.android.http.AsyncFileDownloadCallbacks;
import jp.jalvedor.android.http.CommonDialogFragment;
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

public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener, LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener,
        SurfaceFragment.SetToolBarTitleListener, SurfaceFragment.ToastListener, SurfaceFragment.CurrentLocationListener,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener, SurfaceFragment.DispInstallListener,
        SurfaceFragment.LoadMapInfoListener, InstallFragment.LoadStationListListener,
        InstallFragment.CurrentLocationListener, InstallFragment.UpdateSurfaceInfosListener, InstallFragment.CheckDownloadStatusListener,
        InstallFragment.JudgeSurfaceDrawableListener, LoadingDialogFragment.CancelListener, ProgressDialogFragment.CancelListener,
        AsyncFileDownloadCallbacks,
        ImageSurfaceView.ToastListener, ImageSurfaceView.LoadStationInfoByPositionListener, ImageSurfaceView.LoadNextSurfaceInfoListener,
        ImageSurfaceView.PlotSurfaceListener, AppListFragment.LoadAppListListener, AboutFragment.LoadAppInfoListener,
        WeatherFragment.LoadWeatherInfoByLocationListener,
        StationHandleFragment.LoadStationInfoListener, StationHandleFragment.DispStationContentListener, StationHandleFragment.ClearBackStackFragmentsListener, StationHandleFragment.ToastListener,
        StationContentFragment.OpenBottomSheetTwitterListener, StationContentFragment.CloseBottomSheetTwitterListener, StationContentFragment.SetToolBarTitleListener,
        TwitterFragment.GetTwitterLoginListener, TwitterFragment.LoadStaionNameByStationLister, TwitterFragment.ToggleDisplayLoadingDialogLister,
        StationInfoFragment.LoadStationListListener, StationInfoFragment.LoadStationInfoListener, StationInfoFragment.LoadLineInfoListener,
        StationInfoFragment.LoadPhotoInfoListener, StationInfoFragment.LoadSpotListListener, StationInfoFragment.LoadSpotInfoListener,
        StationInfoFragment.LoadWeatherInfoListener, StationInfoFragment.DispStopFragmentListener, StationInfoFragment.ClearBackStackFragmentsListener,
        StationInfoFragment.OpenMapFragmentListener, StationInfoFragment.ToastListener,
        MapFragment.LoadStationListListener, MapFragment.LoadSpotListListener, MapFragment.ToastListener, MapFragment.dispStationHandleListener,
        MapFragment.SetToolBarTitleListener, MapFragment.JudgeSurfaceDrawableListener,
        QueryFragment.LoadStationListListener, QueryFragment.ToastListener, QueryFragment.LoadStationInfoListener, StopFragment.OpenStopFragmentListener,
        PhotoPagerFragment.SetToolBarTitleListener, PhotoGridFragment.OpenPhotoPagerFragmentListener, PhotoPagerFragment.LoadPhotoInfoByLocationListener, PhotoGridFragment.LoadPhotoInfoByLocationListener,
        StopFragment.LoadStationInfoListener, StopFragment.LoadStopInfoListener, StopFragment.SetToolBarTitleListener, StopFragment.ToastListener {

    public Timer timer = null;
    private AsyncFileDownload fileDownload;
    ConnectivityManager connectivityManager;


    // 表示位置から次の面情報を読み込む
    @Override
    public final void loadNextSurfaceInfoByPosition(final int px, final int py, final float zm) {
        String.format("loadNextSurfaceInfoByPosition x=%d y=%d z=%.2f", px, py, zm);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String h = sp.getString("FILES", "");
        int fc = sp.getInt("FC", 0);
        String lc = sp.getString("lang", this.getResources().getString(R.string.def_lang_cd));
        String la = sp.getString("lang_a", this.getResources().getString(R.string.def_lang_cd));
        String.format("loadNextSurfaceInfoByPosition load preferences FILES=%s FC=%d LC=%s LA=%s", h, fc, lc, la);

        // This runs on every call, before the '#' check, including calls that then do nothing
        // else.
        this.prepareNextSurfaceLoad();

        // 区切り文字「#」がちょうど1個の場合は何もしない
        if (h.length() - h.replaceAll("#", "").length() != 1) {
            // ネットワーク接続
            boolean net_enable;
            // getActiveNetworkInfo returns null when no network is active, so null counts as
            // offline.
            NetworkInfo ni = this.connectivityManager.getActiveNetworkInfo();
            if (ni == null) {
                String.format("loadNextSurfaceInfoByPosition network info is null");
                net_enable = false;
            } else if (!ni.isConnectedOrConnecting()) {
                String.format("loadNextSurfaceInfoByPosition not connected");
                net_enable = false;
            } else {
                net_enable = true;
            }
            // When there is no network or it is not connecting, the select-surface message is
            // shown instead of the failure screen, and no request is sent.
            if (!net_enable) {
                String mes_net = this.getResources().getString(R.string.mes_select_surface);
                this.showSelectSurfaceMessage(mes_net);
                return;
            }

            // 面ファイルがあれば次の面情報を取得
            if (h.length() > 0 && fc > 0) {
                // df is fixed at 500 and sent as text like the other values.
                int df = 500;
                // The pattern is the file count followed by the language code. With FC=3 and lang
                // "ja" it becomes "3ja_([0-9]+)", and for FILES containing "3ja_12" the value fv
                // is "12".
                String pt_str = fc + lc + "_([0-9]+)";
                Pattern pt = Pattern.compile(pt_str);
                String.format("loadNextSurfaceInfoByPosition pt_str=%s", pt_str);
                Matcher mc = pt.matcher(h);
                // Only the first match in FILES is used, and group 1 holds digits only.
                if (mc.find()) {
                    String fv = mc.group(1);

                    String.format("loadNextSurfaceInfoByPosition df=%d", df);
                    String dataset = "nextSurfaceInfoByPosition";
                    String script = "station_info.php";
                    String.format("loadNextSurfaceInfoByPosition dataset=%s script=%s", dataset, script);

                    Bundle b = new Bundle();
                    b.putString("dataset", dataset);
                    b.putString("script", script);
                    b.putString("px", Integer.toString(px));
                    b.putString("py", Integer.toString(py));
                    // Float.toString sends zm as, for example, 2.5 → "2.5".
                    b.putString("zm", Float.toString(zm));
                    b.putString("df", Integer.toString(df));
                    b.putString("fc", Integer.toString(fc));
                    b.putString("fv", fv);
                    b.putString("cc", this.getResources().getString(R.string.country_cd));
                    b.putString("lc", lc);
                    b.putString("la", la);
                    b.putString("fs", CommonSurface.getSurfaceFileListStr());

                    // 10秒後のタイムアウト処理
                    this.timer = new Timer(true);
                    this.timer.schedule(new TimerTask() {
                        @Override
                        public final void run() {
                            stationInfoHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                }
                            });
                        }
                    }, 10000);

                    this.loadHttpJson(b);
                    // Returning here keeps a started request from also showing the failure screen
                    // below.
                    return;
                }
            }

            // 該当データがなかった場合の処理
            String mes_failure = this.getResources().getString(R.string.mes_load_detail_failure);
            // This is reached when FILES is empty, FC is zero or less, or no entry matches the
            // pattern. The install screen opens in retry mode.
            this.showInstall(mes_failure, "retry");
        }
    }

    //
    // 写真一覧からの遷移
    //
    @Override
    public final void openPhotoPagerFragment(final Bundle b) {
        String.format("openPhotoPagerFragment");

        FragmentManager fm = this.getSupportFragmentManager();
        String fr_tag = this.getResources().getString(R.string.fr_photo_pager_tag);
        if ((PhotoPagerFragment) fm.findFragmentByTag(fr_tag) != null) {
            // 当該フラグメントが存在すれば、バックスタックの当該フラグメントにポップ
            fm.b(fr_tag);
        }

        FragmentTransaction ft = fm.beginTransaction();

        PhotoPagerFragment fr = new PhotoPagerFragment();
        fr.setArguments(b);

        // バックスタックに加える
        ft.addToBackStack(fr_tag);

        // スライドによる画面遷移アニメーション
        if (Build.VERSION.SDK_INT >= 21) {
            Transition te = new Slide();
            ((Slide) te).setSlideEdge(Gravity.LEFT);
            Transition tr = new Slide();
            ((Slide) tr).setSlideEdge(Gravity.RIGHT);
            // Enter and return slide on the right edge, while exit and reenter slide on the left,
            // so going back mirrors going forward.
            fr.setEnterTransition(tr);
            fr.setExitTransition(te);
            fr.setReturnTransition(tr);
            fr.setReenterTransition(te);
        }

        ft.b(R.id.layout_container, fr, fr_tag);
        ft.b();
    }


    // ダウンロード完了
    @Override
    public final void downloadSurfaceFileFinished(final File f, final String args) {
        String dataset = args;
        String.format("downloadSurfaceFileFinished dataset=%s", dataset);
        String mes = "";

        Tracker t = ((App) this.getApplication()).getTracker(App.TrackerName.APP_TRACKER, this.getResources().getString(R.string.ga_property_id));
        boolean saved = this.saveDownloadedSurface(f, dataset);
        if (saved) {
            // ファイルを保存できた場合
            this.fileDownload = null;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int fc = sp.getInt("FC", 0);
            int fc_tmp = sp.getInt("TMP_FC", 0);
            int x_tmp = sp.getInt("TMP_X", 0);
            int y_tmp = sp.getInt("TMP_Y", 0);
            // DOWNLOADS is read after saveDownloadedSurface has returned true, not before the
            // save.
            String downloads = sp.getString("DOWNLOADS", "");
            String.format("downloadSurfaceFileFinished load preferences FC=%d TMP_FC=%d TMP_X=%d TMP_Y=%d DOWNLOADS=%s", fc, fc_tmp, x_tmp, y_tmp, downloads);
            // GA ダウンロード成功
            if (this.getResources().getBoolean(R.bool.func_ga)) {
                String event_act = this.getResources().getString(R.string.ga_event_cat_download_file_success);
                String event_lbl = dataset;
                // On success the event value is the current FC. On failure it is the save-error
                // label.
                String event_val = Integer.toString(fc);
                t.send(new HitBuilders.EventBuilder().a(event_act).b(event_lbl).c(event_val).a());
            }

            String mes_finished = this.getResources().getString(R.string.mes_surface_download_finished);
            switch (dataset) {
                case "stationListByMapLocation":
                    // The drawable is rechecked only when FC differs from TMP_FC and the map
                    // fragment still has a root view. The drawer list is refreshed in every case.
                    if (fc != fc_tmp) {
                        FragmentManager fm = this.getSupportFragmentManager();
                        MapFragment mf = (MapFragment) fm.findFragmentByTag(this.getResources().getString(R.string.fr_map_tag));
                        boolean in_map = false;
                        if (mf != null) {
                            in_map = mf.rootView != null;
                        }

                        if (in_map) {
                            this.judgeSurfaceDrawable(dataset);
                        }
                    }

                    this.setDrawerList();
                    break;
                case "updateSurfaceInfos":
                    // While DOWNLOADS is still non-empty after the save, the next file is fetched
                    // with the same dataset. The drawable check and the drawer refresh run only
                    // once DOWNLOADS is empty.
                    if (downloads.length() > 0) {
                        this.downloadSurfaceFile(dataset);
                    } else {
                        this.judgeSurfaceDrawable(dataset);
                        this.setDrawerList();
                    }
                    break;
                case "updateSurfaceAll":
                    if (downloads.length() > 0) {
                        this.downloadSurfaceFile(dataset);
                    } else {
                        this.showToast(mes_finished);
                        this.judgeSurfaceDrawable(dataset);
                        this.setDrawerList();
                    }
                    break;
                default:
                    // FC above zero means surfaces already exist, so a toast is shown. Otherwise
                    // the install screen opens with an empty mode. The drawable check runs for
                    // every dataset that reaches the default case.
                    if (fc > 0) {
                        this.showToast(mes_finished);
                        this.setDrawerList();
                    } else {
                        this.showInstall(mes_finished, "");
                    }
                    this.judgeSurfaceDrawable(dataset);
            }
        } else {
            // ファイルを保存できなかった場合
            this.fileDownload = null;
            // GA ダウンロード失敗
            if (this.getResources().getBoolean(R.bool.func_ga)) {
                String event_act = this.getResources().getString(R.string.ga_event_cat_download_file_failure);
                String event_lbl = dataset;
                String event_val = this.getResources().getString(R.string.ga_event_act_save_file_error);
                t.send(new HitBuilders.EventBuilder().a(event_act).b(event_lbl).c(event_val).a());
            }
            // ダウンロードのキャンセル
            this.cancelSurfaceFileDownload(null, dataset);
            switch (dataset) {
                case "resumeSurface":
                case "dispSurfaceListResult":
                    mes = this.getResources().getString(R.string.mes_surface_download_failure);
                    this.showInstall(mes, "retry");
                    break;
                case "updateSurfaceAll":
                    mes = this.getResources().getString(R.string.mes_surface_download_failure);
                    this.showToast(mes);
                    break;
            }
        }
    }


    //
    // HTTPリクエスト完了時のリスナ
    @Override
    public final void onLoadFinished(final Object data) {
        // This cast requires the loader to deliver the response as a String.
        String json = (String) data; // JSONデータの文字列

        // ダイアログ非表示
        this.toggleDisplayLoadingDialog(false);

        // レスポンスJSONを内部のJSONオブジェクトへ変換
        LoadJson lj = new LoadJson(this);
        lj.parseJson(json);
        String.format("onLoadFinished id=%d status=%d dataset=%s", lj.requestId, lj.status, lj.dataset);

        Tracker t = ((App) this.getApplication()).getTracker(App.TrackerName.APP_TRACKER, this.getResources().getString(R.string.ga_property_id));
        // The analytics event is sent before the status check, so failed responses are tracked
        // too.
        lj.sendAnalyticsEvent(t);

        // パース後処理,アクティビティ通知
        if (lj.json != null && lj.status != 0) {
            lj.notifyActivity();
        }
    }

    // These handlers are created with the activity, so posted work runs on the thread that built
    // it.
    Handler stationInfoHandler = new Handler();

    Handler photoInfoHandler = new Handler();

    //
    // 地点情報取得
    //
    @Override
    public final void loadStationListByMapLocation(final String dataset, final Location le, final float zoom_map) {
        // マップズームから駅一覧の距離を算出
        double lat = le.getLatitude();
        double lon = le.getLongitude();

        // Subtracting a float from an integer gives a float, so this is not integer division. For
        // example, with a base of 20, a scale of 2 and zoom_map 15, zm = 2.5. A higher map zoom
        // gives a smaller zm.
        float zm = (this.getResources().getInteger(R.integer.map_zoom_base) - zoom_map) / this.getResources().getInteger(R.integer.map_zoom_scale);
        String.format("loadStationListByMapLocation dataset=%s lat=%.7f lon=%.7f zoom_map=%.2f zm=%.2f", dataset, lat, lon, zoom_map, zm);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String lc = sp.getString("lang", this.getResources().getString(R.string.def_lang_cd));
        String la = sp.getString("lang_a", this.getResources().getString(R.string.def_lang_cd));

        String script = "station_info.php";

        Bundle b = new Bundle();
        b.putString("dataset", dataset);
        b.putString("script", script);
        // lat and lon go in as doubles, while every other parameter here is a string.
        b.putDouble("lon", lon);
        b.putDouble("lat", lat);
        b.putString("zm", Float.toString(zm));
        // ds and rn are fixed and do not depend on zoom or location.
        b.putString("ds", Integer.toString(100000));
        b.putString("rn", Integer.toString(50));
        b.putString("cc", this.getResources().getString(R.string.country_cd));
        b.putString("lc", lc);
        b.putString("la", la);

        // Each call replaces the previous timer reference.
        this.stationListTimer = new Timer(true);
        this.stationListTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                stationListHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                    }
                });
            }
        }, 10000);

        this.loadHttpJson(b);
    }

    public Timer stationListTimer = null;
    Handler stationListHandler = new Handler();

    public Timer appInfoTimer = null;
    Handler appInfoHandler = new Handler();


    // アプリ情報取得
    @Override
    public final void loadAppInfo(final String dataset) {
        String.format("loadAppInfo  dataset=%s", dataset);

        PreferenceManager.getDefaultSharedPreferences(this);

        // l2 always takes the resource default, not the saved lang preference. ld comes from the
        // device locale.
        String l2 = this.getResources().getString(R.string.def_lang_cd);

        String.format("loadAppInfo  load preferences l2=%s", l2);

        String app_cd = this.getResources().getString(R.string.app_cd);
        String.format("loadAppInfo  app_cd=%s", app_cd);

        String script = "app_info.php";
        Bundle b = new Bundle();
        b.putString("dataset", dataset);
        b.putString("script", script);
        b.putString("ac", app_cd);
        b.putString("cc", this.getResources().getString(R.string.country_cd));
        String ld = CommonSurface.getLanguageCodeFromLocale();
        b.putString("ld", ld);
        b.putString("l2", l2);

        // 10秒後のタイムアウト処理
        this.appInfoTimer = new Timer(true);
        // The timeout fires on the appInfoHandler thread so the fragment is touched from the
        // thread that created the handler.
        this.appInfoTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                appInfoHandler.post(new Runnable() {
                    @Override
                    public final void run() {

                        // アバウトフラグメントの参照
                        FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                        // The About fragment may be gone after ten seconds, hence the null check
                        // before reporting the timeout.
                        AboutFragment fr = (AboutFragment) fm.findFragmentByTag(MainActivity.this.getResources().getString(R.string.fr_about_tag));
                        if (fr != null) {
                            fr.onLoadAppInfoTimeout();
                        }
                    }
                });
            }
        }, 10000);

        // リクエスト実行
        this.loadHttpJson(b);
    }


    @Override
    public final void setToolBarTitle(final String title, final String fr_tag) {
        String.format("setToolBarTitle title=%s tag=%s", title, fr_tag);

        boolean accepted = true;

        FragmentManager fm = this.getSupportFragmentManager();

        fm.findFragmentByTag(this.getResources().getString(R.string.fr_surface_tag));

        String fr_map_tag = this.getResources().getString(R.string.fr_map_tag);
        Fragment map_fr = fm.findFragmentByTag(fr_map_tag);

        String fr_station_content_tag = this.getResources().getString(R.string.fr_station_content_tag);
        Fragment station_content_fr = fm.findFragmentByTag(fr_station_content_tag);

        String fr_stop_tag = this.getResources().getString(R.string.fr_stop_tag);
        Fragment stop_fr = fm.findFragmentByTag(fr_stop_tag);

        // 最前面のフラグメントのタグと一致する場合のみタイトルを設定する
        if (stop_fr != null) {
            accepted = fr_tag.equals(fr_stop_tag);
        } else if (station_content_fr != null) {
            accepted = fr_tag.equals(fr_station_content_tag);
        } else if (map_fr != null) {
            accepted = fr_tag.equals(fr_map_tag);
        }

        if (accepted) {
            String.format("setToolBarTitle set title accepted");
            this.setTitle(title);
        } else {
            String.format("setToolBarTitle set title denyed");
        }
    }


    @Override
    public final void onDialogItemClick(String dialog_tag, String item_title, int which) {
        String.format("onDialogItemClick  tag=%s title=%s which=%d", dialog_tag, item_title, which);

        String overlay_marker_dialog_tag = this.getResources().getString(R.string.overlay_marker_dialog_tag);
        if (overlay_marker_dialog_tag.equals(dialog_tag)) {
            FragmentManager fm = this.getSupportFragmentManager();
            MapFragment fr = (MapFragment) fm.findFragmentByTag(this.getResources().getString(R.string.fr_map_tag));
            if (fr != null) {
                // which indexes overlapMarkers directly, so the dialog items must be listed in
                // that same order.
                String mk_id = fr.overlapMarkers.get(which).get("marker_id");
                // An empty marker id is ignored.
                if (mk_id.length() > 0) {
                    fr.openHandleByMarker(mk_id);
                }
            }
        }
    }

}
