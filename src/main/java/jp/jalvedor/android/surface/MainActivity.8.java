package jp.jalvedor.android.surface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.t;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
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
 * メイン画面（サーフェス）
 */
public class MainActivity extends android.support.v7.a.b_2
        implements FragmentManager.b_2, t.a_2, SearchView.OnQueryTextListener
        , AboutFragment.LoadAppInfoListener, AppListFragment.LoadAppListListener
        , AsyncFileDownloadCallbacks
        , CommonDialogFragment.CommonDialogInterface.onItemClickListener
        , LoadingDialogFragment.CancelListener, ProgressDialogFragment.CancelListener
        , InstallFragment.CheckDownloadStatusListener, InstallFragment.CurrentLocationListener
        , InstallFragment.JudgeSurfaceDrawableListener, InstallFragment.LoadStationListListener
        , InstallFragment.UpdateSurfaceInfosListener
        , MapFragment.JudgeSurfaceDrawableListener, MapFragment.LoadSpotListListener
        , MapFragment.LoadStationListListener, MapFragment.SetToolBarTitleListener
        , MapFragment.ToastListener, MapFragment.dispStationHandleListener
        , PhotoGridFragment.LoadPhotoInfoByLocationListener, PhotoGridFragment.OpenPhotoPagerFragmentListener
        , PhotoPagerFragment.LoadPhotoInfoByLocationListener, PhotoPagerFragment.SetToolBarTitleListener
        , QueryFragment.LoadStationInfoListener, QueryFragment.LoadStationListListener
        , QueryFragment.ToastListener
        , StationContentFragment.CloseBottomSheetTwitterListener, StationContentFragment.OpenBottomSheetTwitterListener
        , StationContentFragment.SetToolBarTitleListener
        , StationHandleFragment.ClearBackStackFragmentsListener, StationHandleFragment.DispStationContentListener
        , StationHandleFragment.LoadStationInfoListener, StationHandleFragment.ToastListener
        , StationInfoFragment.ClearBackStackFragmentsListener, StationInfoFragment.DispStopFragmentListener
        , StationInfoFragment.LoadLineInfoListener, StationInfoFragment.LoadPhotoInfoListener
        , StationInfoFragment.LoadSpotInfoListener, StationInfoFragment.LoadSpotListListener
        , StationInfoFragment.LoadStationInfoListener, StationInfoFragment.LoadStationListListener
        , StationInfoFragment.LoadWeatherInfoListener, StationInfoFragment.OpenMapFragmentListener
        , StationInfoFragment.ToastListener
        , StopFragment.LoadStationInfoListener, StopFragment.LoadStopInfoListener, StopFragment.OpenStopFragmentListener
        , StopFragment.SetToolBarTitleListener, StopFragment.ToastListener
        , ImageSurfaceView.LoadNextSurfaceInfoListener, ImageSurfaceView.LoadStationInfoByPositionListener
        , ImageSurfaceView.PlotSurfaceListener, ImageSurfaceView.ToastListener
        , SurfaceFragment.CurrentLocationListener, SurfaceFragment.DispInstallListener
        , SurfaceFragment.LoadMapInfoListener, SurfaceFragment.SetToolBarTitleListener, SurfaceFragment.ToastListener
        , TwitterFragment.GetTwitterLoginListener, TwitterFragment.LoadStaionNameByStationLister
        , TwitterFragment.ToggleDisplayLoadingDialogLister
        , WeatherFragment.LoadWeatherInfoByLocationListener
{
    //---------------------------------------------------------------------------------------------
    // メンバー変数
    //---------------------------------------------------------------------------------------------
    //--- レイアウト関連
    private Toolbar toolbar; // ツールバー
    private DrawerLayout drawerLayout; // ドロワーレイアウト

    //--- 非同期処理関連
    private AsyncFileDownload fileDownload; // ファイルダウンロードタスク

    //--- その他
    ConnectivityManager connectivityManager;
    public Timer timer = null;

    //---------------------------------------------------------------------------------------------
    // イベントハンドラー
    //---------------------------------------------------------------------------------------------
    /**
     * JudgeSurfaceDrawable
     * 駅サーフェス表示可否判定処理
     *
     * @param dataset
     */
    @Override
    public final void judgeSurfaceDrawable(String dataset) {
        String methodName = "JudgeSurfaceDrawable";
        String log = String.format("%s dataset=%s", methodName, dataset);

        // 共通設定値の取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty FILES value is the sign that the surface list was never loaded.
        String sp_files = sp.getString("FILES", "");
        int sp_fc = sp.getInt("FC", 0);
        int sp_fv = sp.getInt("FV", 0);
        int sp_x = sp.getInt("X", 0);
        int sp_y = sp.getInt("Y", 0);
        float sp_z = sp.getFloat("Z", CommonSurface.getDefaultZoom(MainActivity.this));
        int sp_tmp_fc = sp.getInt("TMP_FC", 0);
        int sp_tmp_x = sp.getInt("TMP_X", 0);
        int sp_tmp_y = sp.getInt("TMP_Y", 0);
        // TMP_Z defaults to 0 here, but Z defaults to the default zoom.
        float sp_tmp_z = sp.getFloat("TMP_Z", (float) 0);
        boolean sp_plot = sp.getBoolean("PLOT", false);
        String sp_lc = sp.getString("lang", getResources().getString(R.string.def_lang_cd));
        log = String.format("%s load preferences FC=%d FV=%d TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f LC=%s PLOT=%s", methodName, sp_fc, sp_fv, sp_tmp_fc, sp_tmp_x, sp_tmp_y, sp_tmp_z, sp_lc, sp_plot ? "Y" : "N");

        FragmentManager mfm = getSupportFragmentManager();
        mfm.beginTransaction();

        if (sp_files.length() > 0) {
            // When a map drop pin is tapped on the surface already shown, nothing changes and
            // nothing is redrawn.
            if (sp_fc == sp_tmp_fc && dataset.equals("stationListByMapLocation")) {
                log = String.format("%s FC == TMP_FC", methodName);
                if(dataset.equals("stationListByMapLocation")) {
                    // 地図のドロップピンタップの場合、再描画不要
                    return;
                }
            }
            // Matches one entry of the FILES list for the requested surface:
            // "<TMP_FC><lang>_<version>[.<ext>]|g4|g5|g6|g7|g8#". Group 1 is the version, group 3
            // the extension (null when the entry has none), and groups 4 to 8 are the fields
            // copied into DOWNLOADS. For example, with TMP_FC=12 and lang "ja", the entry
            // "12ja_3.<ext>|a|b|4|5|6#" gives version "3".
            String pt_str = sp_tmp_fc + sp_lc + "_([0-9]+)(\\.(" + getResources().getString(R.string.surface_ext) + "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)#";
            Pattern pt = Pattern.compile(pt_str);
            log = String.format("%s pt_str=%s", methodName, pt_str);
            Matcher mt = pt.matcher(sp_files);
            if (mt.find()) {
                int surface_cd = sp_tmp_fc;
                String surface_version = mt.group(1);
                String file_name = surface_cd + sp_lc + "_" + surface_version;
                String file_ext = mt.group(3);
                log = String.format("%s surface_cd=%s surface_version=%s file_name=%s file_ext=%s", methodName, surface_cd, surface_version, file_name, file_ext);

                // アプリ領域のファイル一覧を取得
                String[] data_files = MainActivity.this.fileList();
                // File names are joined with a trailing '#', so pt2 must see the name and
                // extension followed by '#'. For example, ["a", "12ja_3.x"] becomes "a#12ja_3.x#".
                String data_files_str = "";
                for (int i = 0; i < data_files.length; i++) {
                    data_files_str = data_files_str + data_files[i] + "#";
                }
                log = String.format("%s data_files_str=%s", methodName, data_files_str);
                String pt_str2 = file_name + "\\.(" + getResources().getString(R.string.surface_ext) + ")#";
                Pattern pt2 = Pattern.compile(pt_str2);
                log = String.format("%s pt2_str=%s", methodName, pt_str2);
                Matcher mt2 = pt2.matcher(data_files_str);
                if (mt2.find()) {
                    // For a drop pin tap, only the stored position changes: FC and X/Y/Z take the
                    // TMP_* values, and FV, FE, FX and FY are reset. The surface screen itself is
                    // not opened here.
                    if(dataset.equals("stationListByMapLocation")) {
                        // 地図のドロップピンタップの場合、画像のみ更新
                        // 共通設定値の更新
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("FC", sp_tmp_fc);
                        editor.putInt("FV", (Integer) 0);
                        editor.putString("FE", "");
                        editor.putInt("FX", (Integer) 0);
                        editor.putInt("FY", (Integer) 0);
                        editor.putInt("X", sp_tmp_x);
                        editor.putInt("Y", sp_tmp_y);
                        editor.putFloat("Z", sp_tmp_z);
                        editor.commit();
                        log = String.format("%s save preferences FC=%d FV=%d FE=%s FX=%d FY=%d X=%d Y=%d Z=%.2f", methodName, sp_tmp_fc, 0, "", 0, 0, sp_tmp_x, sp_tmp_y, sp_tmp_z);
                    }
                    else {
                        if (sp_fc == sp_tmp_fc) {
                            // 最初の駅サーフェスの場合、位置・ズーム値変更のみ
                            log = String.format("%s FC == TMP_FC", methodName);
                            // An FV of 0 matches any version. group(1) holds digits only, but a
                            // value above Integer.MAX_VALUE makes parseInt throw
                            // NumberFormatException.
                            if (sp_fv == 0 || sp_fv == Integer.parseInt(surface_version)) {
                                // 位置・ズーム値更新のみ
                                log = String.format("%s surface_version is the same", methodName);
                                SurfaceFragment fr_surface = (SurfaceFragment) mfm.findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
                                if (fr_surface != null) {
                                    log = String.format("%s fr_surface != null", methodName);
                                    // Only a visible surface is moved in place. If the view is
                                    // missing or hidden, the code falls through and reopens the
                                    // surface with the TMP_* values.
                                    if (SurfaceFragment.vSurface != null && SurfaceFragment.vSurface.getVisibility() == View.VISIBLE) {
                                        log = String.format("%s vSurface is visible", methodName);
                                        fr_surface.moveSurfaceView(sp_tmp_x, sp_tmp_y, sp_tmp_z, sp_plot);
                                        return;
                                    }
                                }
                            }
                            else {
                                log = String.format("%s surface_version is different", methodName);
                                // A different version is not moved in place. After the toast, the
                                // code falls through so the surface is reopened with the new file.
                                showToast(getResources().getString(R.string.mes_surface_refreshed));
                            }
                        }
                        // 以上のケースに該当しない場合、サーフェス画面を開く
                        String openMethodName = "openSurfaceFragment";
                        log = String.format("%s dataset=%s", openMethodName, dataset);
                        SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(this);
                        int open_fc = sp2.getInt("TMP_FC", 0);
                        int open_x = sp2.getInt("TMP_X", 0);
                        int open_y = sp2.getInt("TMP_Y", 0);
                        float open_z = sp2.getFloat("TMP_Z", CommonSurface.getDefaultZoom(MainActivity.this));
                        boolean open_plot = sp2.getBoolean("PLOT", false);
                        log = String.format("%s load preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f PLOT=%s", openMethodName, open_fc, open_x, open_y, open_z, open_plot ? "Y" : "N");
                        // A surface opened from the surface list result never plots, whatever PLOT
                        // holds.
                        switch (dataset) {
                            case "dispSurfaceListResult":
                                open_plot = false;
                                break;
                            default:
                                break;
                        }
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        //--- インストール画面表示中の場合、ツールバーとドロワーを戻す
                        Fragment fr_install = fm.findFragmentByTag(getResources().getString(R.string.fr_install_tag));
                        // If the install screen is showing, this undoes the hidden toolbar and the
                        // locked drawer that showInstall set up.
                        if (fr_install != null) {
                            transaction.a(fr_install);
                            fm.b(null);
                            toolbar.setVisibility(View.VISIBLE);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            transaction.b();
                        }
                        SurfaceFragment fr_surface = (SurfaceFragment) fm.findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
                        fm.beginTransaction();
                        // An existing surface fragment refreshes itself, and the arguments below
                        // are used only when a new one is created.
                        if (fr_surface != null) {
                            //--- 既存のサーフェス画面を更新
                            fr_surface.refreshSurface();
                        } else {
                            //--- サーフェス画面を新規作成
                            Bundle args = new Bundle();
                            args.putInt("FC", open_fc);
                            args.putInt("X", open_x);
                            args.putInt("Y", open_y);
                            args.putFloat("Z", open_z);
                            args.putBoolean("PLOT", open_plot);
                            FragmentTransaction transaction2 = fm.beginTransaction();
                            SurfaceFragment newFragment = new SurfaceFragment();
                            newFragment.setArguments(args);
                            fm.b(null);
                            transaction2.b(R.id.layout_container, newFragment, getResources().getString(R.string.fr_surface_tag));
                            transaction2.b();
                        }
                    }
                    showInstallList();
                } else {
                    // An entry without an extension cannot be fetched, so it only shows an error
                    // and starts no download.
                    if (file_ext == null) {
                        showToast(getResources().getString(R.string.mes_surface_err));
                    }
                    else {
                        // 該当ファイルがローカルに存在しない場合
                        // 共通設定値の更新
                        SharedPreferences.Editor editor = sp.edit();
                        // This rolls TMP_* back to the surface now shown (FC, X, Y, Z). If the
                        // download never completes, the pending target then matches the current
                        // surface.
                        editor.putInt("TMP_FC", sp_fc);
                        editor.putInt("TMP_X", sp_x);
                        editor.putInt("TMP_Y", sp_y);
                        editor.putFloat("TMP_Z", sp_z);
                        editor.commit();
                        log = String.format("%s save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f", methodName, sp_fc, sp_x, sp_y, sp_z);

                        // 対象ファイルが未ダウンロード状態の場合、ダウンロード処理開始
                        if (fileDownload == null) {
                            String downloads = file_name + "." + file_ext + "|" + mt.group(4) + "|" + mt.group(5) + "|" + mt.group(6) + "|" + mt.group(7) + "|" + mt.group(8) + "|"
                                    + Integer.toString(sp_tmp_x) + "|" + Integer.toString(sp_tmp_y) + "|" + Float.toString(sp_tmp_z) + "#";
                            // 共通設定値の更新
                            SharedPreferences.Editor editor2 = sp.edit();
                            editor2.putString("DOWNLOADS", downloads);
                            editor2.commit();
                            log = String.format("%s save preferences DOWNLOADS=%s", methodName, downloads);
                            startFileDownload(dataset);
                        }
                    }
                }
            } else {
                // When no entry exists for TMP_FC, a drop pin tap is ignored. If a surface is
                // already shown (FC > 0), only a toast appears; otherwise the pending target is
                // cleared and the install list opens.
                if(dataset.equals("stationListByMapLocation")) {
                    // 地図のドロップピンタップの場合、何もしない
                    return;
                }else if (sp_fc > 0) {
                    showToast(getResources().getString(R.string.mes_no_surface));
                } else {
                    // 共通設定値の更新
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("TMP_FC", 0);
                    editor.putInt("TMP_X", 0);
                    editor.putInt("TMP_Y", 0);
                    editor.commit();
                    showInstallList(getResources().getString(R.string.mes_no_surface));
                }
            }
        }else {
            log = String.format("%s surface list = null", methodName);
            // An empty FILES list means the surface list never loaded, so the install screen opens
            // in retry mode, which also resets the stored position.
            showInstall(getResources().getString(R.string.mes_surface_list_failure), "retry");
        }
    }

    /**
     * showInstall（InstallFragment表示）
     *
     * @param mes  メッセージ
     * @param mode モード
     */
    @Override
    public final void showInstall(String mes, String mode) {
        String methodName = "dispInstall";
        String log = String.format("%s mes=%s mode=%s", methodName, mes, mode);

        // Any mode that contains "retry" clears the current surface and position, and Z goes back
        // to the default zoom.
        if (mode.indexOf("retry") >= 0) {
            // 共通設定値の更新
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("FC", 0);
            editor.putInt("FV", 0);
            editor.putString("FE", "");
            editor.putInt("FX", 0);
            editor.putInt("FY", 0);
            editor.putInt("X", 0);
            editor.putInt("Y", 0);
            editor.putFloat("Z", CommonSurface.getDefaultZoom(MainActivity.this));
            editor.commit();
            log = String.format("%s save preferences FC=%d FV=%d FE=%s FX=%d FY=%d X=%d Y=%d Z=%.2f", methodName, 0, 0, "", 0, 0, 0, 0, CommonSurface.getDefaultZoom(MainActivity.this));
        }

        // ★ 現在表示中のFragmentを非表示にする
        // マネージャー、トランザクション、ビュー生成＆レイアウトに追加
        FragmentManager mfm = getSupportFragmentManager();
        FragmentTransaction transaction = mfm.beginTransaction();
        //--- フォト一覧画面を非表示
        Fragment fr_photo_grid = (Fragment) mfm.findFragmentByTag(getResources().getString(R.string.fr_photo_grid_tag));
        if (fr_photo_grid != null) {
            transaction.a(fr_photo_grid);
        }
        //--- フォト詳細画面を非表示
        Fragment fr_photo_pager = (Fragment) mfm.findFragmentByTag(getResources().getString(R.string.fr_photo_pager_tag));
        if (fr_photo_pager != null) {
            transaction.a(fr_photo_pager);
        }
        //--- 地図画面を非表示
        Fragment fr_map = (Fragment) mfm.findFragmentByTag(getResources().getString(R.string.fr_map_tag));
        if (fr_map != null) {
            transaction.a(fr_map);
        }
        //--- 天気画面を非表示
        Fragment fr_weather = (Fragment) mfm.findFragmentByTag(getResources().getString(R.string.fr_weather_tag));
        if (fr_weather != null) {
            transaction.a(fr_weather);
        }
        //--- アプリ情報画面を非表示
        Fragment fr_about = (Fragment) mfm.findFragmentByTag(getResources().getString(R.string.fr_about_tag));
        if (fr_about != null) {
            transaction.a(fr_about);
        }
        //--- 停車駅一覧画面を非表示
        Fragment fr_stop = (Fragment) mfm.findFragmentByTag(getResources().getString(R.string.fr_stop_tag));
        if (fr_stop != null) {
            transaction.a(fr_stop);
        }
        //--- トランザクション実行
        transaction.b();

        //--- サーフェス画面表示中の場合、スタックをクリアして、フラグメントを除去
        Fragment fr_surface = (Fragment) mfm.findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
        // The surface fragment is handled in its own transaction, after the other screens.
        if (fr_surface != null) {
            transaction = mfm.beginTransaction();
            transaction.a(fr_surface);
            //--- スタックをクリア
            mfm.b(null);
            transaction.b();
        }

        // インストール画面を開く
        String openMethodName = "openInstallFragment";
        log = String.format("%s mes=%s mode=%s", openMethodName, mes, mode);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction2 = fm.beginTransaction();
        InstallFragment fr_install = (InstallFragment) fm.findFragmentByTag(getResources().getString(R.string.fr_install_tag));
        // The message is updated in place only when the install view exists. If the fragment is
        // present but has no rootView, a new one replaces it.
        if (fr_install != null && fr_install.rootView != null) {
            //--- 表示中のインストール画面を更新
            fr_install.updateMessage(mes, mode);
        } else {
            //--- ツールバーを隠し、ドロワーをロックして新規表示
            toolbar.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            Bundle args = new Bundle();
            args.putString("mes", mes);
            args.putString("mode", mode);
            InstallFragment newFragment = new InstallFragment();
            newFragment.setArguments(args);
            fm.b(null);
            transaction2.b(R.id.layout_container, newFragment, getResources().getString(R.string.fr_install_tag));
            transaction2.b();
        }
    }

    /**
     * openMapFragment（MapFragment表示）
     *
     * @param station_list
     * @param dataset
     */
    @Override
    public final void openMapFragment(ArrayList<HashMap<String, String>> station_list, String dataset) {
        // station_list must hold at least one element, and only the first is read. It must have
        // lon, lat, zm and data_type: a missing key throws NullPointerException, and a value that
        // is not a number throws NumberFormatException.
        Double lon = Double.parseDouble(station_list.get(0).get("lon").toString());
        Double lat = Double.parseDouble(station_list.get(0).get("lat").toString());
        float zm = Float.parseFloat(station_list.get(0).get("zm").toString());
        String data_type = station_list.get(0).get("data_type").toString();

        // Fragment起動準備
        Bundle args = new Bundle();
        args.putString("dataset", dataset);
        args.putDouble("lon", lon);
        args.putDouble("lat", lat);
        args.putFloat("zm", zm);

        //--- 地図画面を開く
        switch (dataset) {
            case "dispMapByStationInfo":
            case "dispMapByStationInfoSpotList":
                args.putString("data_type", data_type);
                // A data_type of "st" needs station_cd, and any other data_type needs spot_cd and
                // spot_name. These are read only for the two station info datasets.
                if (data_type.equals("st")) {
                    args.putString("station_cd", station_list.get(0).get("station_cd").toString());
                } else {
                    args.putString("spot_cd", station_list.get(0).get("spot_cd").toString());
                    args.putString("spot_name", station_list.get(0).get("spot_name").toString());
                }
                break;
        }

        // マネージャー、トランザクション、ビュー生成＆レイアウトに追加
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        //--- スタックをクリア
        clearBackStackFragments();
        Fragment newFragment = new MapFragment();
        newFragment.setArguments(args);
        final String tag = getResources().getString(R.string.fr_map_tag);
        //--- トランザクションをスタックに保存して、ホーム画面で「戻る」を押下した際に戻るようにする
        transaction.addToBackStack(tag);
        //--- アニメーション付きで画面を戻すための設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The new screen enters from the right edge and leaves toward the left, and going back
            // reverses this.
            Slide slideGo = new Slide();
            slideGo.setSlideEdge(Gravity.LEFT);
            Slide slideBack = new Slide();
            slideBack.setSlideEdge(Gravity.RIGHT);
            //--- Fragmentのトランジション設定(進む)
            newFragment.setEnterTransition(slideBack);
            //--- Fragmentのトランジション設定(進む)
            newFragment.setExitTransition(slideGo);
            //--- Fragmentのトランジション設定(履歴を戻る)
            newFragment.setReturnTransition(slideBack);
            //--- Fragmentのトランジション設定(履歴を戻る)
            newFragment.setReenterTransition(slideGo);
        }
        transaction.b(R.id.layout_container, newFragment, tag);
        transaction.b();
    }
}
