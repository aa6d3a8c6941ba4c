package jp.jalvedor.android.surface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import java.io.File;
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
 * Fragments and views reach the activity through these listener interfaces, so removing one breaks
 * every caller that casts to it.
 */
public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener, LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener
        , AboutFragment.LoadAppInfoListener
        , AppListFragment.LoadAppListListener
        , AsyncFileDownloadCallbacks
        , CommonDialogFragment.CommonDialogInterface.onItemClickListener
        , LoadingDialogFragment.CancelListener
        , ProgressDialogFragment.CancelListener
        , InstallFragment.CheckDownloadStatusListener
        , InstallFragment.CurrentLocationListener
        , InstallFragment.JudgeSurfaceDrawableListener
        , InstallFragment.LoadStationListListener
        , InstallFragment.UpdateSurfaceInfosListener
        , MapFragment.JudgeSurfaceDrawableListener
        , MapFragment.LoadSpotListListener
        , MapFragment.LoadStationListListener
        , MapFragment.SetToolBarTitleListener
        , MapFragment.ToastListener
        , MapFragment.dispStationHandleListener
        , PhotoGridFragment.LoadPhotoInfoByLocationListener
        , PhotoGridFragment.OpenPhotoPagerFragmentListener
        , PhotoPagerFragment.LoadPhotoInfoByLocationListener
        , PhotoPagerFragment.SetToolBarTitleListener
        , QueryFragment.LoadStationInfoListener
        , QueryFragment.LoadStationListListener
        , QueryFragment.ToastListener
        , StationContentFragment.CloseBottomSheetTwitterListener
        , StationContentFragment.OpenBottomSheetTwitterListener
        , StationContentFragment.SetToolBarTitleListener
        , StationHandleFragment.ClearBackStackFragmentsListener
        , StationHandleFragment.DispStationContentListener
        , StationHandleFragment.LoadStationInfoListener
        , StationHandleFragment.ToastListener
        , StationInfoFragment.ClearBackStackFragmentsListener
        , StationInfoFragment.DispStopFragmentListener
        , StationInfoFragment.LoadLineInfoListener
        , StationInfoFragment.LoadPhotoInfoListener
        , StationInfoFragment.LoadSpotInfoListener
        , StationInfoFragment.LoadSpotListListener
        , StationInfoFragment.LoadStationInfoListener
        , StationInfoFragment.LoadStationListListener
        , StationInfoFragment.LoadWeatherInfoListener
        , StationInfoFragment.OpenMapFragmentListener
        , StationInfoFragment.ToastListener
        , StopFragment.LoadStationInfoListener
        , StopFragment.LoadStopInfoListener
        , StopFragment.OpenStopFragmentListener
        , StopFragment.SetToolBarTitleListener
        , StopFragment.ToastListener
        , ImageSurfaceView.LoadNextSurfaceInfoListener
        , ImageSurfaceView.LoadStationInfoByPositionListener
        , ImageSurfaceView.PlotSurfaceListener
        , ImageSurfaceView.ToastListener
        , SurfaceFragment.CurrentLocationListener
        , SurfaceFragment.DispInstallListener
        , SurfaceFragment.LoadMapInfoListener
        , SurfaceFragment.SetToolBarTitleListener
        , SurfaceFragment.ToastListener
        , TwitterFragment.GetTwitterLoginListener
        , TwitterFragment.LoadStaionNameByStationLister
        , TwitterFragment.ToggleDisplayLoadingDialogLister
        , WeatherFragment.LoadWeatherInfoByLocationListener
{

    // Created while the activity is constructed, so the handler is bound to the main thread's
    // looper.
    final Handler mainHandler = new Handler();

    private AsyncFileDownload fileDownload = null;

    private MenuItem mapMenuItem;

    public SearchView searchView;

    ArrayAdapter<String> adapter = null;

    public Timer timer = null;

    /**
     * 新しいサーフェスをダウンロード開始
     * @param dataset 操作モード
     * @return boolean 処理結果(true=ダウンロード中 false=手続失敗)
     */
    private boolean downloadSurfaceFile(String dataset) {
        String.format("downloadSurfaceFile dataset=%s", dataset);
        boolean bResult = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // read preference
        int fc = preferences.getInt("FC", 0);
        String downloads = preferences.getString("DOWNLOADS", "");
        String.format("downloadSurfaceFile FC=%d DOWNLOADS=%s", fc, downloads);

        // clear task
        if(this.fileDownload != null) {
            // Any earlier download is cancelled and closed before anything else. This happens even
            // when DOWNLOADS is empty and no new task starts, so at most one AsyncFileDownload is
            // held at a time.
            this.fileDownload.cancel(true);
            this.fileDownload.close();
            this.fileDownload = null;
        }

        // langCd get from resources
        Resources res = this.getResources();
        String langCd = res.getString(R.string.surface_ext);

        // An empty DOWNLOADS returns false without starting anything.
        if (0 < downloads.length()) {
            // パターンオブジェクト
            String pt_str = "([0-9]+)([-A-Za-z]+)_([0-9]+)\\.(" + langCd + ")\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)";
            Pattern pt = Pattern.compile(pt_str);
            String.format("downloadSurfaceFile pt_str=%s", pt_str);

            Matcher m = pt.matcher(downloads);
            // アナライズ
            if(m.find()) {
                // 名前セットの入手
                // サーフェス識別子
                String surface_type = m.group(1);
                // 言語識別子
                String lang_cd = m.group(2);
                // バージョン番号
                String version = m.group(3);

                // For the example above this is "5en_2". The request then becomes
                // "load_surface_file.php?fn=5en_2&ex=<ext>".
                String surface_name = surface_type + lang_cd + "_" + version;
                // 拡張子
                String file_ext = m.group(4);
                // サーフェス名
                String file_name = m.group(5);
                // サーフェスタイトル
                String surface_title = CommonSurface.getSurfaceTitle(Integer.parseInt(surface_type));

                String url = res.getString(R.string.web_api_url)
                        + "load_surface_file.php"
                        + "?"
                        + "fn=" + surface_name
                        + "&"
                        + "ex=" + file_ext
                ;
                String.format("downloadSurfaceFile surface_name=%s file_name=%s url=%s dataset=%s", file_name, surface_name, url, dataset);

                // 進捗ダイアログ表示判定(true:表示 false:非表示)
                boolean dispProgress;

                // ダウンロード種別毎のプロセス
                switch(dataset) {
                    case "updateSurfaceAll":    // サーフェス一括更新
                        dispProgress = false;
                        // トースト表示
                        this.showToast(res.getString(R.string.mes_loading));
                        break;
                    case "updateSurfaceInfos":  // サーフェス更新
                        // 進捗ダイアログ非表示
                        dispProgress = false;
                        break;
                    case "stationListByMapLocation":
                        // 進捗ダイアログ非表示
                        dispProgress = false;
                        break;
                    // Both branches show the progress dialog. They differ only in whether a toast
                    // or the install screen is shown, chosen by whether a surface is already
                    // selected (FC > 0).
                    default:    // それ以外
                        // サーフェス表示の場合
                        if(fc > 0) {
                            // トースト表示
                            this.showToast(res.getString(R.string.mes_loading));
                            // 進捗ダイアログ表示
                            dispProgress = true;
                        } else {
                            // インストール進捗表示
                            this.showInstall(res.getString(R.string.mes_loading), "");
                            // 進捗ダイアログ表示
                            dispProgress = true;
                        }
                        break;
                }

                Bundle args = new Bundle();
                args.putString("dataset", dataset);
                args.putString("title", surface_title);
                args.putBoolean("dispProgress", dispProgress);

                // 保存ファイル名(末尾に"x"を付加)
                File dir = this.getFilesDir();
                // The file is saved with a trailing "x", for example "5en_2.<ext>x". That name
                // fails the extension check in cleanUpDataFiles, so such a file is deleted there.
                File file = new File(dir, surface_name + "." + file_ext + "x");
                // 非同期ダウンロードファイル(登録/サーフェス)
                this.fileDownload = new AsyncFileDownload(MainActivity.this, url, file, args, MainActivity.this);

                // タスク発行の為にパラメータを渡す
                this.fileDownload.execute();
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * メニューアイテムの表示・非表示の判定
     * 地図・駅コンテンツが表示されておらず、地図機能が有効な場合に表示
     */
    private void updateMenuVisibility() {
        Resources res = this.getResources();
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // 使用しているクライアントフレーム
        Fragment fr_map = fragmentManager.findFragmentByTag(res.getString(R.string.fr_map_tag));
        Fragment fr_station_content = fragmentManager.findFragmentByTag(res.getString(R.string.fr_station_content_tag));
        // mapMenuItem is null until the menu has been set up. Until then this does nothing.
        if (this.mapMenuItem != null) {
            // 地図(非)表示時のみ設定すること
            if (fr_map != null || fr_station_content != null) {
                this.mapMenuItem.setVisible(false);
            } else {
                // 地図モード有無で表示判定
                if (res.getBoolean(R.bool.func_map)) {
                    this.mapMenuItem.setVisible(true);
                } else {
                    this.mapMenuItem.setVisible(false);
                }
            }
        }

    }

    /**
     * エリアフローティングトグル
     */
    private void toggleLayoutFloat() {
        int iFloat = this.getLayoutFloatStatus();
        String.format("toggleLayoutFloat config.orientation=%d", this.getResources().getConfiguration().orientation);

        // layout_float must exist in the current layout, or the calls below throw
        // NullPointerException.
        LinearLayout layout_float = (LinearLayout) this.findViewById(R.id.layout_float);
        View layout_container = this.findViewById(R.id.layout_container);

        int h_bottom_margin = 0;
        // フローティングレイアウトの設定
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        SurfaceFragment fr_surface = ((SurfaceFragment) fragmentManager.findFragmentByTag(this.getResources().getString(R.string.fr_surface_tag)));
        MapFragment fr_map = ((MapFragment) fragmentManager.findFragmentByTag(this.getResources().getString(R.string.fr_map_tag)));
        if (iFloat > 0) {
            // フレームの表示
            layout_float.setVisibility(LinearLayout.VISIBLE);

            // フレームの呼び出した位置に応じて判定
            if (iFloat == 1) {
                // The map fragment takes priority over the surface fragment. Its ad height becomes
                // the bottom margin and its title is shown.
                if (fr_map != null) {
                    h_bottom_margin = fr_map.adHeight;
                    setToolBarTitle(
                            this.getResources().getString(R.string.app_name_short)
                            + " [" + this.getResources().getString(R.string.ac_name_map) + "]",
                            this.getResources().getString(R.string.fr_map_tag)
                    );
                } else if (fr_surface != null) {
                    h_bottom_margin = fr_surface.adBannerHeight;
                    // プリファレンスロード
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    int fc = preferences.getInt("FC", 0);
                    String.format("onBackStackChanged load preference fc=%d", fc);
                    setToolBarTitle(
                            CommonSurface.getSurfaceTitle(fc),
                            this.getResources().getString(R.string.fr_surface_tag)
                    );
                }
            }
            String.format("toggleLayoutFloat marginBottom=%d", h_bottom_margin);

            // 下マージンを設定
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layout_float.getLayoutParams();
            mlp.bottomMargin = h_bottom_margin;
            layout_float.setLayoutParams(mlp);
        } else {
            // フレームの非表示
            layout_float.setVisibility(LinearLayout.INVISIBLE);
        }

        // メインレイアウトの設定
        // MainLayout を押し出す
        if (layout_container != null) {
            if (iFloat == 2) {
                // Shifting by the container's own height moves it fully down out of its place.
                // Before the first layout, getHeight() is 0 and nothing moves.
                layout_container.setTranslationY(layout_container.getHeight());
            } else {
                layout_container.setTranslationY(0.0f);
            }
        }
    }

    /**
     * エリアフローティングステータス判定
     * @return int 0=>非表示 1=>駅ハンドル表示 2=>リスト表示
     */
    private int getLayoutFloatStatus() {
        int iFloat = 0;
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        int iBackStackCount = fragmentManager.getBackStackEntryCount();
        String.format("getLayoutFloatStatus iBackStackCount=%d", iBackStackCount);

        // 使用しているクライアントフレーム
        Fragment fr_station_handle = fragmentManager.findFragmentByTag(getResources().getString(R.string.fr_station_handle_tag));
        Fragment fr_station_content = fragmentManager.findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));
        Fragment fr_query = fragmentManager.findFragmentByTag(getResources().getString(R.string.fr_query_tag));
        Fragment fr_map = fragmentManager.findFragmentByTag(getResources().getString(R.string.fr_map_tag));
        Fragment fr_stop = fragmentManager.findFragmentByTag(getResources().getString(R.string.fr_stop_tag));
        Fragment fr_photo_pager = fragmentManager.findFragmentByTag(getResources().getString(R.string.fr_photo_pager_tag));

        // The checks run in order and later ones override earlier ones. A station handle replaces
        // the content result, and a query fragment forces 2 over everything.
        if (fr_station_content != null) {
            String.format("getLayoutFloatStatus fr_station_content is existing");
            if (fr_map != null) {
                String.format("getLayoutFloatStatus fr_map is existing");
                // Along with the map, the list area shows only when no stop fragment is present.
                if (fr_stop == null) {
                    String.format("getLayoutFloatStatus layout_float set visible");
                    iFloat = 2;
                } else {
                    String.format("getLayoutFloatStatus but iBackStackCount=%d", iBackStackCount);
                }
            } else {
                // Without a map, a stop or photo pager fragment suppresses the list area.
                if (fr_stop != null || fr_photo_pager != null) {
                    String.format("getLayoutFloatStatus but iBackStackCount=%d", iBackStackCount);
                } else {
                    String.format("getLayoutFloatStatus layout_float set visible");
                    iFloat = 2;
                }
            }
        }

        if (fr_station_handle != null) {
            String.format("getLayoutFloatStatus fr_station_handle is existing");
            if (fr_map != null) {
                String.format("getLayoutFloatStatus fr_map is existing");
                // The handle area needs exactly 2 back stack entries when a map is present and
                // exactly 1 without one. Any other count leaves the status unchanged.
                if (iBackStackCount == 2) {
                    String.format("getLayoutFloatStatus layout_float set visible");
                    iFloat = 1;
                } else {
                    String.format("getLayoutFloatStatus but iBackStackCount=%d", iBackStackCount);
                }
            } else {
                if (iBackStackCount == 1) {
                    String.format("getLayoutFloatStatus layout_float set visible");
                    iFloat = 1;
                } else {
                    String.format("getLayoutFloatStatus but iBackStackCount=%d", iBackStackCount);
                }
            }
        }

        // クエリフレームは地図にかかわらず常にリスト形式のエリア表示（在籍の場合、強制的にリスト形式）
        if (fr_query != null) {
            iFloat = 2;
            String.format("getLayoutFloatStatus fr_query is already existing");
        }
        String.format("getLayoutFloatStatus iFloat=%d", iFloat);
        return iFloat;
    }

    /**
     * プログレスダイアログを非表示
     */
    private void dismissProgressDialog() {
        // 現在のフラグメントを取得。
        FragmentManager manager = this.getSupportFragmentManager();
        // The fragment under the "progress" tag must be a LoadingDialogFragment, or the cast
        // fails. If no such fragment exists, nothing happens.
        LoadingDialogFragment fr_progress = (LoadingDialogFragment) manager.findFragmentByTag("progress");

        if(fr_progress != null) {
            fr_progress.onDismiss(fr_progress.getDialog());
        }
    }

    /**
     * 不要なデータファイル、エリアデータファイルをクリーンナップする
     */
    private void cleanUpDataFiles () {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String files_str = preferences.getString("FILES", "");

        String.format("cleanUpDataFiles load preferences FILES=%s", files_str);

        // ファイル削除ブロック
        String[] files = fileList();

        // ---不要なサーフェスファイルリストから削除
        String pt2_str = "([0-9]+)([-A-Za-z]+)_([0-9]+)";
        Pattern pt2 = Pattern.compile(pt2_str);
        String.format("cleanUpDataFiles pt_str=%s", pt2_str);
        // A matching file is deleted if its extension is wrong, if it has no entry in FILES, or if
        // its size differs from the listed size.
        for(int i = 0; i < files.length; i++) {
            Matcher m2 = pt2.matcher(files[i]);
            if(m2.find()) {
                // (\d+)([A-Za-z]+)_(\d+)
                String file_id = m2.group(1);
                String file_name = m2.group(2);
                String file_type = m2.group(3);

                String file_str = files[i];

                // ---拡張子判定
                String langCd = this.getResources().getString(R.string.surface_ext);
                // The extension must end the file name, so files ending in "x" or any other suffix
                // go straight to deletion.
                String pt3_str = "\\.(" + langCd + ")$";
                Pattern pt3 = Pattern.compile(pt3_str);
                String.format("cleanUpDataFiles pt2_str=%s", pt3_str);
                Matcher m3 = pt3.matcher(file_str);
                if (m3.find()) {
                    // サーフェス拡張子名
                    String extension = m3.group(1);

                    // ファイル一覧の該当エントリ（6番目のグループがファイルサイズ）
                    String pt2_fstr = "%s%s_%s(\\.%s)?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#";

                    // パターンの滑り込み
                    String pt2_fstr_out = String.format(pt2_fstr, file_id, file_name, file_type, extension);
                    Pattern pt2_fstr_pt = Pattern.compile(pt2_fstr_out);
                    String.format("cleanUpDataFiles pt2_str=%s", pt2_fstr_out);
                    Matcher m2_fstr = pt2_fstr_pt.matcher(files_str);

                    if (m2_fstr.find()) {
                        // ファイルの実容量
                        long file_size = CommonSurface.getFileSize(file_str);
                        // リストにあったデータ容量
                        long file_size_inlist = Long.parseLong(m2_fstr.group(6));

                        // Only an exact byte match keeps the file. Anything else falls through to
                        // deleteFile below.
                        if (file_size_inlist == file_size) {
                            // 残すデータファイル
                            String.format("cleanUpDataFiles file[%d](%s; %d bytes) collect surface file", i, file_str, file_size);
                            continue;
                        } else {
                            // リストにあるが違うので削除
                            String.format("cleanUpDataFiles file[%d](%s; %d bytes) should have size %d bytes", i, file_str, file_size, file_size_inlist);
                        }
                    }
                } else {
                    // 変な拡張子のもの
                    String.format("cleanUpDataFiles file[%d](%s) has illegal extension", i, file_str);
                }
                // A failed delete is only logged and the loop goes on.
                boolean bResult = deleteFile(file_str);
                if (bResult) {
                    String.format("cleanUpDataFiles file[%d](%s) delete from datas area", i, file_str);
                } else {
                    String.format("cleanUpDataFiles file[%d](%s) can not delete from datas area", i, file_str);
                }
            }
        }
    }

    /**
     * 直前に表示していたサーフェスを表示する
     */
    private void resumeSurface() {
        // If a surface fragment already exists, nothing is restored, so no second surface is
        // added.
        if ((SurfaceFragment) this.getSupportFragmentManager().findFragmentByTag(this.getResources().getString(R.string.fr_surface_tag)) != null) {
            String.format("resumeSurface fr_surface is already existing");
        } else {
            // プリファレンスロード (fc, xpos, ypos, surface file history)
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            int fc = preferences.getInt("FC", 0);
            int x = preferences.getInt("X", 0);
            int y = preferences.getInt("Y", 0);
            // Without a saved zoom, the default comes from CommonSurface.getSurfaceZoom.
            float surface_zoom = preferences.getFloat("Z", CommonSurface.getSurfaceZoom(this));
            String files_str = preferences.getString("FILES", "");
            String langCd = preferences.getString(
                    "lang",
                    this.getResources().getString(R.string.def_lang_cd)
            );

            String.format("resumeSurface load preferences FC=%d X=%d Y=%d Z=%.2f LC=%s", fc, x, y, surface_zoom, langCd);
            // 履歴があったら復旧する
            if (0 < files_str.length()) {
                String lon = null;
                String lat = null;
                String startflg = "";
                // FC of 0 or less means no surface has been chosen. The install screen opens
                // instead. It starts in "location" mode only when both saved coordinates are
                // non-empty, and otherwise in "start" mode.
                if ( fc <= 0 ) {
                    lon = preferences.getString("INTENT_LONGITUDE", "");
                    lat = preferences.getString("INTENT_LATITUDE", "");
                    String.format("resumeSurface load preferences INTENT_LONGITUDE=%s INTENT_LATITUDE=%s", lon, lat);
                    if ( lon != null && 0 < lon.length() && lat != null && 0 < lat.length()) {
                        startflg = "location";
                    } else {
                        startflg = "start";
                    }
                    // インストール進捗表示
                    this.showInstall(this.getResources().getString(R.string.welcome), startflg);
                    return;
                }
                // fc and the language code are joined into a regex that is searched anywhere in
                // FILES. For example FC 5 and lang "en" look for "5en".
                String pt_str = fc + langCd;
                Pattern pt = Pattern.compile(pt_str);
                String.format("resumeSurface pt_str=%s", pt_str);
                Matcher m2 = pt.matcher(files_str);
                if (m2.find()) {
                    // プリファレンス保存
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("TMP_FC", fc);
                    editor.putInt("TMP_X", x);
                    editor.putInt("TMP_Y", y);
                    editor.putFloat("TMP_Z", surface_zoom);
                    // commit() writes synchronously, so the TMP_ values are stored before
                    // judgeSurfaceDrawable is called.
                    editor.commit();
                    String.format("resumeSurface save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f", fc, x, y, surface_zoom);

                    // サーフェスを表示する
                    this.judgeSurfaceDrawable("resumeSurface");
                } else {
                    String.format("resumeSurface no surface info in FILES");
                    String.format("resumeSurface files_str is null");

                    // インストール進捗表示
                    this.showInstall(this.getResources().getString(R.string.mes_surface_list_failure), "retry");
                }
            } else {
                // インストール進捗表示
                this.showInstall(this.getResources().getString(R.string.mes_surface_list_failure), "retry");
            }
        }
    }

}
