package jp.jalvedor.android.surface;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.n;
import android.support.v4.app.r;
import android.support.v4.app.t;
import android.support.v7.widget.SearchView;
import android.transition.Slide;
import android.view.Gravity;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.jalvedor.android.common.AboutFragment;
import jp.jalvedor.android.common.AppListFragment;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.AsyncFileDownload;
import jp.jalvedor.android.http.AsyncFileDownloadCallbacks;
import jp.jalvedor.android.http.CommonDialogFragment;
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
 * Single activity that hosts the app's fragments and serves their listener callbacks. Requests are
 * built into Bundles and passed to loadHttpJson, each with a 10 s timeout Timer.
 */
public class MainActivity extends android.support.v7.a.b_2
        implements
        n.b_2, t.a_2,
        SearchView.OnQueryTextListener,
        AboutFragment.LoadAppInfoListener,
        AppListFragment.LoadAppListListener,
        AsyncFileDownloadCallbacks,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener,
        LoadingDialogFragment.CancelListener,
        ProgressDialogFragment.CancelListener,
        InstallFragment.CheckDownloadStatusListener,
        InstallFragment.CurrentLocationListener,
        InstallFragment.JudgeSurfaceDrawableListener,
        InstallFragment.LoadStationListListener,
        InstallFragment.UpdateSurfaceInfosListener,
        MapFragment.JudgeSurfaceDrawableListener,
        MapFragment.LoadSpotListListener,
        MapFragment.LoadStationListListener,
        MapFragment.SetToolBarTitleListener,
        MapFragment.ToastListener,
        MapFragment.dispStationHandleListener,
        PhotoGridFragment.LoadPhotoInfoByLocationListener,
        PhotoGridFragment.OpenPhotoPagerFragmentListener,
        PhotoPagerFragment.LoadPhotoInfoByLocationListener,
        PhotoPagerFragment.SetToolBarTitleListener,
        QueryFragment.LoadStationInfoListener,
        QueryFragment.LoadStationListListener,
        QueryFragment.ToastListener,
        StationContentFragment.CloseBottomSheetTwitterListener,
        StationContentFragment.OpenBottomSheetTwitterListener,
        StationContentFragment.SetToolBarTitleListener,
        StationHandleFragment.ClearBackStackFragmentsListener,
        StationHandleFragment.DispStationContentListener,
        StationHandleFragment.LoadStationInfoListener,
        StationHandleFragment.ToastListener,
        StationInfoFragment.ClearBackStackFragmentsListener,
        StationInfoFragment.DispStopFragmentListener,
        StationInfoFragment.LoadLineInfoListener,
        StationInfoFragment.LoadPhotoInfoListener,
        StationInfoFragment.LoadSpotInfoListener,
        StationInfoFragment.LoadSpotListListener,
        StationInfoFragment.LoadStationInfoListener,
        StationInfoFragment.LoadStationListListener,
        StationInfoFragment.LoadWeatherInfoListener,
        StationInfoFragment.OpenMapFragmentListener,
        StationInfoFragment.ToastListener,
        StopFragment.LoadStationInfoListener,
        StopFragment.LoadStopInfoListener,
        StopFragment.OpenStopFragmentListener,
        StopFragment.SetToolBarTitleListener,
        StopFragment.ToastListener,
        ImageSurfaceView.LoadNextSurfaceInfoListener,
        ImageSurfaceView.LoadStationInfoByPositionListener,
        ImageSurfaceView.PlotSurfaceListener,
        ImageSurfaceView.ToastListener,
        SurfaceFragment.CurrentLocationListener,
        SurfaceFragment.DispInstallListener,
        SurfaceFragment.LoadMapInfoListener,
        SurfaceFragment.SetToolBarTitleListener,
        SurfaceFragment.ToastListener,
        TwitterFragment.GetTwitterLoginListener,
        TwitterFragment.LoadStaionNameByStationLister,
        TwitterFragment.ToggleDisplayLoadingDialogLister,
        WeatherFragment.LoadWeatherInfoByLocationListener
{

    // At most one tracked download. It is null when none is running or after a cancel.
    private AsyncFileDownload fileDownload;
    public SearchView searchView;
    ConnectivityManager connectivityManager;

    // new Handler() binds to the looper of the thread that builds the activity, the main thread.
    // Runnables posted from Timer threads therefore run where fragment views may be touched.
    Handler stationInfoHandler = new Handler();
    // Each load method assigns a new daemon Timer to its field, so the field refers only to the
    // latest one.
    public Timer timer = null;

    Handler spotListHandler = new Handler();
    public Timer spotListTimer = null;

    // Used by loadStopInfoByLine, which posts through lineHandler.
    public Timer spotTimer = null;

    Handler lineHandler = new Handler();

    Handler appListHandler = new Handler();
    public Timer appListTimer = null;

    // Shows a new StopFragment with args in layout_container under the stop tag. A fresh fragment
    // is built on every call.
    @Override
    public final void openStopFragment(Bundle args) {

        // FragmentManagerの取得
        n fm = this.getSupportFragmentManager();
        r ft = fm.a();

        // StopFragmentをオープンする
        String fr_tag = getResources().getString(R.string.fr_stop_tag);
        Fragment fr = fm.a(fr_tag);
        if(fr != null) {
            fm.b();
        }

        String.format("openStopFragment line_cd=%s station_cd=%s line_dir=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s"
                ,args.get("line_cd"),args.get("station_cd"),args.get("line_dir"),args.get("line_color"),args.get("line_kind"),args.get("line_type"),args.get("line_name"),args.get("line_name_a1"),args.get("line_number"));

        fr = new StopFragment();
        fr.setArguments(args);
        ft.a(fr_tag);

        // Androidが5.0(API21)以上の場合、Fragment にエフェクトを設定する。
        if (Build.VERSION.SDK_INT >= 21) {

            // android.transition.Slide exists only from API 21, so the version check keeps older
            // devices from touching it.
            Slide slideFromStart = new Slide();
            Slide slideToEnd = new Slide();

            slideFromStart.setSlideEdge(Gravity.LEFT);
            slideToEnd.setSlideEdge(Gravity.RIGHT);

            // Enter and return slide at the right edge, and exit and reenter slide at the left, so
            // forward and back motions mirror each other.
            fr.setEnterTransition(slideToEnd);
            fr.setExitTransition(slideFromStart);
            fr.setReturnTransition(slideToEnd);
            fr.setReenterTransition(slideFromStart);

        }
        ft.b(R.id.layout_container, fr, fr_tag);
        ft.b();
    }

    // Stops the tracked download, removes its temp file and clears fileDownload. dataset must be
    // non-null, because the switch below throws NullPointerException on null.
    @Override
    public final void cancelSurfaceFileDownload(File fileTmp,String dataset){
        String.format("downloadSurfaceFileCanceled dataset=%s", dataset);

        // ダウンロード中断
        if(fileDownload != null) {
            AsyncFileDownload download = fileDownload;
            String.format("dismissProgress");
            // Cleared first so the download no longer holds the dialog once it is cancelled.
            download.progressDialog = null;
            fileDownload.cancel(true);
            // Nulling the field makes a repeated cancel skip this block.
            fileDownload = null;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int FC = pref.getInt("FC", 0);
        String.format("downloadSurfaceFileCanceled load preferences FC=%d", FC);

        if(fileTmp != null) {

            // 削除するtempファイル名
            String fileName = fileTmp.getName();
            // Context.deleteFile takes a bare name in the app's private files directory, so only
            // the name of fileTmp is used. A temp file stored elsewhere is not the one removed. A
            // missing file makes it return false.
            String.format("downloadSurfaceFileCanceled file_name=%s", fileName);

            //ファイルの削除
            if (deleteFile(fileName)) {
                String.format("downloadSurfaceFileCanceled delete tmp file(%s) from data area", fileName);
            } else {
                String.format("downloadSurfaceFileCanceled failed delete tmp file(%s) from data area", fileName);
            }

        }

        switch (dataset) {
            case "dispSurfaceListResult":
            case "resumeSurface":
            case "stationListByMapLocation":
            case "updateSurfaceInfos":
            case "updateSurfaceAll":
                break;
        }
    }

    @Override
    public final void loadAppList(String dataset) {
        String.format("loadAppList  dataset=%s", dataset);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String lc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
        String lc_default = getResources().getString(R.string.def_lang_cd);
        String.format("loadAppList  load preferences lc=%s", lc);

        // loadHttpJsonに渡すArgumentの作成
        Bundle args = new Bundle();

        // スクリプトでの処理に必要なパラメーターを設定

        // 1.処理対象
        args.putString("dataset", dataset);

        // 2.スクリプト
        args.putString("script", "app_list.php");

        // 3.国コード
        args.putString("cc", getResources().getString(R.string.country_cd));

        // 4.言語コード(d)
        args.putString("ld", CommonSurface.getLanguageCodeFromLocale());

        // 5.言語コード(2nd)
        args.putString("l2", lc_default);

        // 10秒でタイムアウトするようにする
        appListTimer = new Timer(true);
        // Fires once after 10 s (10 * 1000 ms) on the Timer thread, then hands off to the main
        // thread through appListHandler.
        appListTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                appListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppListFragment appListFragment = (AppListFragment)getSupportFragmentManager().a(getResources().getString(R.string.fr_app_list_tag));
                        // The fragment can be found by tag before its view exists or after it is
                        // gone. Checking rootView keeps showNotFound from running without a view.
                        boolean bAdded = (appListFragment != null && appListFragment.rootView != null);
                        if(bAdded){
                            appListFragment.showNotFound();
                        }
                    }
                });
            }
        }, 10 * 1000);

        // loadHttpJsonメソッドを実行
        loadHttpJson(args);

    }

    // Requests the spot list around the map centre. newMapLocation must be non-null. zoom_map is
    // not sent.
    @Override
    public final void loadSpotListByMapLocation(String dataset, Location newMapLocation, float zoom_map) {
        String.format("loadSpotListByMapLocation dataset=%s",dataset);

        // 座標
        double lat = newMapLocation.getLatitude();
        // lat and lon are stored with putDouble, while the distance (100000) and row count (50) go
        // in as strings, so the reader of args must use the matching getters.
        double lon = newMapLocation.getLongitude();
        String.format("loadSpotListByMapLocation lat=%.7f lon=%.7f zoom_map=%.2f", lat, lon, zoom_map);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String lc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
        String lc_default = getResources().getString(R.string.def_lang_cd);

        // loadHttpJsonに渡すArgumentの作成
        Bundle args = new Bundle();

        // スクリプトでの処理に必要なパラメーターを設定

        // 1.処理対象
        args.putString("dataset", dataset);

        // 2.スクリプト
        args.putString("script", "spot_wifi_list.php");

        // 3.経度
        args.putDouble("lon", lon);

        // 4.緯度
        args.putDouble("lat", lat);

        // 5.距離
        args.putString("ds", Integer.toString(100000));

        // 6.取得件数
        args.putString("rn", Integer.toString(50));

        // 7.国コード
        args.putString("cc", getResources().getString(R.string.country_cd));

        // 8.言語コード(1st)
        args.putString("lc", lc);

        // 9.言語コード(d)
        args.putString("ld", CommonSurface.getLanguageCodeFromLocale());

        // 10.言語コード(2nd)
        args.putString("l2", lc_default);

        // 10秒でタイムアウトするようにする
        spotListTimer = new Timer(true);
        spotListTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                spotListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }, 10 * 1000);

        // loadHttpJsonメソッドを実行
        loadHttpJson(args);

    }

    @Override
    public final void loadStationInfoByStation(String station_cd,String dataset) {

        String.format("loadStationInfoByStation station_cd=%s dataset=%s", station_cd, dataset);

        n fm = this.getSupportFragmentManager();
        String fr_tag;

        // These fragment calls run before the empty station_cd check below, so they happen even
        // when no request is sent. A null dataset throws NullPointerException at this switch.
        switch (dataset) {
            case "stationInfoByStopStation":
            case "stationInfoByNextStation":
            case "stationInfoByOtherStation":

                fr_tag = getResources().getString(R.string.fr_map_tag);
                // For these datasets the map tag is looked up first and used only if a fragment is
                // found; the station handle tag is then passed without a check.
                if (fm.a(fr_tag) != null) {
                    fm.b(fr_tag);
                }
                fr_tag = getResources().getString(R.string.fr_station_handle_tag);
                fm.b(fr_tag);

                break;
            case "stationInfoByMapStation":
                fr_tag = getResources().getString(R.string.fr_station_handle_tag);
                fm.b(fr_tag);
                break;
            default:
                break;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String lc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
        String la = pref.getString("lang_a", getResources().getString(R.string.def_lang_cd));
        String.format("loadStationInfoByStation load preferences TMP_SC=%s", station_cd);

        // A null station_cd throws NullPointerException here. An empty one sends no request and
        // starts no timer.
        if (station_cd.length() > 0) {

            String.format("loadStationInfoByStation dataset=%s script=%s", dataset, "station_info.php");

            Bundle args = new Bundle();

            // 1.処理対象
            args.putString("dataset", dataset);

            // 2.スクリプト
            args.putString("script", "station_info.php");

            // 3.駅コード
            args.putString("sc", station_cd);

            // 4.国コード
            args.putString("cc", getResources().getString(R.string.country_cd));

            // 5.言語コード(1)
            args.putString("lc", lc);

            // 6.言語コード(al)
            args.putString("la", la);

            // 7.サーフェスファイル一覧
            args.putString("fs", CommonSurface.getSurfaceFileListStr());

            // 10秒でタイムアウトするようにする
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stationInfoHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

            }, 10 * 1000);

            // loadHttpJsonメソッドを実行
            loadHttpJson(args);

        }
    }

    @Override
    public final void loadStopInfoByLine (String dataset, String line_cd, String station_cd, String line_dir)
    {
        String.format("loadStopInfoByLine  line_cd=%s station_cd=%s line_dir=%s",line_cd,station_cd,line_dir);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String lc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
        String la = pref.getString("lang_a", getResources().getString(R.string.def_lang_cd));

        Bundle args = new Bundle();

        // 1.処理対象
        args.putString("dataset", dataset);

        // 2.スクリプト
        args.putString("script", "stop_info.php");

        // 3.路線コード
        args.putString("lg", line_cd);

        // 4.駅コード
        args.putString("sc", station_cd);

        // 5.方向
        args.putString("dr", line_dir);

        // 6.国コード
        args.putString("cc", getResources().getString(R.string.country_cd));

        // 7.言語コード(1)
        args.putString("lc", lc);

        // 8.言語コード(al)
        args.putString("la", la);

        // 10秒でタイムアウトするようにする
        spotTimer = new Timer(true);
        // After 10 s, shows showNotFound in StopFragment on the main thread, under the same
        // rootView check as the app list.
        spotTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                lineHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        StopFragment stopFragment = (StopFragment)getSupportFragmentManager().a(getResources().getString(R.string.fr_stop_tag));
                        boolean bAdded = (stopFragment != null && stopFragment.rootView != null);
                        if(bAdded){
                            stopFragment.showNotFound();
                        }
                    }
                });
            }
        }, 10 * 1000);

        // loadHttpJsonメソッドを実行
        loadHttpJson(args);

    }

    @Override
    public final void openStationContentFragment(ArrayList<HashMap<String,String>> contentsList, String dataset)
    {
        String.format("openStationContentFragment dataset=%s",dataset);

        // Only the first entry is read, and an empty list opens nothing. Every key read below must
        // be present, or toString() on the null value throws NullPointerException.
        if (contentsList.size() > 0) {

            String data_type = contentsList.get(0).get("data_type").toString();
            String.format("openStationContentFragment data_type=%s", data_type);

            Bundle args;

            args = new Bundle();

            // 基本情報
            args.putString("data_type", data_type);
            args.putString("dataset", dataset);
            args.putString("lon", contentsList.get(0).get("lon").toString());
            args.putString("lat", contentsList.get(0).get("lat").toString());
            args.putString("zm", contentsList.get(0).get("zm").toString());

            // Any data_type other than "st" is handled as a spot, so the spot keys must then be
            // present.
            if (data_type.equals("st")) {
                // 駅情報
                args.putString("station_cd", contentsList.get(0).get("station_cd").toString());
                args.putString("station_name", contentsList.get(0).get("station_name").toString());
                args.putString("station_unique", contentsList.get(0).get("station_unique").toString());
                args.putString("station_name_u", contentsList.get(0).get("station_name_u").toString());
                args.putString("station_name_a1", contentsList.get(0).get("station_name_a1").toString());
                args.putString("station_kind", contentsList.get(0).get("station_kind").toString());
                args.putString("station_number_str", contentsList.get(0).get("station_number_str").toString());
                args.putString("pref_name", contentsList.get(0).get("pref_name").toString());

            } else {

                // スポット情報
                args.putString("spot_cd", contentsList.get(0).get("spot_cd").toString());
                args.putString("spot_name", contentsList.get(0).get("spot_name").toString());
                args.putString("spot_kind", contentsList.get(0).get("spot_kind").toString());
                args.putString("spot_kind_name", contentsList.get(0).get("spot_kind_name").toString());
                args.putString("pref_name", contentsList.get(0).get("pref_name").toString());

            }

            n fm = this.getSupportFragmentManager();
            String fr_tag = getResources().getString(R.string.fr_station_content_tag);
            StationContentFragment fr_stci = (StationContentFragment)fm.a(fr_tag);
            // When a content fragment already exists under the tag, the args built above are not
            // passed to it.
            if (fr_stci != null) {
                // fr_tagをバックスタックから削除
                fm.b(fr_tag);
            } else {

                // FragmentTransactionの作成
                r ft = fm.a();

                fr_stci = new StationContentFragment();
                fr_stci.setArguments(args);
                ft.a(fr_tag);

                // Androidが5.0(API21)以上の場合、Fragment にエフェクトを設定する。
                if (Build.VERSION.SDK_INT >= 21) {

                    Slide slideFromStart = new Slide();
                    Slide slideToEnd = new Slide();

                    slideFromStart.setSlideEdge(Gravity.LEFT);
                    slideToEnd.setSlideEdge(Gravity.RIGHT);

                    fr_stci.setEnterTransition(slideToEnd);
                    fr_stci.setExitTransition(slideFromStart);
                    fr_stci.setReturnTransition(slideToEnd);
                    fr_stci.setReenterTransition(slideFromStart);

                }

                // Placed in layout_float rather than in layout_container, which openStopFragment
                // uses.
                ft.b(R.id.layout_float, fr_stci, fr_tag);
                ft.b();
            }
        }
    }

    // Shows or hides the loading dialog under the tag "progress". Failures on either path are
    // swallowed.
    @Override
	public final void toggleDisplayLoadingDialog (boolean bFlg)
	{
        String.format("toggleDisplayLoadingDialog  bFlg=%s", bFlg ? "Y" : "N");

        if (bFlg) {
            // ローディングダイアログのtitle,messageを空文字にセット
            // ローディングダイアログのセッティング（メッセージは空）
            try {
                LoadingDialogFragment
                        dialogFragment = new LoadingDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", "");
                args.putString("message", "");
                args.putBoolean("cancel", true);
                dialogFragment.setArguments(args);
                // Cancelable, so the user can close it with back.
                dialogFragment.setCancelable(true);
                // ダイアログのオープン
                dialogFragment.a(this.getSupportFragmentManager(),
                        "progress");
            } catch (Exception e) {
            }
        } else {
            try {
                // タグに合致するdialogFragmentを取得し、onDismiss()を実行
                LoadingDialogFragment progressFragment = (LoadingDialogFragment) this
                        .getSupportFragmentManager().a("progress");
                // A fragment under "progress" that is not a LoadingDialogFragment makes the cast
                // throw ClassCastException, which the catch below hides.
                if (progressFragment != null) {
                    progressFragment
                            .onDismiss(progressFragment.getDialog());
                }
            } catch (Exception e) {
            }
        }
	}

    // Picks the surface_no-th surface record for the current language from the FILES preference,
    // saves its position as TMP_* and passes on to judgeSurfaceDrawable. If no record is picked,
    // it calls showInstall with a failure message and "retry".
    public final void dispSurfaceListResult(int surface_no) {

        String.format("dispSurfaceListResult which=%d", surface_no);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String FILES = pref.getString("FILES", "");
        String lc = pref.getString("lang",getResources().getString(R.string.def_lang_cd));
        String.format("dispSurfaceListResult load preferences lc=%s", lc);

        String pt_str;

        boolean bFound = false;

        if (surface_no >= 0) {

            // 表示対象のサーフェスファイルを特定
            pt_str =
                    "([0-9]+)" + lc
                    + "_([0-9]+)(\\.("+ getResources().getString(R.string.surface_ext) +"))?"
                    + "\\|([^\\|]+)"
                    + "\\|([^\\|]+)"
                    + "\\|([0-9]+)"
                    + "\\|([0-9]+)"
                    + "\\|([0-9]+)"
                    + "#";

            Pattern pt = Pattern.compile(pt_str);

            String.format("dispSurfaceListResult pt_str=%s", pt_str);

            Matcher mt = pt.matcher(FILES);

            int i_no = 0;
            // surface_no counts only the records that match the current language, in FILES order;
            // records for other languages are not counted.
            while (mt.find()) {

                if(i_no == surface_no) {
                    bFound = true;

                    // A digit run too long for int makes parseInt throw NumberFormatException,
                    // which nothing here catches.
                    int FC = Integer.parseInt(mt.group(1));
                    int X = Integer.parseInt(mt.group(7));
                    int Y = Integer.parseInt(mt.group(8));
                    // The zoom comes from getSurfaceZoom, not from the record.
                    float Z = getSurfaceZoom();

                    // 選択したサーフェスの座標を一時保存
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("TMP_FC", FC);
                    editor.putInt("TMP_X", X);
                    editor.putInt("TMP_Y", Y);
                    editor.putFloat("TMP_Z", Z);
                    editor.putBoolean("PLOT", false);
                    // commit() writes synchronously, so TMP_* and PLOT are stored before
                    // judgeSurfaceDrawable runs.
                    editor.commit();

                    String.format("dispSurfaceListResult save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f", FC, X, Y, Z);

                    // 設置状況を判定、表示
                    judgeSurfaceDrawable("dispSurfaceListResult");

                    break;
                }

                i_no++;
            }

        }

        // Also reached when surface_no is negative, when FILES is empty (its default), or when
        // surface_no is past the last matching record.
        if(!bFound) {
            // サーフェス一覧の取得失敗メッセージを表示
            String mes = getResources().getString(R.string.mes_surface_list_failure);
            showInstall(mes, "retry");
        }

    }

}
