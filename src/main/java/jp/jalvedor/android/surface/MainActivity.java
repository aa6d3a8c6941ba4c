package jp.jalvedor.android.surface;
import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.AboutFragment;
import jp.jalvedor.android.common.AppListFragment;
import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.AsyncFileDownload;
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
import jp.jalvedor.android.photo.PhotoRetryClickListener;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.search.QueryFragment;
import jp.jalvedor.android.setting.SettingPrefActivity;
import jp.jalvedor.android.station.StationContentFragment;
import jp.jalvedor.android.station.StationHandleFragment;
import jp.jalvedor.android.station.StationInfoFragment;
import jp.jalvedor.android.stop.StopFragment;
import jp.jalvedor.android.twitter.RetryClickListener;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener
        , LoaderManager.LoaderCallbacks
        , SearchView.OnQueryTextListener
        , QueryFragment.ToastListener
        , QueryFragment.LoadStationInfoListener
        , QueryFragment.LoadStationListListener
        , SurfaceFragment.LoadMapInfoListener
        , SurfaceFragment.DispInstallListener
        , SurfaceFragment.CurrentLocationListener
        , SurfaceFragment.ToastListener
        , SurfaceFragment.SetToolBarTitleListener
        , StationHandleFragment.DispStationContentListener
        , StationHandleFragment.LoadStationInfoListener
        , StationHandleFragment.ClearBackStackFragmentsListener
        , StationHandleFragment.ToastListener
        , StationContentFragment.SetToolBarTitleListener
        , StationContentFragment.OpenBottomSheetTwitterListener
        , StationContentFragment.CloseBottomSheetTwitterListener
        , TwitterFragment.GetTwitterLoginListener
        , TwitterFragment.LoadStaionNameByStationLister
        , TwitterFragment.ToggleDisplayLoadingDialogLister
        , StationInfoFragment.LoadStationListListener
        , StationInfoFragment.LoadStationInfoListener
        , StationInfoFragment.LoadLineInfoListener
        , StationInfoFragment.LoadPhotoInfoListener
        , StationInfoFragment.LoadSpotListListener
        , StationInfoFragment.LoadSpotInfoListener
        , StationInfoFragment.LoadWeatherInfoListener
        , StationInfoFragment.ToastListener
        , StationInfoFragment.DispStopFragmentListener
        , StationInfoFragment.OpenMapFragmentListener
        , StationInfoFragment.ClearBackStackFragmentsListener
        , WeatherFragment.LoadWeatherInfoByLocationListener
        , PhotoGridFragment.LoadPhotoInfoByLocationListener
        , PhotoGridFragment.OpenPhotoPagerFragmentListener
        , PhotoPagerFragment.LoadPhotoInfoByLocationListener
        , PhotoPagerFragment.SetToolBarTitleListener
        , MapFragment.LoadStationListListener
        , MapFragment.LoadSpotListListener
        , MapFragment.dispStationHandleListener
        , MapFragment.ToastListener
        , MapFragment.SetToolBarTitleListener
        , MapFragment.JudgeSurfaceDrawableListener
        , ImageSurfaceView.ToastListener
        , ImageSurfaceView.LoadNextSurfaceInfoListener
        , ImageSurfaceView.LoadStationInfoByPositionListener
        , ImageSurfaceView.PlotSurfaceListener
        , StopFragment.LoadStationInfoListener
        , StopFragment.LoadStopInfoListener
        , StopFragment.OpenStopFragmentListener
        , StopFragment.SetToolBarTitleListener
        , StopFragment.ToastListener
        , AsyncFileDownloadCallbacks
        , InstallFragment.UpdateSurfaceInfosListener
        , InstallFragment.CheckDownloadStatusListener
        , InstallFragment.CurrentLocationListener
        , InstallFragment.LoadStationListListener
        , InstallFragment.JudgeSurfaceDrawableListener
        , CommonDialogFragment.CommonDialogInterface.onItemClickListener
        , AboutFragment.LoadAppInfoListener
        , AppListFragment.LoadAppListListener
        , ProgressDialogFragment.CancelListener
        , LoadingDialogFragment.CancelListener
{
    private DrawerLayout drawerLayout; // ドロワーレイアウト
    private ListView drawerList;									//	ドロワー リストビュー

    private Toolbar toolbar; // ツールバー
    private ActionBarDrawerToggle drawerToggle;						//	アクションバー ドロワートグル

    // Created in onCreate from the application context; getCurrentLocation uses it to ask for
    // location permission with request code 1001, whose answer arrives in
    // onRequestPermissionsResult.
    private CommonSurface commonSurface;
    // Views of the Twitter login bottom sheet, looked up in onCreate. The title and notice texts
    // are filled from format strings with the ext_app_twitter resource name, and the cancel button
    // and a successful login both close the sheet.
    private TextView bottomSheetTitle;
    private TextView bottomSheetNotice;
    private LinearLayout bottomSheetTwitter;
    private Button actionButton;
    private TwitterLoginButton loginButton;
    // Controls the login sheet. onCreate makes it hideable before the first
    // closeBottomSheetTwitter, because STATE_HIDDEN is only accepted by a hideable behavior;
    // setBottomSheetOpen expands it when a forced open finds no Twitter session.
    private BottomSheetBehavior bottomSheetBehavior;
    // One Toast shared by every showToast call: it is built on first use and later messages only
    // replace its text, so a burst of messages does not queue up one toast after another.
    private Toast toast;

    // Field initializers run when the system constructs the activity on the main thread, so this
    // handler is bound to that thread. Timer tasks post through it to reach the UI, as the
    // current-location lookup and the map menu action do.
    final Handler mainHandler = new Handler();

    // Anchored at the start: digits, then letters or hyphens, an underscore and digits.
    // updateSurfaceInfos copies only asset files whose names match; for example "12en_3.x" gives
    // groups 12, en and 3. The hyphen in the class admits language codes such as zh-Hans, which
    // initSetting handles.
    public final static Pattern stationCodePattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

    // Backing adapter for search suggestions, created empty in onCreateOptionsMenu. onResume
    // clears it and hides the station_list view only once it exists, so a resume before the menu
    // is built leaves the list alone.
    ArrayAdapter<String> adapter = null;
    // Replaced by a new instance on every setDrawerList call. Each item is a HashMap: group
    // headers carry type, label and class; body rows add code, icon, accessory, update and
    // sometimes info. drawerItemClickListener dispatches on code, and setDrawerAppList appends app
    // rows to the current instance.
    private CommonListAdapter drawerAdapter;						//	ドロワー リストアダプタ
    //--- 非同期処理関連
    private AsyncFileDownload fileDownload; // ファイルダウンロードタスク
    // Incremented before each request, so each initLoader call gets an id not used before in this
    // activity; LoaderManager.initLoader returns an existing loader for a reused id without
    // calling onCreateLoader. The same value becomes LoadJson.requestId and the id= parameter of
    // the request URL, and destroyLoader is called with it.
    private int loaderId = 0;
    private View currentView = null;
    // Both are set by getCurrentLocation. stopLocationUpdates removes the listener and sets it to
    // null, which is how getCurrentLocationFailure tells whether a listener is still registered.
    private LocationManager locationManager;
    public LocationListener locationListener;
    private CommonAd commonAd;

    // Null until onCreateOptionsMenu runs; updateMenuVisibility checks it, so calls from initViews
    // before the menu exists change nothing.
    private MenuItem mapMenuItem;
    private Menu menu;
    // Set in onCreateOptionsMenu. showStationInfo and onBackPressed dereference it, so they rely
    // on the options menu having been created first.
    public SearchView searchView;

    // Armed only for the installSurfaceInfos request in updateSurfaceInfos.
    // updateSurfaceInfosOnLoad drops an install reply while this is null and otherwise cancels and
    // clears it; the timer's own task shows the retry install screen but leaves the field set.
    Timer installTimer = null;

    // Timeout for station-info requests. Each new request replaces the reference; onDestroy,
    // getCurrentLocationFailure and the map menu action cancel it, and the task scheduled by the
    // map menu action sets it back to null when it runs.
    public Timer stationInfoTimer = null;
    // Timeout for station list requests. searchStations cancels the previous timer before
    // scheduling a new one, while loadStationList only replaces the reference.
    public Timer stationListTimer = null;
    /**
     * StationContent画面が閉じられた時にキャンセルするタイマー
     */
    public Timer stationNameTimer = null;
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
    public Timer weatherTimer = null;
    /**
     * Stop画面が閉じられた時にキャンセルするタイマー
     */
    public Timer stopInfoTimer = null;
    /**
     * StationContent画面が閉じられた時にキャンセルするタイマー
     */
    public Timer spotInfoTimer = null;
    public Timer appListTimer = null;
    public Timer appInfoTimer = null;
    // showStationInfo cancels a pending delay before scheduling another, so only the last chosen
    // station loads; onPause cancels it and sets it to null.
    Timer stationInfoDelayTimer = null;									//	駅情報表示の遅延タイマー
    // Non-null while a current-location request waits. getCurrentLocation returns early when it is
    // set, and loadStationInfoByCurrentLocation ignores fixes once it is null.
    // cancelLocationTimeout cancels, purges and clears it.
    public Timer locationTimeoutTimer = null;					//	現在位置タイムアウトタイマー
    // Timeout for the app version request; its task only shows the load-failure toast.
    public Timer appVersionTimer = null;

    // Field initializers run when the activity is constructed on the main thread, so these
    // handlers post to that thread. Each Timer runs its task on its own background thread, so the
    // tasks post through a handler before touching views or fragments.
    Handler installHandler = new Handler();
    Handler stationInfoHandler = new Handler();
    Handler stationListHandler = new Handler();
    Handler stationNameHandler = new Handler();
    Handler spotListHandler = new Handler();
    Handler lineInfoHandler = new Handler();
    /**
     * タイマースレッドからUIスレッドへ処理を戻すハンドラ
     */
    Handler photoTimeoutHandler = new Handler();
    Handler weatherHandler = new Handler();
    Handler spotHandler = new Handler();
    Handler stopInfoHandler = new Handler();
    Handler routeHandler = new Handler();
    Handler appInfoHandler = new Handler();
    Handler appVersionHandler = new Handler();

    // Posts the delayed query-station load from showStationInfo back to the main thread after its
    // one-second delay.
    Handler loaderHandler = new Handler();

    // Posts the current-location timeout, getCurrentLocationFailure, to the main thread.
    Handler toastHandler = new Handler();
    Handler dialogHandler = new Handler();

    // 変数宣言
    ConnectivityManager connectivityManager;


    // Copies the whole input stream into a private file of the app files directory, 4 KB at a
    // time. MODE_PRIVATE without MODE_APPEND truncates an existing file of that name, so a copy
    // replaces it. The input stream is closed on every exit, and I/O errors are printed and
    // rethrown so the caller decides what a failed copy means.
    private void copyFileUsingBufferedStream(InputStream in, String dst) throws IOException{
        String.format("copyFileUsingBufferedInputStreamByBuffer dst=%s", dst);

        FileOutputStream outFis = null;
        OutputStream out = null;
        try {
            // openFileOutput puts dst in the app's private files directory, the same place
            // fileList, openFileInput and deleteFile work on elsewhere in this class.
            outFis = openFileOutput(dst, Context.MODE_PRIVATE);
            out = new BufferedOutputStream(outFis);
            byte[] buff = new byte[4096];
            int len;
            // read returns -1 at end of stream; each pass writes only the len bytes actually read,
            // so the last, partly filled buffer adds no stray bytes.
            while ((len = in.read(buff)) != -1) {
                //ストリームから配列に読み込んでいる
                out.write(buff, 0, len);//書き込み
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The buffered stream is closed before the file stream so its pending bytes are
            // flushed into the file first.
            in.close();
            if (out != null) out.close();
            if (outFis != null) outFis.close();
        }
    }

    // Handles the result of a download check. On success it always ends in downloadSurfaceFile;
    // on failure the reaction depends on the dataset.
    private void checkDownloadStatusResult(String dataset, boolean bDownload) {
        String.format("checkDownloadStatusResult dataset=%s bDownload=%s", dataset, bDownload ? "Y" : "N");

        // bDownload is true after the user confirms the download dialog or when
        // checkDownloadStatus needs no confirmation.
        if (bDownload) {
            switch (dataset) {
                case "dispSurfaceListResult":
                case "updateSurfaceAll":
                    // For the surface list and the update-all action the whole back stack is
                    // cleared before the download starts, so the base screen lies underneath the
                    // progress shown.
                    FragmentManager fm = getSupportFragmentManager();
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    break;
                default:
                    break;
            }

            downloadSurfaceFile(dataset);

        } else {
            // A refused or impossible download: surface opening falls back to the retry install
            // screen, update-all shows a toast, the background update ends quietly and any other
            // dataset gets the load-failure toast.
            switch (dataset) {
                case "resumeSurface":
                case "dispSurfaceListResult":
                    // The retry mode of showInstall also resets FC and the stored position, so the
                    // next resumeSurface takes its no-surface path.
                    showInstall(getResources().getString(R.string.mes_surface_err), "retry");

                    break;
                case "updateSurfaceAll":
                    showMessage(getResources().getString(R.string.mes_surface_download_failure));

                    break;
                case "updateSurfaceInfos":

                    break;
                default:

                    onLoadFailure();

                    break;
            }

            // Checked after the first switch, so stationInfoByInstallLocation gets both the
            // load-failure toast from that switch's default case and the install list asking for a
            // surface.
            switch (dataset) {
                case "stationInfoByInstallLocation":
                    showInstallList(getResources().getString(R.string.mes_select_surface));

                    break;
                default:
                    break;
            }
        }
    }

    // A request that got no answer in time ends with the load failure message.
    private void onLoadFailure() {
        showMessage(getResources().getString(R.string.mes_load_detail_failure));
    }

    // Short messages go to the toast; LoadJson reports through this method too.
    public final void showMessage(String message) {
        showToast(message);
    }

    // A message with no mode is a snackbar; with a mode it is the install screen in that mode.
    public final void showSnackbar(String message, String mode) {
        // mode must not be null. An empty mode gives a long snackbar over layout_container; any
        // other mode opens showInstall with the message and that mode.
        if (mode.isEmpty()) {
            Snackbar.make(findViewById(R.id.layout_container), message, Snackbar.LENGTH_LONG).show();
        } else {
            showInstall(message, mode);
        }
    }

    // The cancelled loading dialog closes itself; the request it covered still shows its result.
    public final void onCancelRequested() {
    }

    // Requires getCurrentLocation to have set locationManager. Clearing the listener lets
    // getCurrentLocationFailure skip this call when nothing is registered.
    public final void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
        locationListener = null;
    }

    // Nothing has to happen between closing the drawer and handling the chosen item.
    private void onDrawerItemSelected() {
    }

    // Static, with the activity passed explicitly; the single-update listener of
    // getCurrentLocation calls it. Work happens only while locationTimeoutTimer is set, so a fix
    // arriving after a timeout or failure is ignored. A null location counts as failure. Otherwise
    // the timeout is cancelled and a station_info.php request for the coordinates is sent with the
    // stored language settings.
    static void loadStationInfoByCurrentLocation(final MainActivity activity, Location location) {
        if (activity.locationTimeoutTimer != null) {
            if (location != null) {
                activity.cancelLocationTimeout();
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                String.format("loadStationInfoByCurrentLocation lat=%.7f,lon=%.7f", latitude, longitude);

                // lang and lang_a fall back to def_lang_cd when unset; FC falls back to 0.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String lang = prefs.getString("lang", activity.getResources().getString(R.string.def_lang_cd));
                String langA = prefs.getString("lang_a", activity.getResources().getString(R.string.def_lang_cd));
                int fc = prefs.getInt("FC", 0);
                String.format("loadStationInfoByCurrentLocation load preferences FC=%d", fc);

                // With a surface selected (FC above 0) the reply is treated as a current-location
                // lookup; with FC 0, as on first install, it is an install-location lookup. For
                // example FC 0 sends dataset stationInfoByInstallLocation, whose failure also
                // opens the install list.
                String dataset = fc > 0 ? "stationInfoByCurrentLocation" : "stationInfoByInstallLocation";

                Bundle args = new Bundle();
                args.putString("dataset", dataset);
                args.putString("script", "station_info.php");
                args.putDouble("lon", longitude);
                args.putDouble("lat", latitude);
                args.putString("cc", activity.getResources().getString(R.string.country_cd));
                args.putString("lc", lang);
                args.putString("la", langA);

                // A daemon timer, so it does not keep the process alive; after 10 s it posts
                // onLoadFailure to the main thread. It replaces any earlier reference held in
                // stationInfoTimer.
                activity.stationInfoTimer = new Timer(true);
                activity.stationInfoTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // the station info did not arrive in time
                        activity.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.onLoadFailure();
                            }
                        });
                    }
                }, 10000L);

                activity.loadHttpJson(args);
            } else {
                activity.getCurrentLocationFailure();
            }
        }
    }

    // Every request goes through here. The incremented id keys a new loader, and LoaderManager
    // then calls onCreateLoader with these args; the reply arrives in onLoadFinished. For example
    // the third request of the activity uses loader 3 and its URL carries id=3.
    private void loadHttpJson(Bundle args) {
        loaderId++;

        String.format("loadHttpJson iLoaderId=%d", loaderId);

        getSupportLoaderManager().initLoader(loaderId, args, this);
    }

    // Handles a tap on a drawer row by its code: fixed codes come from the drawer_item array and
    // the update row, surface_N codes from setDrawerList and app_N codes from setDrawerAppList.
    private AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String.format("AdapterView.OnItemClickListener onItemClick i=%d", position);

            // The drawer closes first so the screen opened by the chosen action is not hidden
            // behind it.
            drawerLayout.closeDrawer(drawerList);

            onDrawerItemSelected();

            // Group header rows have no code key, so tapping a header yields null and the check
            // below ignores it.
            String code = (String) ((HashMap) drawerAdapter.getItem(position)).get("code");

            String.format("onItemClick position=%d code=%s", position, code);

            if (code != null) {

            FragmentManager fm = getSupportFragmentManager();

            // Fetched for every row; events are sent only where the func_ga bool is true.
            Tracker tracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            String ga_event_act = "";

            switch (code) {
                case "setting":
                    Intent intentSetting = new Intent(MainActivity.this, SettingPrefActivity.class);
                    // Request code 101 is matched in onActivityResult, which on RESULT_OK resets
                    // the surface preferences and restarts this activity.
                    startActivityForResult(intentSetting, 101);

                    break;
                case "change_area":
                    showInstallList(getResources().getString(R.string.mes_select_surface));

                    break;
                case "update_file":
                    // The update-all flow: checkDownloadStatus first checks running downloads,
                    // pending DOWNLOADS entries and the network.
                    checkDownloadStatus("updateSurfaceAll");

                    break;
                case "version_info":
                    loadAppVersionInfo("appVersionInfo");

                    break;
                case "app_list":
                {
                    // Any existing app list fragment is removed in the same transaction, so only
                    // one instance stays under that tag; the new one is added to the back stack
                    // under the same tag.
                    FragmentTransaction transaction = fm.beginTransaction();

                    String tag = getResources().getString(R.string.fr_app_list_tag);
                    Fragment prev = fm.findFragmentByTag(tag);

                    if (prev != null) {
                        transaction.remove(prev);
                    }

                    AppListFragment appListFragment = new AppListFragment();
                    transaction.addToBackStack(tag);
                    transaction.replace(R.id.layout_container, appListFragment, tag);
                    transaction.commit();
                }

                    break;
                case "rate_this_app":
                    if (getResources().getBoolean(R.bool.func_ga)) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getResources().getString(R.string.ga_event_cat_rate_app))
                                .setAction(getResources().getString(R.string.ga_event_act_rate_from_menu))
                                .setLabel(null)
                                .build());
                    }

                    // The market scheme needs a store app; when none handles it,
                    // ActivityNotFoundException falls back to the store's web page for this
                    // package.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }

                    break;
                case "about_this_app":
                    if (getResources().getBoolean(R.bool.func_ga)) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getResources().getString(R.string.ga_event_cat_about_app))
                                .setAction(getResources().getString(R.string.ga_event_act_about_from_menu))
                                .setLabel(null)
                                .build());
                    }

//  jump to Landing page --------------------
                    String houseUrl = CommonSurface.getResourceStringWithLanguage(MainActivity.this, "url_house");

                    // url_house is read for the current language; a non-empty value opens in a
                    // browser, an empty one shows the about fragment instead.
                    if (houseUrl.length() > 0) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(houseUrl));

                        startActivity(intent);

                    } else {
                        FragmentTransaction transaction = fm.beginTransaction();

                        String tag = getResources().getString(R.string.fr_about_tag);
                        Fragment prev = fm.findFragmentByTag(tag);

                        if (prev != null) {
                            transaction.remove(prev);
                        }

                        AboutFragment aboutFragment = new AboutFragment();
                        transaction.addToBackStack(tag);
                        transaction.replace(R.id.layout_container, aboutFragment, tag);
                        transaction.commit();
                    }

                    break;
                default:
                    // surface_N rows come from setDrawerList, where N counts matches of a FILES
                    // pattern in order; dispSurfaceListResult counts matches of the same pattern,
                    // so surface_2 reopens the third entry listed.
                    String pat = "^surface_([0-9]+)$";
                    Matcher m1 = Pattern.compile(pat).matcher(code);
                    if (m1.find()) {
                        int surfaceNo = Integer.parseInt(m1.group(1));
                        dispSurfaceListResult(surfaceNo);

                        break;
                    }

                    // app_N rows come from setDrawerAppList, which stores the target package name
                    // under info; openOtherApp gets that package.
                    String pat2 = "^app_([0-9]+)$";
                    Matcher m2 = Pattern.compile(pat2).matcher(code);
                    if (m2.find()) {
                        String appCd = m2.group(1);

                        String app_address = (String) ((HashMap) drawerAdapter.getItem(position)).get("info");
                        String.format("onItemClick app_cd=%s app_address=%s", appCd, app_address);

                        // The event action depends on the result of CommonSurface.openOtherApp. When it
                        // is false, CommonSurface.openAppMarket is called before the event is recorded.
                        if (CommonSurface.openOtherApp(getApplicationContext(), app_address)) {
                            ga_event_act = getResources().getString(R.string.ga_event_act_app_list_open);

                        } else {
                            CommonSurface.openAppMarket(getApplicationContext(), app_address);

                            ga_event_act = getResources().getString(R.string.ga_event_act_app_list_download);
                        }

                        if (getResources().getBoolean(R.bool.func_ga)) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(getResources().getString(R.string.ga_event_cat_app_list))
                                    .setAction(ga_event_act)
                                    .setLabel(appCd)
                                    .build());
                        }

                    }

                    break;
            }

            }
        }
    };

	// Moves a finished download into place. The temp name must read code, language, underscore,
	// version, dot, extension and a trailing x, and DOWNLOADS must hold its entry with a size
	// field equal to the file length. Then the file is copied to its name without x, the temp
	// deleted, FILES gains or replaces the entry, DOWNLOADS loses it and the drawer is rebuilt.
	// Returns false for a null file, an unmatched name or entry, a size mismatch or a copy error.
	private boolean saveSurfaceFile(File file, String dataset) {

		String.format("saveSurfaceFile dataset=%s", dataset);

		// FILES and DOWNLOADS are read once here; the rewritten values below are built from these
		// snapshots.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String datasStr = prefs.getString("FILES", "");
		String downloadStr = prefs.getString("DOWNLOADS", "");
		String.format("saveSurfaceFile load preferences FILES=%s DOWNLOADS=%s", datasStr, downloadStr);
		String.format("saveSurfaceFile outputfile name=%s", file != null ? file.getName() : null);

		if (file != null) {
			String[] files = fileList();
			String dataFilesStr = "";
			for (int i = 0; i < files.length; i++) {
				dataFilesStr = dataFilesStr + files[i] + "#";
			}
			String.format("saveSurfaceFile data_files_str=%s", dataFilesStr);

			String tmpName = file.getName();
			long fileSize = file.length();
			String path = file.getPath();
			String.format("saveSurfaceFile file_name_tmp=%s(%d bytes) path=%s", tmpName, fileSize, path);

			// 一時ファイル名 識別コード+言語コード_枝番.拡張子x
			String pt_str = "([0-9]+)([-A-Za-z]+)_([0-9]+)\\.("
					+ getResources().getString(R.string.surface_ext) + ")x";
			// For example, if surface_ext were png, "3en_12.pngx" gives code 3, language en,
			// version 12 and extension png. A surface_ext holding alternatives separated by |
			// works as a regex alternation inside group 4.
			Pattern pattern = Pattern.compile(pt_str);

			String.format("saveSurfaceFile pt_str=%s", pt_str);

			Matcher matcher = pattern.matcher(tmpName);
			if (matcher.find()) {
				String uFc = matcher.group(1);
				String langCd = matcher.group(2);
				String baseName = uFc + langCd + "_" + matcher.group(3);
				String extension = matcher.group(4);

				// ダウンロード一覧から該当ファイルの情報を検索 (表示位置情報は任意)
				String ptStrDl = "(?<![0-9])(" + baseName + "\\." + extension
						+ "\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+))(\\|([0-9]+)\\|([0-9]+)\\|([.0-9]+))?#";
				// Group 1 is the entry without its #, groups 2 to 6 its five fields with the file
				// size in group 6, and optional group 7 holds x, y and zoom in groups 8 to 10, as
				// judgeSurfaceDrawable appends them. The lookbehind keeps 3en_12 from matching
				// inside 13en_12.
				Pattern patternDl = Pattern.compile(ptStrDl);

				String.format("saveSurfaceFile pt_str=%s", ptStrDl);

				Matcher matcherDl = patternDl.matcher(downloadStr);
				if (matcherDl.find()) {
					// Only the six-field part goes into FILES, so FILES entries carry no x, y and
					// zoom tail.
					String fileEntry = matcherDl.group(1) + "#";
					long expectedSize = Long.parseLong(matcherDl.group(6));

					// A short or oversized download fails here; the temp file stays until
					// cleanUpDataFiles deletes it, since a name ending in x fails that method's
					// extension check.
					if (fileSize == expectedSize) {
						String.format("saveSurfaceFile file(%s; %d bytes) collect surface file", tmpName,
								expectedSize);

						// 一時ファイルを正式なファイル名へコピー
						try {
							// openFileInput reads the temp from the app files directory; the copy
							// overwrites an older file of the target name.
							copyFileUsingBufferedStream(openFileInput(tmpName), baseName + "." + extension);
							String.format("saveSurfaceFile copy from tmp file(%s) to file(%s)", tmpName,
									baseName + "." + extension);
						} catch (FileNotFoundException e) {
							String.format("saveSurfaceFile failed open tmp file(%s) from data area", tmpName);
							e.printStackTrace();
							return false;
						} catch (IOException e) {
							String.format("saveSurfaceFile failed copy from tmp file(%s) to file(%s)", tmpName,
									baseName + "." + extension);
							e.printStackTrace();
							return false;
						}

						if (deleteFile(tmpName)) {
							String.format("saveSurfaceFile delete tmp file(%s) from data area", tmpName);
						} else {
							String.format("saveSurfaceFile failed delete tmp file(%s) from data area", tmpName);
						}

						// 既存の同一千切図エントリを置換、なければ追加
						String ptStr2 = "(?<![0-9])" + uFc + langCd + "_([0-9]+)(\\.("
								+ getResources().getString(R.string.surface_ext)
								+ "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)#";
						// Matches this code and language at any version, with or without an
						// extension, so a new version replaces the old entry in place; for example
						// an entry for 3en_11 is replaced by the 3en_12 entry.
						Pattern pattern2 = Pattern.compile(ptStr2);

						String.format("saveSurfaceFile pt2_str=%s", ptStr2);

						Matcher matcher2 = pattern2.matcher(datasStr);
						String newDatasStr;
						if (matcher2.find()) {
							// String.replace swaps every literal occurrence of the matched entry
							// for the new one.
							newDatasStr = datasStr.replace(matcher2.group(), fileEntry);
							String.format("saveSurfaceFile files_str replaced");
						} else {
							newDatasStr = datasStr + fileEntry;
							String.format("saveSurfaceFile files_str added");
						}

						// group() is the whole match, including the optional tail and the #, so
						// the entry leaves DOWNLOADS completely and the next pending entry becomes
						// first.
						String newDownloadStr = downloadStr.replace(matcherDl.group(), "");
						String.format("saveSurfaceFile downloads_str replaced");

						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("FILES", newDatasStr);
						editor.putString("DOWNLOADS", newDownloadStr);
						String.format("saveSurfaceFile save preferences FILES=%s DOWNLOADS=%s", newDatasStr,
								newDownloadStr);

						// 表示位置情報があれば一時保存
						if (matcherDl.group(7) != null) {
							int tmpFc = Integer.parseInt(uFc);
							int tmpX = Integer.parseInt(matcherDl.group(8));
							int tmpY = Integer.parseInt(matcherDl.group(9));
							float tmpZ = Float.parseFloat(matcherDl.group(10));
							editor.putInt("TMP_FC", tmpFc);
							editor.putInt("TMP_X", tmpX);
							editor.putInt("TMP_Y", tmpY);
							editor.putFloat("TMP_Z", tmpZ);
							String.format("saveSurfaceFile save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f",
									tmpFc, tmpX, tmpY, tmpZ);
						}
						// commit() writes synchronously, so setDrawerList sees the new FILES
						// and DOWNLOADS values.
						editor.commit();

						setDrawerList();
						return true;
					}

					String.format("saveSurfaceFile file(%s; %d bytes) should have size %d bytes", baseName,
							fileSize, expectedSize);
					return false;
				}
			}
		} else {
			String.format("saveSurfaceFile downloaded file is null");
		}
		// Reached when the file is null or its name or DOWNLOADS entry does not match.
		return false;
	}

	// Removes a loader so its reply is no longer delivered, then closes the loading dialog.
	// Callers pass loaderId, the most recently started request, whichever dataset it belonged to.
	private void destroyLoader(int loaderId) {
		getSupportLoaderManager().destroyLoader(loaderId);
		dismissProgressDialog();
	}

	// Looks up the bool resource func_<code> by name. getIdentifier returns 0 for a missing name
	// and getBoolean(0) throws Resources.NotFoundException, so every code passed in, including
	// each drawer_item entry, needs such a resource.
	final boolean isFuncEnabled(String funcCode) {

		String packageName = getPackageName();
		Resources resources = getResources();
		int funcResId = resources.getIdentifier("func_" + funcCode, "bool", packageName);
		boolean func_flg = resources.getBoolean(funcResId);

		String.format("getFunc code=%s func_flg=%s", funcCode, func_flg ? "Y" : "N");
		return func_flg;
	}

	// Sends the app version request with the app code, version name, country, device language and
	// default language. Its 10 s timer shows the load-failure toast; nothing in this method
	// cancels it.
	private void loadAppVersionInfo(String dataset) {

		String.format("loadAppVersionInfo  dataset=%s", dataset);

		// SharedPreferences
		PreferenceManager.getDefaultSharedPreferences(this);
		String langCd2 = getResources().getString(R.string.def_lang_cd);
		String.format("loadAppVersionInfo  load preferences l2=%s", langCd2);

		String appCode = getResources().getString(R.string.app_cd);
		String applVersion = CommonSurface.getVersionName(this, true);
		String.format("loadAppVersionInfo  app_cd=%s version_name=%s", appCode, applVersion);

		Bundle bundle = new Bundle();
		bundle.putString("dataset", dataset);
		bundle.putString("script", "app_version.php");
		bundle.putString("ac", appCode);
		bundle.putString("av", applVersion);
		bundle.putString("cc", getResources().getString(R.string.country_cd));
		bundle.putString("ld", CommonSurface.getLanguageCodeFromLocale());
		bundle.putString("l2", langCd2);

		// 受信確認タイマー
		appVersionTimer = new Timer(true);
		TimerTask task = new TimerTask() {
			public void run() {
				appVersionHandler.post(new Runnable() {
					public void run() {
						showToast(getString(R.string.mes_load_detail_failure));
					}
				});
			}
		};
		appVersionTimer.schedule(task, 10000);		// 1/1000s
		loadHttpJson(bundle);
	}

	// Replaces the drawer adapter with a new one: a surface group with one row per FILES entry in
	// the current language, an update row when func_update_file is set, then an others group with
	// each enabled drawer_item. Called after FILES or DOWNLOADS change. App rows added by
	// setDrawerAppList go with the old adapter, and hasDrawerAppList then reports none, so they
	// can be added again.
	private void setDrawerList() {

		String.format("setDrawerList");

		getPackageName();
		Resources r = getResources();

		drawerAdapter =  new CommonListAdapter(this);
		drawerList.setAdapter(drawerAdapter);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String datas_key = "FILES";
		String datasStr = prefs.getString(datas_key, "");
		String download_key = "DOWNLOADS";
		String downloadStr = prefs.getString(download_key, "");
		// 言語コード別
		String langCd = prefs.getString("lang", "en");
		// lang defaults to "en" here while other methods default to def_lang_cd; initSetting
		// stores lang in onCreate before initViews first calls this.
		int iFc = prefs.getInt("FC", 0);

		String.format("setDrawerSurfaceList load preference FILES=%s DOWNLOADS=%s LC=%s FC=%d", datasStr, downloadStr,langCd, iFc);

		// Counts entries by their # terminators: removing every # and comparing lengths, so
		// "a|...#b|...#" gives 2.
		int iFile = datasStr.length() - datasStr.replaceAll("#", "").length();

		// Joining names with # lets later patterns require a whole file name by ending in #; for
		// example files 3en_12.png and x give "3en_12.png#x#".
		String[] files = fileList();
		String dataFilesStr = "";
		for(int i = 0; i < files.length; i++) {
			dataFilesStr = dataFilesStr + files[i] + "#";
		}

		String.format("setDrawerSurfaceList data_files_str=%s", dataFilesStr);

		// Groups: 1 code, 2 version, 3 optional dot and extension, 4 extension, 5 name, 6 summary,
		// 7 to 9 x, y and size, in the order updateSurfaceInfosOnLoad writes them.
		// dispSurfaceListResult uses the same pattern, so drawer indexes and entry indexes agree.
		String pt_str = "([0-9]+)" + langCd + "_([0-9]+)(\\.(" + r.getString(R.string.surface_ext) + "))?"
				+ "\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)" + "#";
		Pattern pattern = Pattern.compile(pt_str);

		String.format("setSurfaceList pt_str=%s", pt_str);

		// Header of the surface group; group rows carry no code, so tapping them does nothing.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "group");
		map.put("label", r.getString(R.string.disp_surface));
		map.put("class", "");
		drawerAdapter.addItem(map);

		//----------------------------------------------------------------------------------
		// 千切図一覧
		//----------------------------------------------------------------------------------
		Matcher matcher = pattern.matcher(datasStr);

		int iCnt = 0;
		int iUpdate = 0;
		while (matcher.find()) {

			map = new HashMap<String, String>();
			String uFc = matcher.group(1);
			String branch_no = matcher.group(2);
			String stations = matcher.group(5);
			String version = matcher.group(6);
			String extension = matcher.group(4);

			// An entry without an extension falls back to the first alternative of surface_ext; a
			// value "a|b" gives "a", and a value without | is used whole.
			if (extension == null) {
				int indexOfBar = r.getString(R.string.surface_ext).indexOf("|");
				if (indexOfBar >= 0) {
					extension = r.getString(R.string.surface_ext).substring(0, indexOfBar); // 拡張子
				} else {
					extension = r.getString(R.string.surface_ext);
				}
			}

			//----------------------------------------------------------------------------
			// ダウンロード中
			//----------------------------------------------------------------------------
			String ptStr2 = "(?<![0-9])" + uFc + langCd + "_([0-9]+)";
			// A DOWNLOADS entry for the same code and language marks a pending update; iUpdate
			// counts them for the update row's badge and state.
			Pattern pattern2 = Pattern.compile(ptStr2);

			String.format("setDrawerSurfaceList pt2_str=%s", ptStr2);

			Matcher matcher2 = pattern2.matcher(downloadStr);

			if (matcher2.find()) {
				iUpdate = iUpdate + 1;
			}
			// iCnt is the match index, which dispSurfaceListResult uses to find this entry again.
			String code = "surface" + "_" + iCnt;

			map.put("type", "body");
			map.put("icon", "drawable/ic_surface_" + uFc);
			map.put("code", code);
			map.put("label", stations);
			map.put("summary", version);
			map.put("update", "0");
			// The surface whose code equals the FC preference is marked selected.
			if (uFc.equals(Integer.toString(iFc))) {
				map.put("class", "selected");
			} else {
				map.put("class", "unselected");
			}
			iCnt = iCnt + 1;

			// Checks the file list for this exact version and extension. A present file gets no
			// accessory when it is the current surface and a forward arrow otherwise; a missing
			// file gets the download icon.
			String ptStr3 = "(?<![0-9])" + uFc + langCd + "_" + branch_no + "\\." + extension + "#";

			Pattern pattern3 = Pattern.compile(ptStr3);

			String.format("setDrawerSurfaceList pt2_str=%s", ptStr3);

			Matcher matcher3 = pattern3.matcher(dataFilesStr);
			if (matcher3.find()) {
				if (uFc.equals(Integer.toString(iFc))) {
					map.put("accessory", "");
				} else {
					map.put("accessory", "drawable/ic_menu_forward");
				}
			} else {
				map.put("accessory", "drawable/ic_app_list_download");
			}

			// Surface rows are added only when FILES holds two or more entries; with one, the
			// surface group header stays empty.
			if (iFile >= 2) {
				drawerAdapter.addItem(map);
			}
		}

		String.format("setDrawerSurfaceList iUpdate=%d", iUpdate);

		if (isFuncEnabled("update_file")) {
			//----------------------------------------------------------------------------------
			// 一括アップデート
			//----------------------------------------------------------------------------------

			String label = "";
			// Plural label when several surfaces are listed.
			if (iFile >= 2) {
				label = r.getString(R.string.bt_update_surfaces);
			} else {
				label = r.getString(R.string.bt_update_surface);
			}

			// update carries the pending count; with none the row's class is invalid. When clicked
			// with nothing pending, checkDownloadStatus shows the all-latest toast.
			map = new HashMap<String, String>();
			map.put("type", "body");
			map.put("icon", "drawable/ic_drawer_update_file");
			map.put("code", "update_file");
			map.put("label", label);
			map.put("update", Integer.toString(iUpdate));
			map.put("accessory", "");
			// 更新対象がなければ無効表示
			if (iUpdate > 0) {
				map.put("class", "");
			} else {
				map.put("class", "invalid");
			}
			drawerAdapter.addItem(map);
		}

		//----------------------------------------------------------------------------------
		// その他アプリケーション
		//----------------------------------------------------------------------------------
		map = new HashMap<String, String>();
		map.put("type", "group");
		map.put("label", r.getString(R.string.others));
		map.put("class", "");
		drawerAdapter.addItem(map);

		// Each drawer_item name must also name a string resource for its label and a func_ bool;
		// the ic_drawer_ icon is optional and left blank when getIdentifier returns 0.
		String[] drawItems = getResources().getStringArray(R.array.drawer_item);
		for (int i = 0; i < drawItems.length; i++) {
			String drawItem = drawItems[i];

			if (isFuncEnabled(drawItem)) {

				int resId = getResources().getIdentifier(drawItem, "string",
						getPackageName());
				String label = getResources().getString(resId);
				String icon = "drawable/ic_drawer_" + drawItem;
				int iconResId = getResources().getIdentifier(icon, "drawable", getPackageName());
				if (iconResId == 0) {
					icon = "";
				}
				map = new HashMap<String, String>();
				map.put("type", "body");
				map.put("icon", icon);
				map.put("code", drawItem);
				map.put("label", label);
				map.put("update", "0");
				map.put("accessory", "");
				map.put("class", "");
				drawerAdapter.addItem(map);
			}
		}

		drawerAdapter.notifyDataSetChanged();
	}

	// Shows the install fragment in list mode: an existing one is updated in place, otherwise a
	// new one replaces layout_container under its tag on the back stack.
	private void showInstallList(String message) {

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction ft = fragManager.beginTransaction();
		InstallFragment frag = (InstallFragment) fragManager.findFragmentByTag(getResources().getString(R.string.fr_install_tag));

		if (frag != null) {
			frag.setContents(message, "list");
		} else {
			Bundle args = new Bundle();
			args.putString("mes", message);
			args.putString("mode", "list");

			String tag = getResources().getString(R.string.fr_install_tag);
			InstallFragment installFrag = new InstallFragment();
			installFrag.setArguments(args);

			ft.addToBackStack(tag);
			ft.replace(R.id.layout_container, installFrag, tag);
			ft.commit();
		}
	}

	// Runs after a surface was opened, so it must not cover it: only an install fragment that is
	// still there is switched to the list without a message.
	private void showInstallList() {

		InstallFragment frag = (InstallFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_install_tag));

		if (frag != null) {
			frag.setContents("", "list");
		}
	}

	// The drawer indicator shows only when the back stack is empty; otherwise the toggle shows the
	// up arrow. The map menu item and the floating layout are refreshed too, since each back stack
	// change can alter both.
	private void updateDisplayHomeUp() {

		FragmentManager fm = getSupportFragmentManager();
		int iBackStack = fm.getBackStackEntryCount();
		String.format("shouldDisplayHomeUp iBackStack=%d", iBackStack);
		boolean bDisplay = (iBackStack > 0);

		updateMenuVisibility();

		toggleLayoutFloat();

		// バックスタックが空のときのみドロワーインジケーターを表示
		boolean bIndicator = !bDisplay;
		drawerToggle.setDrawerIndicatorEnabled(bIndicator);
	}

    /**
     * 新しいサーフェスをダウンロード開始
     * @param dataset 操作モード
     * @return boolean 処理結果(true=ダウンロード中 false=手続失敗)
     */
    private boolean downloadSurfaceFile(String dataset) {
        // Returns false when DOWNLOADS is empty or its first part has no matching entry; nothing
        // starts then.
        String.format("downloadSurfaceFile dataset=%s", dataset);
        boolean bResult = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // read preference
        int fc = preferences.getInt("FC", 0);
        String downloads = preferences.getString("DOWNLOADS", "");
        String.format("downloadSurfaceFile FC=%d DOWNLOADS=%s", fc, downloads);

        // clear task
        if(this.fileDownload != null) {
            // At most one download runs: a task still running is cancelled, its progress closed
            // and the field cleared. While fileDownload is non-null, checkDownloadStatus reports
            // failure and updateSurfaceInfosOnLoad leaves DOWNLOADS unchanged.
            this.fileDownload.cancel(true);
            this.fileDownload.dismissProgress();
            this.fileDownload = null;
        }

        // surfaceExt get from resources
        Resources res = this.getResources();
        String surfaceExt = res.getString(R.string.surface_ext);

        // Only the first DOWNLOADS entry is fetched; onDownloadComplete calls this again for the
        // next one. If surface_ext were png, "3en_12.png|...#7en_2.png|...#" fetches 3en_12 first.
        if (0 < downloads.length()) {
            // パターンオブジェクト
            String pt_str = "([0-9]+)([-A-Za-z]+)_([0-9]+)\\.(" + surfaceExt + ")\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)";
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

                // The file stem, e.g. 3en_12, names both the server file and the saved file.
                String surface_name = surface_type + lang_cd + "_" + version;
                // 拡張子
                String file_ext = m.group(4);
                // サーフェス名
                String file_name = m.group(5);
                // サーフェスタイトル
                String surface_title = CommonSurface.getSurfaceTitle(Integer.parseInt(surface_type));

                // The server is asked for the file by stem and extension, for example
                // fn=3en_12&ex=png.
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
                    // Background downloads show no progress dialog; update-all shows a loading
                    // toast; any other dataset shows the progress dialog plus a toast when a
                    // surface is selected, or the install screen when FC is 0.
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

                // The dataset travels with the task, so the completion and cancel callbacks know
                // which flow started it.
                Bundle args = new Bundle();
                args.putString("dataset", dataset);
                args.putString("title", surface_title);
                args.putBoolean("dispProgress", dispProgress);

                // 保存ファイル名(末尾に"x"を付加)
                File dir = this.getFilesDir();
                // The trailing x marks the file as temporary; saveSurfaceFile expects it and
                // copies to the name without it. Completion and cancellation return through this
                // activity's onDownloadComplete and cancelSurfaceFileDownload.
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
        // Hidden while a map or station content fragment exists; otherwise the map item follows
        // the func_map bool.
        Resources res = this.getResources();
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // 使用しているクライアントフレーム
        Fragment fr_map = fragmentManager.findFragmentByTag(res.getString(R.string.fr_map_tag));
        Fragment fr_station_content = fragmentManager.findFragmentByTag(res.getString(R.string.fr_station_content_tag));
        // mapMenuItem is null until onCreateOptionsMenu, so calls before that change nothing.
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
        // Applies getLayoutFloatStatus: 0 hides layout_float, 1 shows it with a bottom margin
        // equal to the map's or surface's ad height and sets the matching title, 2 shows it and
        // shifts layout_container down by its own height. For example a 1200 px high container
        // gets translationY 1200, moving it fully below its place.
        int iFloat = this.getLayoutFloatStatus();
        String.format("toggleLayoutFloat config.orientation=%d", this.getResources().getConfiguration().orientation);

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
                // The map's ad height and title win when both map and surface fragments exist.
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
        // Later checks override earlier ones: station content gives 2 unless a stop or photo pager
        // covers it, a station handle gives 1 only at the expected back stack depth, and a query
        // fragment forces 2. For example content plus map without stop gives 2, and a handle over
        // the map at back stack count 2 gives 1.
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

        if (fr_station_content != null) {
            String.format("getLayoutFloatStatus fr_station_content is existing");
            if (fr_map != null) {
                String.format("getLayoutFloatStatus fr_map is existing");
                if (fr_stop == null) {
                    String.format("getLayoutFloatStatus layout_float set visible");
                    iFloat = 2;
                } else {
                    String.format("getLayoutFloatStatus but iBackStackCount=%d", iBackStackCount);
                }
            } else {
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
                // With the map open the map itself is one back stack entry, so the handle sits at
                // count 2; without it, at count 1, as showStationHandle expects.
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
        // Closes the loading dialog that showLoading shows under the tag progress by calling its
        // onDismiss directly; nothing happens when none is found.
        LoadingDialogFragment fr_progress = (LoadingDialogFragment) manager.findFragmentByTag("progress");

        if(fr_progress != null) {
            fr_progress.onDismiss(fr_progress.getDialog());
        }
    }

    /**
     * 不要なデータファイル、エリアデータファイルをクリーンナップする
     */
    private void cleanUpDataFiles () {
        // Deletes app files named code, language, underscore, version unless they end in a
        // surface_ext extension and FILES holds an entry for that code, language and version whose
        // size equals the file's size. Files of other name shapes are kept. If surface_ext were
        // png, a leftover 3en_12.pngx temp, or 3en_11.png once FILES lists only 3en_12, is
        // deleted.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String files_str = preferences.getString("FILES", "");

        String.format("cleanUpDataFiles load preferences FILES=%s", files_str);

        // ファイル削除ブロック
        String[] files = fileList();

        // ---不要なサーフェスファイルリストから削除
        String pt2_str = "([0-9]+)([-A-Za-z]+)_([0-9]+)";
        Pattern pt2 = Pattern.compile(pt2_str);
        String.format("cleanUpDataFiles pt_str=%s", pt2_str);
        for(int i = 0; i < files.length; i++) {
            Matcher m2 = pt2.matcher(files[i]);
            if(m2.find()) {
                // (\d+)([A-Za-z]+)_(\d+)
                String file_id = m2.group(1);
                String lang_cd = m2.group(2);
                String branch_no = m2.group(3);

                String file_str = files[i];

                // ---拡張子判定
                String surfaceExt = this.getResources().getString(R.string.surface_ext);
                // Anchored at the end, so a temp name ending in x fails here and falls through to
                // deletion.
                String pt3_str = "\\.(" + surfaceExt + ")$";
                Pattern pt3 = Pattern.compile(pt3_str);
                String.format("cleanUpDataFiles pt2_str=%s", pt3_str);
                Matcher m3 = pt3.matcher(file_str);
                if (m3.find()) {
                    // サーフェス拡張子名
                    String extension = m3.group(1);

                    // ファイル一覧の該当エントリ（6番目のグループがファイルサイズ）
                    String pt2_fstr = "(?<![0-9])%s%s_%s(\\.%s)?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#";

                    // パターンの滑り込み
                    String pt2_fstr_out = String.format(pt2_fstr, file_id, lang_cd, branch_no, extension);
                    Pattern pt2_fstr_pt = Pattern.compile(pt2_fstr_out);
                    String.format("cleanUpDataFiles pt2_str=%s", pt2_fstr_out);
                    Matcher m2_fstr = pt2_fstr_pt.matcher(files_str);

                    if (m2_fstr.find()) {
                        // ファイルの実容量
                        long file_size = CommonSurface.getFileSize(file_str);
                        // リストにあったデータ容量
                        long file_size_inlist = Long.parseLong(m2_fstr.group(6));

                        // Only an exact size match keeps the file; a mismatch or a missing FILES
                        // entry falls through to deleteFile.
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
        // A surface fragment already shown is left alone; otherwise the stored FC, position and
        // zoom decide between the install screen and judgeSurfaceDrawable.
        if ((SurfaceFragment) this.getSupportFragmentManager().findFragmentByTag(this.getResources().getString(R.string.fr_surface_tag)) != null) {
            String.format("resumeSurface fr_surface is already existing");
        } else {
            // プリファレンスロード (fc, xpos, ypos, surface file history)
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            int fc = preferences.getInt("FC", 0);
            int x = preferences.getInt("X", 0);
            int y = preferences.getInt("Y", 0);
            // Z falls back to CommonSurface's default zoom when never stored.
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
                // FC 0 or less means no surface is selected: the welcome screen opens in location
                // mode when setIntentValue stored launch coordinates, otherwise in start mode.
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
                // fc and the language code are joined into a regex that is searched in FILES where
                // no digit comes before it. For example FC 5 and lang "en" look for "5en", not "15en".
                String pt_str = "(?<![0-9])" + fc + langCd;
                Pattern pt = Pattern.compile(pt_str);
                String.format("resumeSurface pt_str=%s", pt_str);
                Matcher m2 = pt.matcher(files_str);
                if (m2.find()) {
                    // プリファレンス保存
                    SharedPreferences.Editor editor = preferences.edit();
                    // judgeSurfaceDrawable reads the TMP_ values, so the stored position is copied
                    // there before it is called.
                    editor.putInt("TMP_FC", fc);
                    editor.putInt("TMP_X", x);
                    editor.putInt("TMP_Y", y);
                    editor.putFloat("TMP_Z", surface_zoom);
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
        // No bundle, no loader: null goes back to LoaderManager.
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
        loadjson.requestId = id;
        // This LoadJson only carries requestId and dataset while the request is built;
        // onLoadFinished parses the reply with a new instance.
        loadjson.dataset = bundle.getString("dataset");

        // 取得するJSONデータセットのWeb API(URL)のパラメータ
        String query = null;
        // Each dataset takes its query parameters from the bundle. The default label comes first,
        // but Java matches case values, so its position changes nothing.
        switch (loadjson.dataset) {
            default:
                break;

            case "updateSurfaceInfos":
            case "installSurfaceInfos":
            case "downloadSurfaceFile":
                // Surface version lists ask for up to 300 rows from row 0.
                query =
                        (new StringBuilder("fc=")).append(bundle.getString("fc")).append("&cc=")
                                .append(bundle.getString("cc")).append("&lc=").append(bundle.getString("lc"))
                                .append("&ex=").append(bundle.getString("ex"))
                                .append("&rs=").append("0")
                                .append("&rn=").append("300").toString();
                break;

            case "photoGridByLocation":
            case "photoPagerByLocation":
                // Photo lists ask for 30 rows in mode 1; weather below asks for up to 100.
                query =
                        (new StringBuilder("lon=")).append(Double.toString(bundle.getDouble("lon")))
                                .append("&lat=").append(Double.toString(bundle.getDouble("lat")))
                                .append("&cc=").append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&la=")
                                .append(bundle.getString("la")).append("&mode=").append("1")
                                .append("&rs=").append("0")
                                .append("&rn=").append("30").toString();
                break;

            case "weatherInfoByLocation":
                query =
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
                query =
                        (new StringBuilder("lon=")).append(Double.toString(bundle.getDouble("lon")))
                                .append("&lat=").append(Double.toString(bundle.getDouble("lat")))
                                .append("&cc=").append(bundle.getString("cc"))
                                .append("&lc=").append(bundle.getString("lc"))
                                .append("&la=").append(bundle.getString("la")).toString();
                break;

            // 座標からの駅情報
            case "stationInfoByPosition":
                query =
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
                // fs is URL-encoded while the other values are appended as they are.
                query =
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
                query =
                        (new StringBuilder("sc=")).append(bundle.getString("sc")).append("&cc=")
                                .append(bundle.getString("cc")).append("&lc=")
                                .append(bundle.getString("lc")).append("&la=")
                                .append(bundle.getString("la")).append("&fs=")
                                .append(CommonSurface.urlEncode(bundle.getString("fs"))).toString();
                break;
            // TwitterStaionNameByStation
            case "twitterStationNameByStation":
                query =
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
                query =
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
                query =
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
                // The search text is URL-encoded; cc, lc and la are appended as they are.
                query = "q=" + CommonSurface.urlEncode(bundle.getString("q")) + "&cc=" + bundle.getString("cc") + "&lc=" + bundle.getString("lc") + "&la=" + bundle.getString("la");
                break;

            case "stationListByInstallLocation":
            case "stationListByMapLocation":
            case "stationListByStationInfoMapLocation":
                query =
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
                query =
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
                query =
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
                query =
                        (new StringBuilder("ac=")).append(bundle.getString("ac")).append("&ld=")
                                .append(bundle.getString("ld")).append("&l2=")
                                .append(bundle.getString("l2")).toString();
                break;
            // AppList
            case "appList":
            case "appListForDrawer":
                query = "ap=android&ld=" + bundle.getString("ld") + "&l2=" + bundle.getString("l2");
                break;
            // AppVersionInfoById
            case "appVersionInfo":
                query =
                        (new StringBuilder("ac=")).append(bundle.getString("ac"))
                                .append("&ap=").append("android").append("&av=")
                                .append(bundle.getString("av")).append("&ld=")
                                .append(bundle.getString("ld")).append("&l2=")
                                .append(bundle.getString("l2")).toString();
                break;
        }
        // Full URL layout: web_api_url + script + "?id=" + id + "&type=" + web_api_type +
        // "&dataset=" + dataset + "&" + query. For example, script "photo_info.php" with id 3 gives
        // ".../photo_info.php?id=3&type=...&dataset=photoGridByLocation&lon=...".
        String url =
                LoadJson.context.getResources().getString(
                        R.string.web_api_url)
                        + bundle.getString("script")
                        + "?id="
                        + Integer.toString(loadjson.requestId)
                        + "&type="
                        + LoadJson.context.getResources().getString(
                        R.string.web_api_type) + "&dataset="
                        + bundle.getString("dataset") + "&" + query;

        // URL用ログの作成
        s = String.format(
                "getJsonUrl url=%s", url);

        // forceLoad starts the request at once rather than waiting for the loader to be started.
        loader = new HttpAsyncLoader(this, url);
        loader.forceLoad();

        // ローダの開始表示ダイアログ
        boolean withLoadingDialog = false;
        // Only the listed datasets show the cancellable loading dialog; onLoadFinished hides it
        // after every reply. stationInfoByPosition, stationInfoByHandleStation, lineInfoByStation,
        // station and spot lists and surface version lists run without it.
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
                withLoadingDialog = true;
                break;
        }
        if (withLoadingDialog == true) {
            //通信開始表示ダイアログを開始
            showLoading(true);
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
        // The surface is reloaded when the user is back on it: at most one back stack entry, no
        // map, and a surface fragment whose view is hidden. Timers of a closed stop or station
        // content screen are then cancelled so their handlers do not act on fragments that are
        // gone.
        String s = String.format("onBackStackChanged iBackStack=%d", iBackStack);
        FragmentManager fm = getSupportFragmentManager();
        s = String.format(
                "onBackStackChanged iBackStackCount=%d", iBackStack);
        // 各フレームレイアウトを取得
        SurfaceFragment fr_surface = (SurfaceFragment) fm
                .findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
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
            // Cancel, purge and null: later code tests for null to see whether a timer is active.
            if (stopInfoTimer != null) {
                stopInfoTimer.cancel();
                stopInfoTimer.purge();
                stopInfoTimer = null;
            }

        }

        // StationContentフレーム不表示処理
        if (fr_station_content == null) {
            // ログ
            s = String.format("onBackStackChanged timer for fr_station_content is canceled");
            if (lineInfoTimer != null) {
                lineInfoTimer.cancel();
                lineInfoTimer.purge();
                lineInfoTimer = null;
            }
            if (spotInfoTimer != null) {
                spotInfoTimer.cancel();
                spotInfoTimer.purge();
                spotInfoTimer = null;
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
            if (weatherTimer != null) {
                weatherTimer.cancel();
                weatherTimer.purge();
                weatherTimer = null;
            }
            if (stationNameTimer != null) {
                stationNameTimer.cancel();
                stationNameTimer.purge();
                stationNameTimer = null;
            }

        }

        // The Twitter sheet closes on every back stack change; then the home indicator, the map
        // item and the floating layout are refreshed.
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
        // Requests photos near the coordinates. lang and lang_a fall back to def_lang_cd.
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
        // cancels the earlier timer and assigns a new one to photoInfoTimer, which
        // onBackStackChanged cancels when StationContent closes.
        if (photoInfoTimer != null) photoInfoTimer.cancel();
        photoInfoTimer = new Timer(true);
        photoInfoTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // TimerTask runs on the Timer's own thread, so fragment calls are posted through
                // photoTimeoutHandler to the thread that created the handler.
                photoTimeoutHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // dataset振り分け
                        switch (dataset) {
                            // photoGridByLocation reports the failure to the grid inside station
                            // content; photoPagerByLocation adds a retry view to the pager; any
                            // other dataset does nothing on timeout.
                            default:
                                break;

                            case "photoGridByLocation": {
                                PhotoGridFragment photogridfragment = getPhotoGridFragment();
                                if (photogridfragment != null) {
                                    photogridfragment.showLoadFailure(dataset);
                                }

                                break;
                            }

                            case "photoPagerByLocation": {
                                // The pager covers the grid, so its own retry view is shown.
                                final PhotoPagerFragment pager = (PhotoPagerFragment) getSupportFragmentManager()
                                        .findFragmentByTag(getResources().getString(R.string.fr_photo_pager_tag));
                                if (pager != null) {
                                    // The retry view is appended to the pager's outer layout and
                                    // its button handed a PhotoRetryClickListener for that pager.
                                    pager.outerLayout.addView(getLayoutInflater().inflate(R.layout.photo_not_found_retry, null));
                                    pager.notFoundText = (TextView) pager.outerLayout.findViewById(R.id.mes_not_found);
                                    pager.retryButton = (Button) pager.outerLayout.findViewById(R.id.bt_not_found_retry);
                                    pager.retryButton.setOnClickListener(new PhotoRetryClickListener(pager));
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
    public final void plot(int x, int y) {
        // プロット処理
        String s = String.format("plotSurface x=%d y=%d", x, y);
        // バックスタックのSurfaceを取得
        FragmentManager fm = getSupportFragmentManager();
        // Negative coordinates hide the plot; others place it, both only while a surface fragment
        // and its visible view exist.
        SurfaceFragment surfaceFragment = (SurfaceFragment) fm
                .findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
        // Surfaceフレームが表示されている場合
        if (surfaceFragment != null) {
            s = String.format("plotSurface fr_surface != null");
            // 画像ビューを取得
            View surfaceView = SurfaceFragment.surfaceView;
            // Surfaceフレームからプロット処理
            if (surfaceView != null
                    && surfaceView.getVisibility() == View.VISIBLE) {
                s = String.format("plotSurface vSurface is visible");
                // プロット描画
                if (x >= 0 && y >= 0) {
                    s = String.format("plotSurface set plot visible");
                    // The icon's bottom centre lands on the point: for x 300 and an icon 40 wide,
                    // translationX is 280, and translationY is y minus the icon height.
                    SurfaceFragment.plotIcon.setTranslationX(x - SurfaceFragment.plotIcon.getWidth() / 2);
                    SurfaceFragment.plotIcon.setTranslationY(y - SurfaceFragment.plotIcon.getHeight());
                    SurfaceFragment.plotIcon.setVisibility(View.VISIBLE);
                } else {
                    s = String.format("plotSurface set plot invisible");
                    SurfaceFragment.plotIcon.setVisibility(View.INVISIBLE);
                    // Hiding also stores PLOT false, so the PLOT value judgeSurfaceDrawable later
                    // passes to the surface is false.
                    SharedPreferences sp =
                            PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("PLOT", false);
                    edit.commit();

                }
            }

        }
    }

    // Nothing has to be set up before the next surface is requested.
    private void prepareNextSurfaceLoad() {
    }

    // 表示位置から次の面情報を読み込む
    @Override
    public final void loadNextSurface(final int px, final int py, final float zm) {
        // Asks the server for the surface at a view position. Without a network the select-surface
        // toast shows. With FC above 0 and a FILES entry for FC and the language, a
        // nextSurfaceInfoByPosition request goes out with df 500 and the entry's version;
        // otherwise the install screen opens in retry mode.
        String.format("loadNextSurfaceInfoByPosition x=%d y=%d z=%.2f", px, py, zm);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String filesStr = sp.getString("FILES", "");
        int fc = sp.getInt("FC", 0);
        String lc = sp.getString("lang", this.getResources().getString(R.string.def_lang_cd));
        String la = sp.getString("lang_a", this.getResources().getString(R.string.def_lang_cd));
        String.format("loadNextSurfaceInfoByPosition load preferences FILES=%s FC=%d LC=%s LA=%s", filesStr, fc, lc, la);

        this.prepareNextSurfaceLoad();

        // 区切り文字「#」がちょうど1個の場合は何もしない
        if (filesStr.length() - filesStr.replaceAll("#", "").length() != 1) {
            // ネットワーク接続
            boolean net_enable;
            // An empty FILES has zero # and so continues past the single-entry check; with a
            // network up it reaches the retry install screen below.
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
            if (!net_enable) {
                String mes_net = this.getResources().getString(R.string.mes_select_surface);
                this.showToast(mes_net);
                return;
            }

            // 面ファイルがあれば次の面情報を取得
            if (filesStr.length() > 0 && fc > 0) {
                int df = 500;
                // The lookbehind keeps FC 3 from matching inside 13en_; group 1 is the version of
                // the first entry for this FC.
                String pt_str = "(?<![0-9])" + fc + lc + "_([0-9]+)";
                Pattern pt = Pattern.compile(pt_str);
                String.format("loadNextSurfaceInfoByPosition pt_str=%s", pt_str);
                Matcher mc = pt.matcher(filesStr);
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
                    b.putString("zm", Float.toString(zm));
                    b.putString("df", Integer.toString(df));
                    b.putString("fc", Integer.toString(fc));
                    b.putString("fv", fv);
                    b.putString("cc", this.getResources().getString(R.string.country_cd));
                    b.putString("lc", lc);
                    b.putString("la", la);
                    b.putString("fs", CommonSurface.getSurfaceFileListStr());

                    // 10秒後のタイムアウト処理
                    this.stationInfoTimer = new Timer(true);
                    this.stationInfoTimer.schedule(new TimerTask() {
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
                    return;
                }
            }

            // 該当データがなかった場合の処理
            String mes_failure = this.getResources().getString(R.string.mes_load_detail_failure);
            this.showInstall(mes_failure, "retry");
        }
    }

    //
    // 写真一覧からの遷移
    //
    @Override
    public final void openPhotoPager(final Bundle b) {
        // An existing pager is popped with everything above it, so the new pager takes its place
        // and only one stays on the back stack; on Lollipop and later it slides in from the right.
        String.format("openPhotoPagerFragment");

        FragmentManager fm = this.getSupportFragmentManager();
        String fr_tag = this.getResources().getString(R.string.fr_photo_pager_tag);
        if ((PhotoPagerFragment) fm.findFragmentByTag(fr_tag) != null) {
            // 当該フラグメントが存在すれば、バックスタックの当該フラグメントにポップ
            fm.popBackStack(fr_tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction ft = fm.beginTransaction();

        PhotoPagerFragment fr = new PhotoPagerFragment();
        fr.setArguments(b);

        // バックスタックに加える
        ft.addToBackStack(fr_tag);

        // スライドによる画面遷移アニメーション
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide te = new Slide();
            te.setSlideEdge(Gravity.LEFT);
            Slide tr = new Slide();
            tr.setSlideEdge(Gravity.RIGHT);
            fr.setEnterTransition(tr);
            fr.setExitTransition(te);
            fr.setReturnTransition(tr);
            fr.setReenterTransition(te);
        }

        ft.replace(R.id.layout_container, fr, fr_tag);
        ft.commit();
    }


    // ダウンロード完了
    @Override
    public final void onDownloadComplete(final File file, final String dataset) {
        // Called when a download ends; saveSurfaceFile decides success. On success the preferences
        // are read after the save, so TMP_ values and DOWNLOADS reflect it, and the dataset picks
        // the next step. On failure a GA event is sent, the download state is cleared, opening
        // datasets return to the retry install screen and update-all shows a toast.
        String.format("downloadSurfaceFileFinished dataset=%s", dataset);
        String mes = "";

        Tracker t = ((App) this.getApplication()).getTracker(App.TrackerName.APP_TRACKER, this.getResources().getString(R.string.ga_property_id));
        boolean saved = this.saveSurfaceFile(file, dataset);
        if (saved) {
            // ファイルを保存できた場合
            this.fileDownload = null;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int fc = sp.getInt("FC", 0);
            int fc_tmp = sp.getInt("TMP_FC", 0);
            int x_tmp = sp.getInt("TMP_X", 0);
            int y_tmp = sp.getInt("TMP_Y", 0);
            // DOWNLOADS is read after saveSurfaceFile has returned true, not before the
            // save.
            String downloads = sp.getString("DOWNLOADS", "");
            String.format("downloadSurfaceFileFinished load preferences FC=%d TMP_FC=%d TMP_X=%d TMP_Y=%d DOWNLOADS=%s", fc, fc_tmp, x_tmp, y_tmp, downloads);
            // GA ダウンロード成功
            if (this.getResources().getBoolean(R.bool.func_ga)) {
                // The event uses the download-success category, the dataset as action and FC as
                // label.
                String event_act = this.getResources().getString(R.string.ga_event_cat_download_file_success);
                String event_lbl = dataset;
                String event_val = Integer.toString(fc);
                t.send(new HitBuilders.EventBuilder().setCategory(event_act).setAction(event_lbl).setLabel(event_val).build());
            }

            String mes_finished = this.getResources().getString(R.string.mes_surface_download_finished);
            switch (dataset) {
                case "stationListByMapLocation":
                    // A map-triggered download redraws only when the surface differs from the
                    // current one and the map fragment still has its view.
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
                    // Each save removes one DOWNLOADS entry, so this chains through them: with
                    // three pending entries, three downloads run before judgeSurfaceDrawable and
                    // setDrawerList.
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
                    // With a surface selected a toast and drawer refresh follow; on first install
                    // the install screen shows the finished message. In both cases
                    // judgeSurfaceDrawable then handles the TMP_ surface.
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
                t.send(new HitBuilders.EventBuilder().setCategory(event_act).setAction(event_lbl).setLabel(event_val).build());
            }
            // ダウンロードのキャンセル
            this.cancelSurfaceFileDownload(null, dataset);
            // cancelSurfaceFileDownload got a null file just above, so the temp file stays for
            // cleanUpDataFiles. Only opening datasets and update-all report the failure.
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
    public final void onLoadFinished(final Loader loader, final Object data) {
        // Runs for every reply: hides the loading dialog, parses the JSON with a fresh LoadJson,
        // sends its analytics event, and calls notifyActivity only when parsing produced a json
        // object and a nonzero status.
        String json = (String) data; // JSONデータの文字列

        // ダイアログ非表示
        this.showLoading(false);

        // レスポンスJSONを内部のJSONオブジェクトへ変換
        LoadJson lj = new LoadJson(this);
        lj.parseJson(json);
        String.format("onLoadFinished id=%d status=%d dataset=%s", lj.requestId, lj.status, lj.dataset);

        Tracker t = ((App) this.getApplication()).getTracker(App.TrackerName.APP_TRACKER, this.getResources().getString(R.string.ga_property_id));
        lj.sendAnalyticsEvent(t);

        // パース後処理,アクティビティ通知
        if (lj.json != null && lj.status != 0) {
            // A null json or status 0 ends here; the request's timeout timer then runs its failure
            // handler.
            lj.notifyActivity();
        }
    }

    // The loaders keep no data of their own, so a reset has nothing to release.
    @Override
    public final void onLoaderReset(final Loader loader) {
    }

    Handler photoInfoHandler = new Handler();

    //
    // 地点情報取得
    //
    @Override
    public final void loadStationList(final String dataset, final Location location, final float zoom_map) {
        // マップズームから駅一覧の距離を算出
        double lat = location.getLatitude();
        double lon = location.getLongitude();

        // Converts map zoom to surface zoom: (map_zoom_base - zoom_map) / map_zoom_scale. With,
        // say, base 20 and scale 2, map zoom 16 gives 2.0; the map menu action applies the
        // inverse, base - zm * scale. The request asks for up to 50 stations within ds 100000.
        float zm = (this.getResources().getInteger(R.integer.map_zoom_base) - zoom_map) / this.getResources().getInteger(R.integer.map_zoom_scale);
        String.format("loadStationListByMapLocation dataset=%s lat=%.7f lon=%.7f zoom_map=%.2f zm=%.2f", dataset, lat, lon, zoom_map, zm);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String lc = sp.getString("lang", this.getResources().getString(R.string.def_lang_cd));
        String la = sp.getString("lang_a", this.getResources().getString(R.string.def_lang_cd));

        String script = "station_info.php";

        Bundle b = new Bundle();
        b.putString("dataset", dataset);
        b.putString("script", script);
        b.putDouble("lon", lon);
        b.putDouble("lat", lat);
        b.putString("zm", Float.toString(zm));
        b.putString("ds", Integer.toString(100000));
        b.putString("rn", Integer.toString(50));
        b.putString("cc", this.getResources().getString(R.string.country_cd));
        b.putString("lc", lc);
        b.putString("la", la);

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

    // アプリ情報取得
    @Override
    public final void loadAppInfo(final String dataset) {
        String.format("loadAppInfo  dataset=%s", dataset);

        PreferenceManager.getDefaultSharedPreferences(this);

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
        this.appInfoTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                appInfoHandler.post(new Runnable() {
                    @Override
                    public final void run() {

                        // アバウトフラグメントの参照
                        FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                        AboutFragment fr = (AboutFragment) fm.findFragmentByTag(MainActivity.this.getResources().getString(R.string.fr_about_tag));
                        if (fr != null) {
                            fr.showCopyright();
                        }
                    }
                });
            }
        }, 10000);

        // リクエスト実行
        this.loadHttpJson(b);
    }


    // Accepts a title only from the front screen: stop if present, else station content, else map;
    // with none of these any tag is accepted. For example with map and stop open, a title sent
    // with the map tag is refused.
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


    // For the overlay marker dialog, which indexes the map fragment's overlapMarkers; an empty
    // marker_id is ignored.
    @Override
    public final void onItemClick(String dialog_tag, String item_title, int which) {
        String.format("onDialogItemClick  tag=%s title=%s which=%d", dialog_tag, item_title, which);

        String overlay_marker_dialog_tag = this.getResources().getString(R.string.overlay_marker_dialog_tag);
        if (overlay_marker_dialog_tag.equals(dialog_tag)) {
            FragmentManager fm = this.getSupportFragmentManager();
            MapFragment fr = (MapFragment) fm.findFragmentByTag(this.getResources().getString(R.string.fr_map_tag));
            if (fr != null) {
                String mk_id = fr.overlapMarkers.get(which).get("marker_id");
                if (mk_id.length() > 0) {
                    fr.openHandleByMarker(mk_id);
                }
            }
        }
    }

    public Timer extraTimer = null;
    Handler extraHandler = new Handler();

    public final void clearOverlay() {
        this.dismissProgressDialog();
    }

    // Asks for the station near a surface point. FILES must be non-empty, FC above 0 and a FILES
    // entry for FC and the language must exist; otherwise the load-failure toast shows and nothing
    // is sent. The search distance grows with zoom: mapZoom 1.5 gives (int) 30.0 + 10 = 40.
    @Override
    public final void loadStationInfo(final int px, final int py, final float mapZoom) {

        // arguments
        String.format("loadStationInfoByPosition x=%d y=%d z=%.2f", px, py, mapZoom);

        // load preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String prmFiles = pref.getString("FILES", "");
        int prmFc = pref.getInt("FC", 0);
        String prmLc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
        String prmLa = pref.getString("lang_a", getResources().getString(R.string.def_lang_cd));
        String.format("loadStationInfoByPosition load preferences FILES=%s FC=%d LC=%s LA=%s", prmFiles, prmFc, prmLc, prmLa);

        // check FILE and FC
        if (!(prmFiles.length() > 0 && prmFc > 0)) {

            // error toast
            showToast(getResources().getString(R.string.mes_load_detail_failure));

            return;
        }

        // op_file_list
        String opFile = "(?<![0-9])" + prmFc + prmLc + "_([0-9]+)";
        // The pattern is FC, then the language code, then an underscore and digits, with no digit
        // before it, so the first entry of this FC in FILES wins. For example, FC 3 and language "en"
        // give "3en_([0-9]+)", and FILES containing "3en_12" yields fv "12".
        Pattern patternOpfile = Pattern.compile(opFile);
        String.format("loadStationInfoByPosition pt_str=%s", opFile);

        Matcher match = patternOpfile.matcher(prmFiles);
        if (!match.find()) {

            // error toast
            showToast(getResources().getString(R.string.mes_load_detail_failure));

            return;
        }
        String opFileNum = match.group(1);

        // distance
        int distance = (int) (mapZoom * 20) + 10;
        String.format("loadStationInfoByPosition df=%d", distance);

        // load
        String dataset = "stationInfoByPosition";
        String script = "station_info.php";
        String.format("loadStationInfoByPosition dataset=%s script=%s", dataset, script);

        Bundle request = new Bundle();
        request.putString("dataset", dataset);
        request.putString("script", script);
        request.putString("px", Integer.toString(px));
        request.putString("py", Integer.toString(py));
        request.putString("df", Integer.toString(distance));
        request.putString("fc", Integer.toString(prmFc));
        request.putString("fv", opFileNum);
        request.putString("cc", getResources().getString(R.string.country_cd));
        request.putString("lc", prmLc);
        request.putString("la", prmLa);

        stationInfoTimer = new Timer(true);
        stationInfoTimer.schedule(new TimerTask() {

            // 10 second
            @Override
            public void run() {
                stationInfoHandler.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        }, 10000);

        loadHttpJson(request);
    }

    // Requests a station's lines with lk from prmR and the station-content map zoom. Its timeout
    // reports failure to the station info fragment for the first and with-photo-and-weather loads,
    // shows a toast for addLineInfoByStation and does nothing for other datasets.
    @Override
    public final void loadLineInfo(final String dataset, final String prmS, final int prmR, final int rowStart, final int rowNum) {

        // arguments
        String.format("loadLineInfoByStation  station_cd=%s row_start=%d row_num=%d", prmS, rowStart,  rowNum);

        // load preference
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String prmLc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
        String prmLa = pref.getString("lang_a", getResources().getString(R.string.def_lang_cd));

        // map zoom
        float mapZoom = getResources().getInteger(R.integer.st_content_map_zoom_station);

        Bundle request = new Bundle();
        request.putString("dataset", dataset);
        request.putString("script", "line_info.php");
        request.putString("sc", prmS);
        request.putString("lk", Integer.toString(prmR));
        request.putString("zm", Float.toString(mapZoom));
        request.putString("cc", getResources().getString(R.string.country_cd));
        request.putString("lc", prmLc);
        request.putString("la", prmLa);
        request.putString("rs", Integer.toString(rowStart));
        request.putString("rn", Integer.toString(rowNum));

        lineInfoTimer = new Timer(true);
        lineInfoTimer.schedule(new TimerTask() {

            // 10 second
            @Override
            public void run() {
                lineInfoHandler.post(new Runnable() {
                    public void run() {

                        // load line by station
                        if (dataset.equals("lineInfoByStationWithPhotoWithWeather") || dataset.equals("lineInfoByStationFirst")) {

                            // failure load station
                            StationInfoFragment fragStationInfo = getStationInfoFragment();
                            if (fragStationInfo != null) {

                                // failure load station
                                fragStationInfo.loadStationInfoFailure(dataset);

                            } else {
                                String.format("loadLineInfoByStation fr_station_info is not existing");
                            }

                        // load more line by station
                        } else if (dataset.equals("addLineInfoByStation")) {

                            // error toast
                            showToast(getResources().getString(R.string.mes_load_detail_failure));
                        }
                    }
                });
            }
        }, 10000);

        loadHttpJson(request);
    }

    // Requests spot details at the spot map zoom; l2 is the default language and ld the device
    // language. On timeout the station info fragment reports the failure.
    @Override
    public final void loadSpotInfo(final String dataset, final String prmSc, final String prmSn, final String prmPn) {

        // arguments
        String.format("loadSpotInfoBySpot dataset=%s spot_cd=%s spot_name=%s pref_name=%s", dataset, prmSc, prmSn, prmPn);

        // load preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String prmLc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));

        // alt language
        String prmL2 = getResources().getString(R.string.def_lang_cd);

        // map zoom
        float mapZoom = getResources().getInteger(R.integer.st_content_map_zoom_spot);

        Bundle request = new Bundle();
        request.putString("dataset", dataset);
        request.putString("script", "spot_wifi_info.php");
        request.putString("sc", prmSc);
        request.putString("sn", prmSn);
        request.putString("pn", prmPn);
        request.putString("zm", Float.toString(mapZoom));
        request.putString("cc", getResources().getString(R.string.country_cd));
        request.putString("lc", prmLc);
        request.putString("ld", CommonSurface.getLanguageCodeFromLocale());
        request.putString("l2", prmL2);

        spotInfoTimer = new Timer(true);
        spotInfoTimer.schedule(new TimerTask() {

            // 10 second
            @Override
            public void run() {
                spotHandler.post(new Runnable() {
                    public void run() {

                        StationInfoFragment fragStationInfo = getStationInfoFragment();
                        if (fragStationInfo != null) {
                            fragStationInfo.loadStationInfoFailure(dataset);
                        }
                    }
                });
            }
        }, 10000);

        loadHttpJson(request);
    }

    // station handle
    @Override
    public final void showStationHandle(ArrayList<HashMap<String, String>> content, String dataset) {

        // arguments
        String.format("openStationHandleFragment dataset=%s", dataset);

        // Shows the station or spot handle from the first row of content in layout_float. Null
        // content does nothing; an empty list pops the handle and hides the surface plot when no
        // map is open. Otherwise any existing handle is popped and removed, a new one goes on the
        // back stack, and without a map the row's posx and posy are plotted on the surface.
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        Fragment fragMap = fragmentManager.findFragmentByTag(getResources().getString(R.string.fr_map_tag));

        // with the map open, the map itself is one back stack entry
        int minBackStackCount = fragMap != null ? 2 : 1;
        String.format("openStationHandleFragment iBackStackCount=%d", backStackCount);

        if (content == null) {
            String.format("openStationHandleFragment content is null");

        } else if (content.size() > 0) {

            // data_type st passes station fields; any other value passes spot fields.
            String dataType = content.get(0).get("data_type").toString();
            Bundle args = new Bundle();
            args.putString("data_type", dataType);
            args.putString("dataset", dataset);
            args.putString("lon", content.get(0).get("lon").toString());
            args.putString("lat", content.get(0).get("lat").toString());
            String.format("openStationHandleFragment data_type=%s lon=%s lat=%s", dataType, content.get(0).get("lon").toString(),
                    content.get(0).get("lat").toString());

            // station
            if (dataType.equals("st")) {
                args.putString("station_cd", content.get(0).get("station_cd").toString());
                args.putString("station_name", content.get(0).get("station_name").toString());
                args.putString("station_unique", content.get(0).get("station_unique").toString());
                args.putString("station_name_u", content.get(0).get("station_name_u").toString());
                args.putString("station_name_a1", content.get(0).get("station_name_a1").toString());
                args.putString("station_kind", content.get(0).get("station_kind").toString());
                args.putString("station_number_str", content.get(0).get("station_number_str").toString());
                args.putString("pref_name", content.get(0).get("pref_name").toString());

            // spot
            } else {
                args.putString("spot_cd", content.get(0).get("spot_cd").toString());
                args.putString("spot_name", content.get(0).get("spot_name").toString());
                args.putString("spot_kind", content.get(0).get("spot_kind").toString());
                args.putString("spot_kind_name", content.get(0).get("spot_kind_name").toString());
                args.putString("pref_name", content.get(0).get("pref_name").toString());
            }

            String tag = getResources().getString(R.string.fr_station_handle_tag);
            StationHandleFragment fragStationHandle = (StationHandleFragment) fragmentManager.findFragmentByTag(tag);
            // The pop runs only at or above the expected depth, so with the map open a handle is
            // popped only when the map entry lies below it.
            if (fragStationHandle != null && backStackCount >= minBackStackCount) {
                String.format("openStationHandleFragment fr_station_handle is already existing");
                tag = getResources().getString(R.string.fr_station_handle_tag);
                fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            String.format("openStationHandleFragment fr_station_handle is not existing");

            // remove old fragment
            if (fragStationHandle != null) {
                // Runs whether or not the pop ran; popBackStack is queued, so the old fragment can
                // still be found at this point.
                String.format("openStationHandleFragment remove fr_station_handle");
                FragmentTransaction removeTransaction = fragmentManager.beginTransaction();
                removeTransaction.remove(fragStationHandle);
                removeTransaction.commit();
            }

            // open new fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            StationHandleFragment newStationHandle = new StationHandleFragment();
            newStationHandle.setArguments(args);
            transaction.addToBackStack(tag);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.BOTTOM);
                newStationHandle.setEnterTransition(slide);
                newStationHandle.setExitTransition(slide);
                newStationHandle.setReturnTransition(slide);
                newStationHandle.setReenterTransition(slide);
            }
            transaction.replace(R.id.layout_float, newStationHandle, tag);
            transaction.commit();

            // plot on surface
            if (fragMap == null) {
                int posX = Integer.parseInt(content.get(0).get("posx"));
                int posY = Integer.parseInt(content.get(0).get("posy"));
                String.format("openStationHandleFragment posx=%d posy=%d", posX, posY);
                String.format("plotSurfaceByPosition posx=%d posy=%d", posX, posY);

                if ((SurfaceFragment) getSupportFragmentManager()
                        .findFragmentByTag(getResources().getString(R.string.fr_surface_tag)) != null) {
                    String.format("plotSurfaceByPosition fr_surface != null");

                    if (SurfaceFragment.surfaceView != null && SurfaceFragment.surfaceView.getVisibility() == View.VISIBLE) {
                        String.format("plotSurfaceByPosition vSurface is visible");

                        if (posX >= 0 && posY >= 0) {
                            String.format("plotSurfaceByPosition set plot visible");
                            Point viewport = new Point();
                            if (!SurfaceFragment.surfaceView.fillViewportOrigin(viewport)) {
                                String.format("plotSurfaceByPosition failed get viewport");
                            } else {
                                int viewportX = viewport.x;
                                int viewportY = viewport.y;
                                float zoom = SurfaceFragment.surfaceView.getZoom();
                                // Surface pixel positions become view positions: with posX 900,
                                // viewport x 500 and zoom 2, plotX is 200.
                                int plotX = (int) ((posX - viewportX) / zoom);
                                int plotY = (int) ((posY - viewportY) / zoom);
                                String.format("plotSurfaceByPosition px=%d py=%d z=%.2f x=%d y=%d", viewportX,
                                        viewportY, zoom, plotX, plotY);
                                SurfaceFragment.plotIcon.setTranslationX(plotX - SurfaceFragment.plotIcon.getWidth() / 2);
                                SurfaceFragment.plotIcon.setTranslationY(plotY - SurfaceFragment.plotIcon.getHeight());
                                SurfaceFragment.plotIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            String.format("plotSurfaceByPosition set plot invisible");
                            SurfaceFragment.plotIcon.setVisibility(View.INVISIBLE);
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                            editor.putBoolean("PLOT", false);
                            editor.commit();
                        }
                    }
                }
            }

        } else {
            String.format("openStationHandleFragment content.size=0");
            if ((StationHandleFragment) fragmentManager.findFragmentByTag(getResources()
                    .getString(R.string.fr_station_handle_tag)) != null) {
                String.format("openStationHandleFragment fr_station_handle is already existing, so removed");
                fragmentManager.popBackStack(getResources().getString(R.string.fr_station_handle_tag), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Without a map, plot(-1, -1) hides the surface plot and stores PLOT false.
            if (fragMap == null) {
                plot(-1, -1);
            }
        }
    }

    // Requests weather near the coordinates; on timeout the weather fragment inside station
    // content shows its failure.
    @Override
    public final void requestWeatherByLocation(final double dblLon, final double dblLat, final String dataset) {

        // parameter country code
        String prmCc = getResources().getString(R.string.country_cd);

        // parameter language
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String prmLc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
        String prmLa = pref.getString("lang_a", getResources().getString(R.string.def_lang_cd));

        Bundle request = new Bundle();
        request.putString("dataset", dataset);
        request.putDouble("lon", dblLon);
        request.putDouble("lat", dblLat);
        request.putString("cc", prmCc);
        request.putString("lc", prmLc);
        request.putString("la", prmLa);
        request.putString("script", "weather_info.php");

        String.format("loadWeatherInfoByLocation lon=%s lat=%s dataset=%s", Double.toString(dblLon), Double.toString(dblLat), dataset);

        weatherTimer = new Timer(true);
        weatherTimer.schedule(new TimerTask() {

            // 10 second
            @Override
            public void run() {
                weatherHandler.post(new Runnable() {
                    public void run() {

                        // get weather fragment
                        WeatherFragment fragWeather = getWeatherFragment();
                        if (fragWeather != null) {

                            // failure load weather
                            fragWeather.loadWeatherInfoFailure(dataset);

                        } else {
                            String.format("loadWeatherInfoByLocation fr_station_info is not existing");
                        }
                    }
                });
            }
        }, 10000);

        loadHttpJson(request);
    }

    // Without a Twitter session the sheet expands only when forced, so onStart's false call leaves
    // it hidden. With a session and ext_app_twitter N, session cookies and the Twitter session are
    // cleared and a GA logout event is sent.
    @Override
    public final void setBottomSheetOpen(boolean bForceFlg) {

        // argument
        String.format("openBottomSheetTwitter bForceFlg=%s", (bForceFlg) ? "Y" : "N");

        // load preference
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String prmExtTwitter = pref.getString("ext_app_twitter", "");

        String.format("openBottomSheetTwitter load preferences ext_app_twitter=%s", prmExtTwitter);

        // check twitter
        if (!getTwitterLogin()) {

            // open
            if (bForceFlg) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

        } else if (prmExtTwitter.equals("N")) {

            // logout
            CookieSyncManager.createInstance(this);
            // Removing session cookies with the session keeps a later web login from picking up
            // the old one.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();

            Twitter.getSessionManager().clearActiveSession();
            Twitter.logOut();

            // message
            String.format("logoutTwitter twitter log out");

            // GA track
            if (getResources().getBoolean(R.bool.func_ga)) {
                ((App) getApplication()).getTracker(
                        App.TrackerName.APP_TRACKER,
                        getResources().getString(R.string.ga_property_id))
                        .send(new HitBuilders.EventBuilder().setCategory(
                        getResources().getString(R.string.ga_event_act_logout_ext_app)).setAction(
                        getResources().getString(R.string.ext_app_twitter)).setLabel(null).build());
            }
        }
    }

    Handler appListHandler = new Handler();

    // Opens a stop list for the line in args; it slides in from the right on Lollipop and later.
    @Override
    public final void openStopFragment(Bundle args) {

        // FragmentManagerの取得
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // StopFragmentをオープンする
        String fr_tag = getResources().getString(R.string.fr_stop_tag);
        Fragment fr = fm.findFragmentByTag(fr_tag);
        if(fr != null) {
            // popBackStack without arguments removes the top entry, which holds the stop fragment
            // when it is on top.
            fm.popBackStack();
        }

        String.format("openStopFragment line_cd=%s station_cd=%s line_dir=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s"
                ,args.get("line_cd"),args.get("station_cd"),args.get("line_dir"),args.get("line_color"),args.get("line_kind"),args.get("line_type"),args.get("line_name"),args.get("line_name_a1"),args.get("line_number"));

        fr = new StopFragment();
        fr.setArguments(args);
        ft.addToBackStack(fr_tag);

        // Androidが5.0(API21)以上の場合、Fragment にエフェクトを設定する。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Slide slideFromStart = new Slide();
            Slide slideToEnd = new Slide();

            slideFromStart.setSlideEdge(Gravity.LEFT);
            slideToEnd.setSlideEdge(Gravity.RIGHT);

            fr.setEnterTransition(slideToEnd);
            fr.setExitTransition(slideFromStart);
            fr.setReturnTransition(slideToEnd);
            fr.setReenterTransition(slideFromStart);

        }
        ft.replace(R.id.layout_container, fr, fr_tag);
        ft.commit();
    }

    // Drops the progress dialog reference before cancelling, clears fileDownload and deletes the
    // temp file when one is given. onPause and onDownloadComplete pass null, so those paths delete
    // no file.
    @Override
    public final void cancelSurfaceFileDownload(File fileTmp,String dataset){
        String.format("downloadSurfaceFileCanceled dataset=%s", dataset);

        // ダウンロード中断
        if(fileDownload != null) {
            String.format("dismissProgress");
            fileDownload.progressDialog = null;
            fileDownload.cancel(true);
            fileDownload = null;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int FC = pref.getInt("FC", 0);
        String.format("downloadSurfaceFileCanceled load preferences FC=%d", FC);

        if(fileTmp != null) {

            // 削除するtempファイル名
            String fileName = fileTmp.getName();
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

    // Requests the app list; after 10 s the list fragment shows its not-found view if its view
    // exists.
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
        appListTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                appListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppListFragment appListFragment = (AppListFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_app_list_tag));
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

    // Requests up to 50 spots within ds 100000 of the map location.
    @Override
    public final void loadSpotList(String dataset, Location newMapLocation, float zoom_map) {
        String.format("loadSpotListByMapLocation dataset=%s",dataset);

        // 座標
        double lat = newMapLocation.getLatitude();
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

    // Loads station info by code. Stop, next and other station requests pop the map and handle
    // first; map station requests pop only the handle. An empty code still pops but sends nothing.
    @Override
    public final void loadStationInfo(String station_cd,String dataset) {

        String.format("loadStationInfoByStation station_cd=%s dataset=%s", station_cd, dataset);

        FragmentManager fm = this.getSupportFragmentManager();
        String fr_tag;

        switch (dataset) {
            case "stationInfoByStopStation":
            case "stationInfoByNextStation":
            case "stationInfoByOtherStation":

                fr_tag = getResources().getString(R.string.fr_map_tag);
                if (fm.findFragmentByTag(fr_tag) != null) {
                    fm.popBackStack(fr_tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                fr_tag = getResources().getString(R.string.fr_station_handle_tag);
                // Popping a tag that is not on the back stack pops nothing.
                fm.popBackStack(fr_tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                break;
            case "stationInfoByMapStation":
                fr_tag = getResources().getString(R.string.fr_station_handle_tag);
                fm.popBackStack(fr_tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            default:
                break;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String lc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
        String la = pref.getString("lang_a", getResources().getString(R.string.def_lang_cd));
        String.format("loadStationInfoByStation load preferences TMP_SC=%s", station_cd);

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
            stationInfoTimer = new Timer(true);
            stationInfoTimer.schedule(new TimerTask() {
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

    // Requests stops of a line from a station in direction dr; on timeout the stop fragment shows
    // its retry view if its view exists.
    @Override
    public final void loadStopInfo(String dataset, String line_cd, String station_cd, String line_dir)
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
        stopInfoTimer = new Timer(true);
        stopInfoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopInfoHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        StopFragment stopFragment = (StopFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_stop_tag));
                        boolean bAdded = (stopFragment != null && stopFragment.rootView != null);
                        if(bAdded){
                            stopFragment.showNotFoundRetry();
                        }
                    }
                });
            }
        }, 10 * 1000);

        // loadHttpJsonメソッドを実行
        loadHttpJson(args);

    }

    // Opens station content from the first row in layout_float. An empty list does nothing. When a
    // content fragment already exists, this call only pops it with everything above it and opens
    // none.
    @Override
    public final void dispStationContent(ArrayList<HashMap<String,String>> contentsList, String dataset)
    {
        String.format("openStationContentFragment dataset=%s",dataset);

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

            FragmentManager fm = this.getSupportFragmentManager();
            String fr_tag = getResources().getString(R.string.fr_station_content_tag);
            StationContentFragment fr_stci = (StationContentFragment)fm.findFragmentByTag(fr_tag);
            // The pop is queued; the station content found here is removed when it runs.
            if (fr_stci != null) {
                // fr_tagをバックスタックから削除
                fm.popBackStack(fr_tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {

                // FragmentTransactionの作成
                FragmentTransaction ft = fm.beginTransaction();

                fr_stci = new StationContentFragment();
                fr_stci.setArguments(args);
                ft.addToBackStack(fr_tag);

                // Androidが5.0(API21)以上の場合、Fragment にエフェクトを設定する。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Slide slideFromStart = new Slide();
                    Slide slideToEnd = new Slide();

                    slideFromStart.setSlideEdge(Gravity.LEFT);
                    slideToEnd.setSlideEdge(Gravity.RIGHT);

                    fr_stci.setEnterTransition(slideToEnd);
                    fr_stci.setExitTransition(slideFromStart);
                    fr_stci.setReturnTransition(slideToEnd);
                    fr_stci.setReenterTransition(slideFromStart);

                }

                ft.replace(R.id.layout_float, fr_stci, fr_tag);
                ft.commit();
            }
        }
    }

    // true shows a new cancellable LoadingDialogFragment tagged progress with empty title and
    // message; false finds it and calls onDismiss. Exceptions are swallowed, such as the
    // IllegalStateException a dialog show throws after state has been saved.
    @Override
	public final void showLoading(boolean bFlg)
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
                dialogFragment.setCancelable(true);
                // ダイアログのオープン
                dialogFragment.show(this.getSupportFragmentManager(),
                        "progress");
            } catch (Exception e) {
            }
        } else {
            try {
                // タグに合致するdialogFragmentを取得し、onDismiss()を実行
                LoadingDialogFragment progressFragment = (LoadingDialogFragment) this
                        .getSupportFragmentManager().findFragmentByTag("progress");
                if (progressFragment != null) {
                    progressFragment
                            .onDismiss(progressFragment.getDialog());
                }
            } catch (Exception e) {
            }
        }
	}

    // Opens the surface_no-th FILES entry in the current language, counting from 0 in the order
    // setDrawerList lists them. Its code and centre x and y go to TMP_, the zoom comes from
    // getSurfaceZoom, PLOT is cleared and judgeSurfaceDrawable decides the rest. A negative or too
    // large index shows the surface list failure in retry mode.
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
            while (mt.find()) {

                if(i_no == surface_no) {
                    bFound = true;

                    // Groups 7 and 8 are the centre x and y fields; if surface_ext were png, entry
                    // 3en_12.png|A|B|100|200|5000# gives TMP_FC 3, TMP_X 100 and TMP_Y 200.
                    int FC = Integer.parseInt(mt.group(1));
                    int X = Integer.parseInt(mt.group(7));
                    int Y = Integer.parseInt(mt.group(8));
                    float Z = getSurfaceZoom();

                    // 選択したサーフェスの座標を一時保存
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("TMP_FC", FC);
                    editor.putInt("TMP_X", X);
                    editor.putInt("TMP_Y", Y);
                    editor.putFloat("TMP_Z", Z);
                    editor.putBoolean("PLOT", false);
                    editor.commit();

                    String.format("dispSurfaceListResult save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f", FC, X, Y, Z);

                    // 設置状況を判定、表示
                    judgeSurfaceDrawable("dispSurfaceListResult");

                    break;
                }

                i_no++;
            }

        }

        if(!bFound) {
            // サーフェス一覧の取得失敗メッセージを表示
            String mes = getResources().getString(R.string.mes_surface_list_failure);
            showInstall(mes, "retry");
        }

    }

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
        // Decides how to show the surface named by TMP_FC. An empty FILES shows the retry install
        // screen. An entry whose file exists is shown: map datasets only store TMP_ as the current
        // position, the same surface and version is moved in place, anything else reopens or
        // creates the surface fragment. An entry whose file is missing is queued and downloaded.
        // No entry gives a toast, or the install list when no surface is selected.
        String methodName = "JudgeSurfaceDrawable";
        String log = String.format("%s dataset=%s", methodName, dataset);

        // 共通設定値の取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String sp_files = sp.getString("FILES", "");
        int sp_fc = sp.getInt("FC", 0);
        int sp_fv = sp.getInt("FV", 0);
        int sp_x = sp.getInt("X", 0);
        int sp_y = sp.getInt("Y", 0);
        float sp_z = sp.getFloat("Z", CommonSurface.getSurfaceZoom(MainActivity.this));
        int sp_tmp_fc = sp.getInt("TMP_FC", 0);
        int sp_tmp_x = sp.getInt("TMP_X", 0);
        int sp_tmp_y = sp.getInt("TMP_Y", 0);
        // TMP_Z falls back to 0 here, while the opening path below falls back to the default
        // surface zoom.
        float sp_tmp_z = sp.getFloat("TMP_Z", 0f);
        boolean sp_plot = sp.getBoolean("PLOT", false);
        String sp_lc = sp.getString("lang", getResources().getString(R.string.def_lang_cd));
        log = String.format("%s load preferences FC=%d FV=%d TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f LC=%s PLOT=%s", methodName, sp_fc, sp_fv, sp_tmp_fc, sp_tmp_x, sp_tmp_y, sp_tmp_z, sp_lc, sp_plot ? "Y" : "N");

        FragmentManager mfm = getSupportFragmentManager();
        mfm.beginTransaction();

        if (sp_files.length() > 0) {
            // A map pin on the current surface needs no redraw.
            if (sp_fc == sp_tmp_fc && dataset.equals("stationListByMapLocation")) {
                log = String.format("%s FC == TMP_FC", methodName);
                if(dataset.equals("stationListByMapLocation")) {
                    // 地図のドロップピンタップの場合、再描画不要
                    return;
                }
            }
            // Groups: 1 version, 2 dot and extension, 3 extension, 4 name, 5 summary, 6 to 8 x, y
            // and size. The lookbehind keeps TMP_FC 3 from matching inside 13en_.
            String pt_str = "(?<![0-9])" + sp_tmp_fc + sp_lc + "_([0-9]+)(\\.(" + getResources().getString(R.string.surface_ext) + "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)#";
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
                String data_files_str = "";
                for (int i = 0; i < data_files.length; i++) {
                    data_files_str = data_files_str + data_files[i] + "#";
                }
                log = String.format("%s data_files_str=%s", methodName, data_files_str);
                String pt_str2 = "(?<![0-9])" + file_name + "\\.(" + getResources().getString(R.string.surface_ext) + ")#";
                Pattern pt2 = Pattern.compile(pt_str2);
                log = String.format("%s pt2_str=%s", methodName, pt_str2);
                Matcher mt2 = pt2.matcher(data_files_str);
                if (mt2.find()) {
                    // From the map only the current-surface preferences change; FV, FE, FX and FY
                    // are reset and no fragment is touched.
                    if(dataset.equals("stationListByMapLocation")) {
                        // 地図のドロップピンタップの場合、画像のみ更新
                        // 共通設定値の更新
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("FC", sp_tmp_fc);
                        editor.putInt("FV", 0);
                        editor.putString("FE", "");
                        editor.putInt("FX", 0);
                        editor.putInt("FY", 0);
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
                            // FV 0 or the listed version means the same file is shown, so a
                            // visible surface is only moved and zoomed; a different version shows
                            // the refreshed toast and the surface is reopened below.
                            if (sp_fv == 0 || sp_fv == Integer.parseInt(surface_version)) {
                                // 位置・ズーム値更新のみ
                                log = String.format("%s surface_version is the same", methodName);
                                SurfaceFragment fr_surface = (SurfaceFragment) mfm.findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
                                if (fr_surface != null) {
                                    log = String.format("%s fr_surface != null", methodName);
                                    if (SurfaceFragment.surfaceView != null && SurfaceFragment.surfaceView.getVisibility() == View.VISIBLE) {
                                        log = String.format("%s vSurface is visible", methodName);
                                        fr_surface.moveSurfaceView(sp_tmp_x, sp_tmp_y, sp_tmp_z, sp_plot);
                                        return;
                                    }
                                }
                            }
                            else {
                                log = String.format("%s surface_version is different", methodName);
                                showToast(getResources().getString(R.string.mes_surface_refreshed));
                            }
                        }
                        // 以上のケースに該当しない場合、サーフェス画面を開く
                        String openMethodName = "openSurfaceFragment";
                        log = String.format("%s dataset=%s", openMethodName, dataset);
                        SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(this);
                        // The TMP_ values are read again; the branches above do not change them.
                        int open_fc = sp2.getInt("TMP_FC", 0);
                        int open_x = sp2.getInt("TMP_X", 0);
                        int open_y = sp2.getInt("TMP_Y", 0);
                        float open_z = sp2.getFloat("TMP_Z", CommonSurface.getSurfaceZoom(MainActivity.this));
                        boolean open_plot = sp2.getBoolean("PLOT", false);
                        log = String.format("%s load preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f PLOT=%s", openMethodName, open_fc, open_x, open_y, open_z, open_plot ? "Y" : "N");
                        // Opening from the surface list hides the plot.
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
                        // Leaving the install screen restores the toolbar and unlocks the drawer
                        // that showInstall hid and locked, and clears the whole back stack.
                        if (fr_install != null) {
                            transaction.remove(fr_install);
                            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            toolbar.setVisibility(View.VISIBLE);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            transaction.commit();
                        }
                        SurfaceFragment fr_surface = (SurfaceFragment) fm.findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
                        fm.beginTransaction();
                        if (fr_surface != null) {
                            //--- 既存のサーフェス画面を更新
                            fr_surface.loadSurfaceView();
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
                            // Clearing the stack makes the new surface the base screen with no
                            // entries above it.
                            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            transaction2.replace(R.id.layout_container, newFragment, getResources().getString(R.string.fr_surface_tag));
                            transaction2.commit();
                        }
                    }
                    showInstallList();
                } else {
                    // Without an extension the entry cannot be downloaded; only the error toast
                    // shows.
                    if (file_ext == null) {
                        showToast(getResources().getString(R.string.mes_surface_err));
                    }
                    else {
                        // 該当ファイルがローカルに存在しない場合
                        // 共通設定値の更新
                        SharedPreferences.Editor editor = sp.edit();
                        // TMP_ points back at the current surface, so a failed download leaves it
                        // there; the target's position rides in the DOWNLOADS tail and
                        // saveSurfaceFile restores it to TMP_ after a successful download. For
                        // example target 7 at 50,60 with current 3: TMP_FC becomes 3 now and 7
                        // again after the save.
                        editor.putInt("TMP_FC", sp_fc);
                        editor.putInt("TMP_X", sp_x);
                        editor.putInt("TMP_Y", sp_y);
                        editor.putFloat("TMP_Z", sp_z);
                        editor.commit();
                        log = String.format("%s save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f", methodName, sp_fc, sp_x, sp_y, sp_z);

                        // 対象ファイルが未ダウンロード状態の場合、ダウンロード処理開始
                        if (fileDownload == null) {
                            // This one entry replaces the whole DOWNLOADS list, with x, y and zoom
                            // appended after the five entry fields; nothing starts while another
                            // download runs.
                            String downloads = file_name + "." + file_ext + "|" + mt.group(4) + "|" + mt.group(5) + "|" + mt.group(6) + "|" + mt.group(7) + "|" + mt.group(8) + "|"
                                    + Integer.toString(sp_tmp_x) + "|" + Integer.toString(sp_tmp_y) + "|" + Float.toString(sp_tmp_z) + "#";
                            // 共通設定値の更新
                            SharedPreferences.Editor editor2 = sp.edit();
                            editor2.putString("DOWNLOADS", downloads);
                            editor2.commit();
                            log = String.format("%s save preferences DOWNLOADS=%s", methodName, downloads);
                            downloadSurfaceFile(dataset);
                        }
                    }
                }
            } else {
                if(dataset.equals("stationListByMapLocation")) {
                    // 地図のドロップピンタップの場合、何もしない
                    return;
                }else if (sp_fc > 0) {
                    showToast(getResources().getString(R.string.mes_no_surface));
                } else {
                    // 共通設定値の更新
                    SharedPreferences.Editor editor = sp.edit();
                    // No surface selected: TMP_ is zeroed and the install list asks for a
                    // selection.
                    editor.putInt("TMP_FC", 0);
                    editor.putInt("TMP_X", 0);
                    editor.putInt("TMP_Y", 0);
                    editor.commit();
                    showInstallList(getResources().getString(R.string.mes_no_surface));
                }
            }
        }else {
            log = String.format("%s surface list = null", methodName);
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
        // A mode containing retry resets FC and the stored position and zoom, so resumeSurface
        // later takes its no-surface path. Then photo, map, weather, about and stop fragments are
        // removed, a surface is removed with the whole back stack, and the install fragment is
        // updated in place when its view exists or created with the toolbar hidden and the drawer
        // locked closed.
        String methodName = "dispInstall";
        String log = String.format("%s mes=%s mode=%s", methodName, mes, mode);

        // Matched as a substring, so any mode containing retry triggers the reset.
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
            editor.putFloat("Z", CommonSurface.getSurfaceZoom(MainActivity.this));
            editor.commit();
            log = String.format("%s save preferences FC=%d FV=%d FE=%s FX=%d FY=%d X=%d Y=%d Z=%.2f", methodName, 0, 0, "", 0, 0, 0, 0, CommonSurface.getSurfaceZoom(MainActivity.this));
        }

        // ★ 現在表示中のFragmentを非表示にする
        // マネージャー、トランザクション、ビュー生成＆レイアウトに追加
        FragmentManager mfm = getSupportFragmentManager();
        FragmentTransaction transaction = mfm.beginTransaction();
        //--- フォト一覧画面を非表示
        Fragment fr_photo_grid = mfm.findFragmentByTag(getResources().getString(R.string.fr_photo_grid_tag));
        if (fr_photo_grid != null) {
            transaction.remove(fr_photo_grid);
        }
        //--- フォト詳細画面を非表示
        Fragment fr_photo_pager = mfm.findFragmentByTag(getResources().getString(R.string.fr_photo_pager_tag));
        if (fr_photo_pager != null) {
            transaction.remove(fr_photo_pager);
        }
        //--- 地図画面を非表示
        Fragment fr_map = mfm.findFragmentByTag(getResources().getString(R.string.fr_map_tag));
        if (fr_map != null) {
            transaction.remove(fr_map);
        }
        //--- 天気画面を非表示
        Fragment fr_weather = mfm.findFragmentByTag(getResources().getString(R.string.fr_weather_tag));
        if (fr_weather != null) {
            transaction.remove(fr_weather);
        }
        //--- アプリ情報画面を非表示
        Fragment fr_about = mfm.findFragmentByTag(getResources().getString(R.string.fr_about_tag));
        if (fr_about != null) {
            transaction.remove(fr_about);
        }
        //--- 停車駅一覧画面を非表示
        Fragment fr_stop = mfm.findFragmentByTag(getResources().getString(R.string.fr_stop_tag));
        if (fr_stop != null) {
            transaction.remove(fr_stop);
        }
        //--- トランザクション実行
        transaction.commit();

        //--- サーフェス画面表示中の場合、スタックをクリアして、フラグメントを除去
        Fragment fr_surface = mfm.findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
        if (fr_surface != null) {
            transaction = mfm.beginTransaction();
            transaction.remove(fr_surface);
            //--- スタックをクリア
            mfm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.commit();
        }

        // インストール画面を開く
        String openMethodName = "openInstallFragment";
        log = String.format("%s mes=%s mode=%s", openMethodName, mes, mode);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction2 = fm.beginTransaction();
        InstallFragment fr_install = (InstallFragment) fm.findFragmentByTag(getResources().getString(R.string.fr_install_tag));
        // rootView is set once the fragment has built its view; without it a fresh fragment is
        // created.
        if (fr_install != null && fr_install.rootView != null) {
            //--- 表示中のインストール画面を更新
            fr_install.setContents(mes, mode);
        } else {
            //--- ツールバーを隠し、ドロワーをロックして新規表示
            toolbar.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            Bundle args = new Bundle();
            args.putString("mes", mes);
            args.putString("mode", mode);
            InstallFragment newFragment = new InstallFragment();
            newFragment.setArguments(args);
            // The back stack is cleared so the install screen is the base screen.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction2.replace(R.id.layout_container, newFragment, getResources().getString(R.string.fr_install_tag));
            transaction2.commit();
        }
    }

    /**
     * openMapFragment（MapFragment表示）
     *
     * @param station_list
     * @param dataset
     */
    @Override
    public final void openMap(ArrayList<HashMap<String, String>> station_list, String dataset) {
        // Opens the map at the first row's lon, lat and zm; station_list must not be empty.
        // Station-info datasets also pass the station or spot to mark on it.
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
        transaction.replace(R.id.layout_container, newFragment, tag);
        // clearBackStackFragments queued its pop before this commit, so the pop runs first and the
        // map ends up as the only back stack entry.
        transaction.commit();
    }

	Handler surfaceInfoHandler = new Handler();

	// Stores Y or N in ext_app_twitter; setBottomSheetOpen logs out of Twitter when it finds N.
	final void saveExtAppTwitterSetting(boolean onoff_flg_ext_app_twitter) {

		String onoff_flg_ext_app_twitter_str;

		if (onoff_flg_ext_app_twitter) {
			onoff_flg_ext_app_twitter_str = "Y";
		} else {
			onoff_flg_ext_app_twitter_str = "N";
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("ext_app_twitter", onoff_flg_ext_app_twitter_str);
		editor.commit();

		String.format("toggleExtAppTwitterSetting save preferences ext_app_twitter=%s", onoff_flg_ext_app_twitter_str);

	}

    // Pops the top back stack entry and reports the back press as handled.
    public final boolean handleBack() {
        FragmentManager frman = getSupportFragmentManager();
        frman.popBackStack();
        return true;
    }

	// Only closes the loading dialog.
	public final void refreshSurfaces() {
		dismissProgressDialog();
	}

    // Collapses and unfocuses the search view, clears the back stack, then after 1 s loads the
    // station with stationInfoByQueryStation. A new call cancels the pending delay, so only the
    // last chosen station loads; onPause also cancels it.
    @Override
	public final void showStationInfo(final String station_cd) {

		String.format("loadStationInfoByQueryStation station_cd=%s", station_cd);

		// コンソールが開いている場合は閉じる
		if (!searchView.isIconified()) {
			searchView.onActionViewCollapsed();
		}

		// 検索文字列のフォーカスをはずす。（入力状態を解除する）
		searchView.clearFocus();

		// バックスタックのフラグメントをクリアする
		clearBackStackFragments();

		// 1秒待機して駅情報を表示する。
		if (stationInfoDelayTimer != null) stationInfoDelayTimer.cancel();
		stationInfoDelayTimer = new Timer(true);
		stationInfoDelayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				loaderHandler.post(new Runnable() {
					public void run() {
						loadStationInfo(station_cd, "stationInfoByQueryStation");
					}
				});
			}
		}, 1000);
	}

    // Requests the station's name for Twitter, with the mother language code. The previous name
    // timer is cancelled and the latest loader destroyed first. On timeout a not-found view with a
    // retry button is added to the Twitter fragment; errors while adding it are swallowed.
    @Override
	public final void requestStationName(final String station_cd, final String dataset) {

		String.format("loadStationNameByStation station_cd=%s dataset=%s", station_cd, dataset);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String lang = pref.getString("lang", getResources().getString(R.string.def_lang_cd));

		Bundle args = new Bundle();
		args.putString("dataset", dataset);
		args.putString("script", "station_name_by_station.php");
		args.putString("sc", station_cd);
		args.putString("cc", getResources().getString(R.string.country_cd));
		args.putString("lc", lang);
		args.putString("lm", getResources().getString(R.string.mother_lang_cd));

		if (stationNameTimer != null) {
			stationNameTimer.cancel();
			stationNameTimer.purge();
			stationNameTimer = null;
		}

		// Destroys the loader of the most recently started request, whatever its dataset, and
		// closes the loading dialog.
		destroyLoader(loaderId);

		stationNameTimer = new Timer(true);
		stationNameTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				stationNameHandler.post(new Runnable() {
					public void run() {

						final TwitterFragment twitter_fragment = getTwitterFragment();
						if (twitter_fragment != null) {

							String.format("loadStationNameFailure dataset=%s", dataset);

							try {

								LayoutInflater lf = twitter_fragment.getActivity().getLayoutInflater();
								View vw = lf.inflate(R.layout.not_found_retry, null);

								twitter_fragment.outerLayout.addView(vw);
								twitter_fragment.notFoundMessage = (TextView) twitter_fragment.outerLayout.findViewById(R.id.mes_not_found);
								twitter_fragment.retryButton = (Button) twitter_fragment.outerLayout.findViewById(R.id.bt_not_found_retry);
								twitter_fragment.retryButton.setOnClickListener(new RetryClickListener(twitter_fragment));

							} catch (Exception e) {
								String.format("loadStationNameFailure cannot display not_found retry");
							}

						} else {
							String.format("loadStationNameByStation fr_twitter is not existing");
						}

					}
				});
			}
		}, 10 * 1000);

		loadHttpJson(args);

	}

    // Rebuilds FILES and DOWNLOADS from the server's surface list, checked against the app files.
    // Per code and language only the first listed entry counts. An exact version on disk goes to
    // FILES; an older version on disk goes to DOWNLOADS only; no file at all goes to FILES and
    // shows the download icon. Then files are cleaned, the drawer rebuilt, and install resumes the
    // surface while update checks downloads.
    public final void updateSurfaceInfosOnLoad(ArrayList<HashMap<String, String>> data_list, String dataset) {

		String.format("updateSurfaceInfosOnLoad dataset=%s", dataset);

		if (dataset.equals("installSurfaceInfos")) {
			// An install response is handled only while installTimer is set; cancelling it here
			// also stops the 10-second failure toast.
			if (installTimer == null) return;
			installTimer.cancel();
			installTimer.purge();
			installTimer = null;
		}

		// An empty list leaves the stored FILES and DOWNLOADS unchanged.
		if (data_list.size() > 0) {

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			String TARGET_FILE_EXT = getResources().getString(R.string.surface_ext);

			String FILES_str = "";
			String DOWNLOADS_str = "";
			String pattern_str = "";

			// すでにダウンロード済みのファイルリストを取得する
			String[] data_files = this.fileList();
			String data_files_str = "";

			for (int i = 0; i < data_files.length; i++) {
				data_files_str += data_files[i] + "#";
			}
			String.format("updateSurfaceInfosOnLoad data_files_str=%s", data_files_str);

			for (int seq = 0; seq < data_list.size(); seq++) {

				String surface_cd = data_list.get(seq).get("surface_cd");
				String lang_cd = data_list.get(seq).get("lang_cd");
				String surface_version = data_list.get(seq).get("surface_version");
				String file_ext = data_list.get(seq).get("file_ext");
				String surface_name = data_list.get(seq).get("surface_name");
				String surface_summary = data_list.get(seq).get("surface_summary");
				int pos_x_center = Integer.parseInt(data_list.get(seq).get("pos_x_center"));
				int pos_y_center = Integer.parseInt(data_list.get(seq).get("pos_y_center"));
				long file_size = Long.parseLong(data_list.get(seq).get("file_size"));

				String file_name = surface_cd + lang_cd + "_" + surface_version;
				// The entry format of FILES and DOWNLOADS: code, language, underscore, version,
				// dot and extension, then name, summary, centre x, centre y and file size
				// separated by |, ending with #.
				String file_str = surface_cd + lang_cd + "_" + surface_version + "." + file_ext + "|" + surface_name + "|" + surface_summary + "|" + pos_x_center + "|" + pos_y_center + "|" + Long.toString(file_size) + "#";

				// find() searches everything added so far (no digit before the code), so if
				// data_list repeats a code and language, only the first entry is placed.
				pattern_str = "(?<![0-9])" + surface_cd + lang_cd + "_([0-9]+)";
				Pattern p = Pattern.compile(pattern_str);
				Matcher m1 = p.matcher(DOWNLOADS_str);
				Matcher m2 = p.matcher(FILES_str);
				if (!m1.find() && !m2.find()) {
					// DOWNLOADSにもFILESにも未登録の場合のみ処理する
					pattern_str = "(?<![0-9])" + surface_cd + lang_cd + "_([0-9]+)\\.(" + TARGET_FILE_EXT + ")#";
					Pattern p2 = Pattern.compile(pattern_str);
					Matcher m2_2 = p2.matcher(data_files_str);
					// If surface_ext were png and 3en_11.png is on disk while the server lists
					// version 12, the entry is queued for download.
					if (m2_2.find()) {
						// 保存済みのバージョンと異なればDOWNLOADSに追加する
						if (!surface_version.equals(m2_2.group(1))) {
							//DOWNLOADS
							DOWNLOADS_str += file_str;

							String.format("updateSurfaceInfosOnLoad content[%d] file(%s) is added to DOWNLOADS", seq, file_name);
						}

					}
				}

				// An older file alone keeps the entry out of FILES, so cleanUpDataFiles below
				// deletes that file because FILES has no entry for it.
				Matcher m4 = p.matcher(FILES_str);
				if (!m4.find()) {
					pattern_str = "(?<![0-9])" + surface_cd + lang_cd + "_" + surface_version + "\\.(" + TARGET_FILE_EXT + ")#";
					Pattern p3 = Pattern.compile(pattern_str);
					Matcher m3_1 = p3.matcher(data_files_str);
					if (m3_1.find()) {

						//FILES
						FILES_str += file_str;

						String.format("updateSurfaceInfosOnLoad content[%d] file(%s) is added to FILES (exists)", seq, file_name);
					} else {
						pattern_str = "(?<![0-9])" + surface_cd + lang_cd + "_([0-9]+)\\.(" + TARGET_FILE_EXT + ")#";
						Pattern p3_2 = Pattern.compile(pattern_str);
						Matcher m3_2 = p3_2.matcher(data_files_str);
						if (!m3_2.find()) {
							//FILES
							FILES_str += file_str;

							String.format("updateSurfaceInfosOnLoad content[%d] file(%s) is added to FILES (no-exists)", seq, file_name);

						}
					}
				}

			}

			SharedPreferences.Editor editor = pref.edit();

			editor.putString("FILES", FILES_str);
			String.format("updateSurfaceInfosOnLoad save preferences FILES=%s", FILES_str);

			// A running download keeps its DOWNLOADS list, so the chain in onDownloadComplete is
			// not disturbed.
			if (fileDownload == null) {
				editor.putString("DOWNLOADS", DOWNLOADS_str);
				String.format("updateSurfaceInfosOnLoad save preferences DOWNLOADS=%s", DOWNLOADS_str);
			}
			editor.commit();

		}

		cleanUpDataFiles();

		setDrawerList();

		if (dataset.equals("installSurfaceInfos")) {
			resumeSurface();
		} else {
			if (dataset.equals("updateSurfaceInfos")) {
				checkDownloadStatus(dataset);
			}
		}

	}

    // Starts the surface list request unless a floating layout is shown. With FILES empty this is
    // a first install: the installing screen opens and asset files matching stationCodePattern are
    // copied to the files directory. DOWNLOADS is cleared and the drawer rebuilt before the
    // request.
    @Override
	public final void updateSurfaceInfos() {

		if (getLayoutFloatStatus() > 0) {
			return;
		}

		String country_cd = getResources().getString(R.string.country_cd);
		String pref_cd = "";

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String FILES = pref.getString("FILES", "");
		String lang = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
		String dataset;

		if (FILES.length() > 0) {
			dataset = "updateSurfaceInfos";
		} else {
			dataset = "installSurfaceInfos";

			String mes = getResources().getString(R.string.mes_installing);
			showInstall(mes, "");

			// アセットバンドルから駅舎データ画像ファイルをコピーする
			AssetManager assetMng = getResources().getAssets();
			try {
				// The first IOException ends the copy loop and is otherwise ignored.
				String asset_files[] = assetMng.list("");

				String.format("copySurfaceFilesFromAssetsToDatas asset_files.length=%d", Integer.valueOf(asset_files.length));

				// 駅情報ファイルのみコピー対象とする
				for (int num = 0; num < asset_files.length; num++) {

					String.format("copySurfaceFilesFromAssetsToDatas asset_files[%d]=%s", Integer.valueOf(num), asset_files[num]);

					Matcher m1 = stationCodePattern.matcher(asset_files[num]);
					if (m1.find()) {
						String tmp_asset_file_name = asset_files[num];

						String.format("copySurfaceFilesFromAssetsToDatas copying file(%s) from asset to data area", tmp_asset_file_name);

						InputStream fileInputStream = getAssets().open(tmp_asset_file_name);
						copyFileUsingBufferedStream(fileInputStream, tmp_asset_file_name);

					}

				}

			} catch (IOException e) {
				e.getMessage();
			}

		}

		SharedPreferences.Editor editor = pref.edit();
		editor.putString("DOWNLOADS", "");
		editor.commit();
		String.format("updateSurfaceInfos save preferences DOWNLOADS=%s", "");

		setDrawerList();

		String ex = "";
		// ex is sent only when surface_ext is a single extension; with alternatives such as a|b it
		// is empty.
		if (getResources().getString(R.string.surface_ext).indexOf("|") < 0) {
			ex = getResources().getString(R.string.surface_ext);
		}

		Bundle args = new Bundle();
		args.putString("dataset", dataset);
		// fc is sent as an empty value.
		args.putString("fc", pref_cd);
		args.putString("cc", country_cd);
		args.putString("lc", lang);
		args.putString("ex", ex);
		args.putString("script", "surface_version.php");

		String.format("updateSurfaceInfos cc=%s lc=%s ex=%s dataset=%s", country_cd, pref_cd, ex, dataset);

		// Only the install path has a failure message with Retry; it shows after 10 seconds unless the response
		// handler cancels it first.
		if (dataset.equals("installSurfaceInfos")) {
			installTimer = new Timer(true);
			installTimer.schedule(new TimerTask() {
				@Override
				public void run() {

					installHandler.post(new Runnable() {
						public void run() {
							showInstall(getResources().getString(R.string.mes_surface_download_failure), "retry");

						}
					});
				}

			}
					, 10 * 1000);
		}

		loadHttpJson(args);

		// The update path resumes the stored surface right away instead of waiting for the reply.
		if (dataset.equals("updateSurfaceInfos")) {
			resumeSurface();
		}

	}

    // Searches stations by name. The previous list timer is cancelled and the latest loader
    // destroyed, so an older request's reply is no longer delivered.
    @Override
	public final void searchStations(String station_name) {

		String.format("loadStationListByName station_name=%s", station_name);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String lang = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
		String lang_a = pref.getString("lang_a", getResources().getString(R.string.def_lang_cd));

		Bundle args = new Bundle();
		args.putString("dataset", "stationListByName");
		args.putString("script", "station_list_by_name.php");
		args.putString("q", station_name);
		args.putString("cc", getResources().getString(R.string.country_cd));
		args.putString("lc", lang);
		args.putString("la", lang_a);

		if (stationListTimer != null) {
			stationListTimer.cancel();
			stationListTimer.purge();
			stationListTimer = null;
		}

		destroyLoader(loaderId);

		stationListTimer = new Timer(true);
		stationListTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				stationListHandler.post(new Runnable() {
					public void run() {

						ListView lv = (ListView) findViewById(R.id.station_list);
						lv.getVisibility();

					}
				});
			}
		}, 10 * 1000);

		loadHttpJson(args);

	}

    // Hides the sheet; this needs setHideable(true), which onCreate sets before the first call.
    @Override
	public final void closeBottomSheetTwitter() {
		String.format("closeBottomSheetTwitter");
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
	}

	// ToastにMessageを表示するメソッド
	public final void showToast(final String message) {
		// Built on the application context and reused, so a new message replaces the text of one
		// still shown.
		if (toast == null)
			// Toastが空の時初期化処理
			toast = Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_SHORT);
		else
			toast.setText(message);

		toast.show();

	}

    // popBackStack with null and the inclusive flag queues removal of every back stack entry; it
    // runs later on the main thread, so counts read right after can still show the old entries.
    @Override
	public final void clearBackStackFragments() {

		FragmentManager frman = getSupportFragmentManager();
		frman.beginTransaction();

		String.format("clearBackStackFragments before iBackStackCount=%d", frman.getBackStackEntryCount());

		// バックスタックに積まれているフラグメントトランザクションをクリアする
		frman.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		String base_fragment_names[] = {
				getResources().getString(R.string.fr_photo_pager_tag)
				, getResources().getString(R.string.fr_photo_grid_tag)
				, getResources().getString(R.string.fr_weather_tag)
				, getResources().getString(R.string.fr_about_tag)
				, getResources().getString(R.string.fr_stop_tag)
				, getResources().getString(R.string.fr_station_content_tag)
				, getResources().getString(R.string.fr_station_handle_tag)
				, getResources().getString(R.string.fr_query_tag)
		};

		for (int num = 0; num < base_fragment_names.length; num++) {
			if (frman.findFragmentByTag(base_fragment_names[num]) != null) {
				String.format("clearBackStackFragments %s is existing, so remove it", base_fragment_names[num]);
			}
		}

		String.format("clearBackStackFragments after iBackStackCount=%d", frman.getBackStackEntryCount());

	}

	// Current-location timeout in milliseconds: 20 s.
	private static final int LOCATION_TIMEOUT = 20000;

	// The station info, photo grid, Twitter and weather fragments live as fields of the station
	// content fragment; each getter returns null once that fragment is gone.
	public StationInfoFragment getStationInfoFragment(){
		StationContentFragment stationContentFragment = (StationContentFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));

		if(stationContentFragment != null){
			return stationContentFragment.stationInfoFragment;
		}

		return null;
	}

	public PhotoGridFragment getPhotoGridFragment(){
		StationContentFragment stationContentFragment = (StationContentFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));

		if(stationContentFragment != null) {
			return stationContentFragment.photoGridFragment;
		}

		return null;

	}

	public TwitterFragment getTwitterFragment(){
		StationContentFragment stationContentFragment = (StationContentFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));

		if(stationContentFragment != null) {
			return stationContentFragment.twitterFragment;
		}

		return null;
	}

	public WeatherFragment getWeatherFragment(){
		StationContentFragment stationContentFragment = (StationContentFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));

		if(stationContentFragment != null) {
			return stationContentFragment.weatherFragment;
		}else
			return null;
	}

	// Starts from CommonSurface's default zoom; with a visible surface it prefers getZoomTo and
	// uses the current zoom when that is 0.
	public float getSurfaceZoom(){
		float zoom = CommonSurface.getSurfaceZoom(this);

		// prefer the zoom of the visible surface view
		if((SurfaceFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_surface_tag)) != null
				&& SurfaceFragment.surfaceView != null && SurfaceFragment.surfaceView.getVisibility() == View.VISIBLE){
			if(SurfaceFragment.surfaceView.getZoomTo() != 0.0F)
				zoom = SurfaceFragment.surfaceView.getZoomTo();
			else
				zoom = SurfaceFragment.surfaceView.getZoom();
		}

		String.format("getSurfaceZoom z=%.2f", zoom);

		return zoom;
	}


	// Code 140 goes to the Twitter login button. Code 101 comes from the settings screen; with
	// RESULT_OK it removes the surface position, TMP_ and PLOT keys, then finishes and starts a
	// new MainActivity so onCreate applies the settings.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		String.format("onActivityResult requestCode=%d resultCode=%d", new Object[]{requestCode, resultCode});


		if(requestCode == 140){
			loginButton.onActivityResult(requestCode, resultCode, intent);

		}else if(requestCode == 101 && resultCode == RESULT_OK){

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

			SharedPreferences.Editor editor = settings.edit();
			editor.remove("FC");
			editor.remove("X");
			editor.remove("Y");
			editor.remove("Z");

			editor.remove("TMP_FC");
			editor.remove("TMP_X");
			editor.remove("TMP_Y");
			editor.remove("TMP_Z");

			editor.remove("PLOT");
			editor.remove("EXT_APP_TWITTER");

			editor.commit();

			finish();
			Intent intent2 = new Intent(this, MainActivity.class);
			startActivity(intent2);
		}

	}

	// Logged in means an active Twitter session exists.
	@Override
	public boolean getTwitterLogin(){
		String.format("getTwitterLogin");

		Session session = Twitter.getSessionManager().getActiveSession();

		String.format("getTwitterLogin TwitterSession=%s", (session != null) ? "Y":"N");

		if(session != null){
			TwitterAuthToken token = (TwitterAuthToken) session.getAuthToken();

			String.format("getTwitterLogin twitter authorized token=%s secret=%s", new Object[]{token.token, token.secret});
		}

		if(session != null)
			return true;
		else
			return false;
	}

	// Back first closes a visible station search list, then an open drawer; otherwise it may show
	// an interstitial ad when func_ad_admob is set, then does the default back handling.
	@Override
	public void onBackPressed() {

		ListView listView = (ListView)findViewById(R.id.station_list);
		if(listView.getVisibility() == View.VISIBLE) {
			searchView.onActionViewCollapsed();

			findViewById(R.id.layout_parent).setVisibility(View.VISIBLE);
			return;
		}

		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawer(drawerList);
			return;
		}

		String.format("onBackPressed iBackStackCount=%d", getSupportFragmentManager().getBackStackEntryCount());

		if (getResources().getBoolean(R.bool.func_ad_admob))
			CommonAd.showInterstitial(getResources().getInteger(R.integer.ad_interstitial_odds), this);

		super.onBackPressed();
	}

	// Decides whether a download may start and reports through checkDownloadStatusResult. A
	// running download, no network or a refusal count as failure. download_auto N asks every time,
	// W asks off Wi-Fi; the background updateSurfaceInfos and stationListByMapLocation actions
	// fail instead of asking.
	public final void checkDownloadStatus(final String actionCode) {


		String.format("checkDownloadStatus dataset=%s", actionCode);

		// check downloading now
		if (fileDownload != null) {
			checkDownloadStatusResult(actionCode, false);
			return;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		String download_auto = settings.getString("download_auto", "");
		String str_downloads = settings.getString("DOWNLOADS", "");

		String.format("checkDownloadStatus load preferences download_auto=%s DOWNLOADS=%s", (download_auto), str_downloads);

		int download_count = 0;

		// check download  count
		if(str_downloads.length() > 0){
			// Entries end in #, so two pending surfaces give a count of 2.
			download_count = str_downloads.length() - str_downloads.replaceAll("#", "").length();
		}


		if(actionCode.equals("updateSurfaceAll") && download_count == 0) {
			showToast(getResources().getString(R.string.mes_all_surface_latest));
			return;
		}

		// check connecting
		boolean isConnected = false;
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if(activeNetwork == null) {
			isConnected = false;

			String.format("checkDownloadStatus network info is null");

		}else {
			isConnected = activeNetwork.isConnectedOrConnecting();
			if(!isConnected){

				String.format("checkDownloadStatus not connected");

			}
		}

		// no connect
		if(!isConnected){

			// These toasts come on top of the failure handling in checkDownloadStatusResult; the
			// surface list, for example, also gets the retry install screen.
			switch (actionCode) {
				case "dispSurfaceListResult":
					showToast(getResources().getString(R.string.mes_surface_err));
					break;
				case "updateSurfaceAll":
					showToast(getResources().getString(R.string.mes_surface_download_failure));
					break;
			}

			checkDownloadStatusResult(actionCode, false);

			return;
		}

		// connect
		String networkType = activeNetwork.getTypeName();

		String.format("checkDownloadStatus network connecting(%s)", networkType);

		// getTypeName is WIFI on Wi-Fi; with download_auto W on a mobile connection, for example,
		// the user is asked.
		boolean isMes = false;

		// check wifi status
		if(download_auto.equals("N"))
			isMes = true;
		else if(download_auto.equals("W") && !networkType.equals("WIFI"))
			isMes = true;

		if(isMes) {
			switch (actionCode) {
				case "updateSurfaceInfos":
				case "stationListByMapLocation":
					checkDownloadStatusResult(actionCode, false);
					return;
			}

			// setCancelable(false) leaves only Yes or No to close the dialog, so one of the two
			// results is reported.
			new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.mes_confirm_surface_download))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							dialog.dismiss();
							checkDownloadStatusResult(actionCode, true);
						}
					})
					.setNegativeButton(getResources().getString(R.string.bt_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							dialog.cancel();

							checkDownloadStatusResult(actionCode, false);
						}
					})
					.show();
		} else
			checkDownloadStatusResult(actionCode, true);

	}


	// Starts a single GPS fix. A request already waiting returns at once. The back stack is
	// cleared, a message or install screen shows, and without location permission request code
	// 1001 is used, whose grant calls this again. The fix goes to
	// loadStationInfoByCurrentLocation; after 20 s the timeout reports failure.
	@Override
	public void getCurrentLocation() {

		if(locationTimeoutTimer != null)
			return;

		clearBackStackFragments();


		// for gps search
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			try {
				LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
				// A device without a GPS provider fails at once.
				if(gpsProvider == null) {
					getCurrentLocationFailure();
					return;
				}

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				int FC = settings.getInt("FC", 0);

				String.format("getCurrentLocation load preferences FC=%d", FC);

				if(FC > 0)
					showToast(getResources().getString(R.string.mes_find_location));
				else
					showInstall(getResources().getString(R.string.mes_find_location), "");

				boolean isGranted = (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

				if(!isGranted){
					commonSurface.requestLocationPermission(this, 1001);
					return;
				}
				// A null Looper delivers the fix on the calling thread's looper, here the main
				// thread.
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener = new LocationListener() {

					public void onLocationChanged(Location location) {
						loadStationInfoByCurrentLocation(MainActivity.this, location);
					}

					public void onProviderDisabled(String provider) {
					}

					public void onProviderEnabled(String provider) {
					}

					public void onStatusChanged(String provider, int status, Bundle extras) {
					}
				}, null);

			} catch (Exception e) {
				getCurrentLocationFailure();
				return;
			}

			// The timeout is armed only after the request is issued. The provider-missing,
			// permission and failed-request paths return earlier, so they never leave a timer
			// behind that would block later calls.
			locationTimeoutTimer = new Timer(true);
			locationTimeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {

					// タイマー実行時に処理時間の長いメソッドを実行したとき
					// "Can't create handler inside thread that has not called Looper.prepare()"というエラーが出るとき
					// 次のようにHandlerを使います。
					toastHandler.post(new Runnable() {
						@Override
						public void run() {
							getCurrentLocationFailure();
						}
					});

				}
			}, LOCATION_TIMEOUT);

		}



	}

	// Stops any waiting location request and pending station info timeout. With a surface selected
	// a toast shows; with two or more FILES entries the install list opens; otherwise
	// dispSurfaceListResult(0) opens the first entry, or shows the retry screen when FILES is
	// empty.
	public void getCurrentLocationFailure(){

		if(locationTimeoutTimer != null)
			cancelLocationTimeout();
		if (locationListener != null)
			stopLocationUpdates();

		// タイマーがあったら停止
		if(stationInfoTimer!=null) {
			stationInfoTimer.cancel();
			stationInfoTimer.purge();
			stationInfoTimer = null;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int FC = settings.getInt("FC", 0);
		String FILES = settings.getString("FILES", "");

		String.format("getCurrentLocationFailure load preferences FC=%d FILES=%s", new Object[]{FC, FILES});

		if(FC > 0)
			showToast(getResources().getString(R.string.mes_no_location));
		else if(FILES.length() - FILES.replaceAll("#", "").length() >= 2)
			showInstallList(getResources().getString(R.string.mes_no_location));
		else{
			dispSurfaceListResult(0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
	}

	// An empty adapter counts as having the list, so nothing is added before setDrawerList has
	// filled it; otherwise any row with an app_ code counts.
	public final boolean hasDrawerAppList(){
		int count = drawerAdapter.getCount();

		if(count == 0)
			return true;

		Pattern pattern = Pattern.compile("^app_([0-9]+)$");
		for(int i = 0; i < count; i++){
			HashMap<String,String> hashMap = (HashMap<String, String>)drawerAdapter.getItem(i);
			if(hashMap.get("code") != null && pattern.matcher(hashMap.get("code")).find() ){
				String.format("isExistDrawerAppList app list is already existing (%d; %s)", i, hashMap.get("code"));

				return true;
			}
		}

		return false;
	}

	// Cancelling and clearing lets getCurrentLocation start a new request.
	public final void cancelLocationTimeout(){
		if(locationTimeoutTimer != null){
			locationTimeoutTimer.cancel();
			locationTimeoutTimer.purge();
			locationTimeoutTimer = null;
		}
	}

	// Order matters: setIntentValue stores launch extras that initSetting reads, initSetting
	// chooses lang and sets connectivityManager before initViews builds the drawer, and
	// updateSurfaceInfos sends the first request once the views exist.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		commonSurface = new CommonSurface(getApplicationContext());

		setContentView(R.layout.main);
		
		setIntentValue();
		initSetting();

		initViews(savedInstanceState);

		initAds();

		initAppRate(this);
		CommonSurface.initImageLoader(getApplicationContext());

		LoaderManager.getInstance(this);
        
		InstallFragment installFragment = (InstallFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_install_tag));
		// After recreation a restored install fragment needs the toolbar hidden and drawer locked
		// again, as showInstall set them.
		if(savedInstanceState != null && installFragment != null){
			toolbar.setVisibility(View.GONE);
			// locked closed
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		// Bottom sheet asking for the Twitter login
		bottomSheetTwitter = (LinearLayout) findViewById(R.id.bottom_sheet_twitter);
		bottomSheetTitle = (TextView) findViewById(R.id.bottom_sheet_title_twitter);
		bottomSheetNotice = (TextView) findViewById(R.id.bottom_sheet_notice_twitter);
		loginButton = (TwitterLoginButton) findViewById(R.id.bottom_sheet_login_twitter);
		actionButton = (Button) findViewById(R.id.bottom_sheet_cancel_twitter);
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetTwitter);
		bottomSheetBehavior.setHideable(true);
		closeBottomSheetTwitter();
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
			}
		});

		final String extAppName = getResources().getString(R.string.ext_app_twitter);
		String title = String.format(getResources().getString(R.string.fm_mes_ext_app), extAppName);
		bottomSheetTitle.setText(title);
		String notice = String.format(getResources().getString(R.string.fm_mes_ext_app_notice), extAppName);
		bottomSheetNotice.setText(notice);

		loginButton.setCallback(new Callback<TwitterSession>() {
			@Override
			public void success(Result<TwitterSession> result) {
				closeBottomSheetTwitter();
			}

			@Override
			public void failure(TwitterException exception) {
				// A login failure shows only the service name from ext_app_twitter.
				Toast.makeText(getApplicationContext(), extAppName, Toast.LENGTH_LONG).show();
			}
		});
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeBottomSheetTwitter();
			}
		});

		updateSurfaceInfos();

		// The rate dialog is offered only when the version dialog has not been shown
		if(!dispAppVersionDialogOnCreate(this)){
			AppRate.showRateDialogIfMeetsConditions(this);
		}
	}

	/**
	 * Stores the values passed by the launching intent. Values of an intent
	 * whose time stamp has already been stored are cleared.
	 */
	private void setIntentValue() {
		
		// resumeSurface reads the stored INTENT_LONGITUDE and INTENT_LATITUDE, and initSetting
		// reads INTENT_LANG.
		String func_name = "setIntentValue";
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();	
		
		// values stored by the previous launch
		String llc_Lang = "";
		String llc_Longitude = "";
		String llc_Latitude = "";
		String llc_TM = "";
		
		llc_Lang = preferences.getString("INTENT_LANG","");
		llc_Longitude = preferences.getString("INTENT_LONGITUDE","");
		llc_Latitude = preferences.getString("INTENT_LATITUDE","");
		llc_TM = preferences.getString("INTENT_TM","");
		
		String.format(
			func_name +
			" load preferences INTENT_LANG=%s INTENT_LONGITUDE=%s INTENT_LATITUDE=%s INTENT_TM=%s" ,
			llc_Lang,
			llc_Longitude,
			llc_Latitude,
			llc_TM
		);
		
		// values passed by the intent
		String ll_Lang = "";
		String ll_Longitude = "";
		String ll_Latitude = "";
		String ll_TM = "";
		
		Intent intent = getIntent();
		ll_Lang = intent.getStringExtra("LANG");
		ll_Longitude = intent.getStringExtra("LONGITUDE");
		ll_Latitude = intent.getStringExtra("LATITUDE");
		ll_TM = intent.getStringExtra("TM");
		
		String.format(
			func_name +
			" get intent LANG=%s LONGITUDE=%s LATITUDE=%s TM=%s" ,
			ll_Lang , ll_Longitude , ll_Latitude , ll_TM
		);
		
		// A new TM keeps the launch values; a missing or repeated TM clears them, so a relaunch
		// with the same intent does not reuse its coordinates.
		if(ll_TM != null && !llc_TM.equals(ll_TM)) {
			
			String.format(
				func_name +
				" time_stamps are different so intents are new values" 
			);			
			
		}
		else {
			
			String.format(
				func_name +
				" time_stamps are same so intent values was removed" 
			);
			
			ll_Lang = "";
			ll_Longitude = "";
			ll_Latitude = "";
		}
		
		editor.putString("INTENT_LANG", ll_Lang);
		editor.putString("INTENT_LONGITUDE", ll_Longitude);
		editor.putString("INTENT_LATITUDE", ll_Latitude);
		// putString with null removes the key, which happens when the intent has no TM.
		editor.putString("INTENT_TM", ll_TM);
		editor.commit();
		
		String.format(
			func_name +
			" save preferences INTENT_LANG=%s INTENT_LONGITUDE=%s INTENT_LATITUDE=%s INTENT_TM=%s" ,
			ll_Lang,
			ll_Longitude,
			ll_Latitude,
			ll_TM
		);
		
		return;
		
	}
	
	/**
	 * Fills in the default settings and resolves the display language.
	 */	
	private void initSetting() {	
		
		// Fills unset preferences with defaults and picks the language; a launch language that
		// differs from the stored one first wipes the surface state.
		String func_name = "initSetting";
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		String lc_Lang = "";
		String lc_LangAlias = "";
		String lc_UnitTemp = "";
		String lc_DownloadAuto = "";
		String lc_ExtAppTwitter = "";
		String ll_Lang = "";
		
		lc_Lang = preferences.getString("lang","");
		lc_LangAlias = preferences.getString("lang_a","");	
		lc_UnitTemp = preferences.getString("unit_temp","");
		lc_DownloadAuto = preferences.getString("download_auto","");
		lc_ExtAppTwitter = preferences.getString("ext_app_twitter","");
		ll_Lang = preferences.getString("INTENT_LANG","");
				
		String.format(
			func_name +
			" load preferences lang=%s lang_alias=%s unit_temp=%s download_auto=%s ext_app_twitter=%s INTENT_LANG=%s" ,
			lc_Lang,
			lc_LangAlias,
			lc_UnitTemp,
			lc_DownloadAuto,
			lc_ExtAppTwitter,
			ll_Lang
		);	
		
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		
		// A language passed by the intent resets the language dependent settings
		if(ll_Lang != null && ll_Lang.length() > 0 && !ll_Lang.equals(lc_Lang)) {
			
			// The launch language changed: the surface selection, lists and positions are removed,
			// and lang and unit_temp are cleared locally so both are chosen again.
			lc_Lang = "";
			lc_UnitTemp = "";
			
			preferencesEditor.remove("FC");
			preferencesEditor.remove("FV");
			preferencesEditor.remove("FE");
			preferencesEditor.remove("FX");
			preferencesEditor.remove("FY");
			preferencesEditor.remove("FILES");
			preferencesEditor.remove("DOWNLOADS");
			preferencesEditor.remove("X");
			preferencesEditor.remove("Y");
			preferencesEditor.remove("Z");
			preferencesEditor.remove("TMP_FC");
			preferencesEditor.remove("TMP_X");
			preferencesEditor.remove("TMP_Y");
			preferencesEditor.remove("TMP_Z");
			preferencesEditor.remove("PLOT");
			preferencesEditor.commit();
			
		}

		
		if (lc_Lang.length() == 0) {
			
			Locale ld = Locale.getDefault();
			String locale_lang = "";
			String locale_country = "";
			
			// A launch language is applied to the resources' locale; zh-Hans and zh-Hant map to zh
			// with CN and TW, other codes keep the current country.
			if(ll_Lang != null && ll_Lang.length() > 0) {
			
				if( ll_Lang.indexOf("zh-Hans") == 0){
					locale_lang = "zh";
					locale_country = "CN";
				}
				else if( ll_Lang.indexOf("zh-Hant") == 0){
					locale_lang = "zh";
					locale_country = "TW";
				}
				else {
					locale_lang = ll_Lang;
					locale_country = getResources().getConfiguration().locale.getCountry();
				}
				
				// switch the app locale to the language of the intent
				DisplayMetrics dm = getResources().getDisplayMetrics();
				Configuration config= getResources().getConfiguration();
				Locale locale = new Locale(locale_lang, locale_country);
				config.locale = locale;
				getResources().updateConfiguration(config, dm);
					
				String.format(
					func_name +
					" locale has been changed to locale_lang=%s locale_country=%s" ,
					locale_lang,
					locale_country
				);
			}
			else {
				locale_lang = getResources().getConfiguration().locale.getLanguage();
				locale_country = getResources().getConfiguration().locale.getCountry();
				
				// Java reports Indonesian with the legacy code in, so it is mapped to id.
				if (locale_lang.equals("in")) {
					locale_lang = "id";
				}
			}
			
			
			String.format(
				func_name +
				" locale_def=%s locale_lang=%s locale_country=%s" ,
				ld.toString(),
				locale_lang,
				locale_country
			);
			
			// pick the first supported language code matching the locale
			String s_Default = getResources().getString(R.string.def_lang_cd);
			lc_Lang = s_Default;
			for (int i=0; i < getResources().getStringArray(R.array.list_lang_code).length; i++) {
				
				String lc_tmp = getResources().getStringArray(R.array.list_lang_code)[i];
				
				String.format(
					func_name +
					" lc_tmp=%s" ,
					lc_tmp
				);
				
				// Picks the first list_lang_code that starts with the language; for zh, CN and SG
				// skip zh-Hant and other countries skip zh-Hans. For example zh with TW passes
				// over zh-Hans and takes zh-Hant.
				if(lc_tmp.indexOf(locale_lang) == 0) {
					
					if(locale_lang.equals("zh")) {
						if(locale_country.equals("CN") || locale_country.equals("SG")) {
							if(lc_tmp.equals("zh-Hant")) {
								continue;
							}
						}
						else {
							if(lc_tmp.equals("zh-Hans")) {
								continue;
							}
						}
					}
	
					lc_Lang = lc_tmp;
					
					break;
				}
				
			}
	
			preferencesEditor.putString("lang", lc_Lang);
			preferencesEditor.commit();
			
			String.format(
				func_name +
				" save preferences lang=%s" ,
				lc_Lang
			);
			// Clearing the alias makes it follow the newly chosen language below.
			lc_LangAlias = "";
		}
		
		if (lc_LangAlias.length() == 0) {
			
			// alias code of the selected language
			String s_DefaultAlias = getResources().getString(R.string.def_lang_cd);
			lc_LangAlias = s_DefaultAlias;
			for (int i=0; i < getResources().getStringArray(R.array.list_lang_code).length; i++) {
				// list_def_lang_a_code is read at the same index, so the two arrays must be
				// parallel.
				if(lc_Lang.equals(getResources().getStringArray(R.array.list_lang_code)[i])){
					lc_LangAlias = getResources().getStringArray(R.array.list_def_lang_a_code)[i];
					break;
				}
			}
		
			preferencesEditor.putString("lang_a", lc_LangAlias);
			preferencesEditor.commit();
			
			String.format(
				func_name +
				" save preferences lang_alias=%s" ,
				lc_LangAlias
			);
		}

		if (lc_UnitTemp.length() == 0) {
			String s_Default = getResources().getString(R.string.def_unit_temp);
			SharedPreferences.Editor prefsedit = preferences.edit();
			prefsedit.putString("unit_temp", s_Default);
			prefsedit.commit();
			
			String.format(
				func_name +
				" save preferences unit_temp=%s" ,
				s_Default
			);
		}

		if (lc_DownloadAuto.length() == 0) {
			String s_Default = getResources().getString(R.string.def_download_auto);
			SharedPreferences.Editor prefsedit = preferences.edit();
			prefsedit.putString("download_auto", s_Default);
			prefsedit.commit();
			
			String.format(
				func_name +
				" save preferences download_auto=%s" ,
				s_Default
			);
		}

		if (lc_ExtAppTwitter.length() == 0) {
			String s_Default = getResources().getString(R.string.def_ext_app);
			SharedPreferences.Editor prefsedit = preferences.edit();
			prefsedit.putString("ext_app_twitter", s_Default);
			prefsedit.commit();
			
			String.format(
				func_name +
				" save preferences ext_app_twitter=%s" ,
				s_Default
			);
		}
		
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);	
				
	}

	/**
	 * Sets up the toolbar and the navigation drawer.
	 */
	private void initViews(Bundle savedInstanceState) {
		
		// Builds the toolbar and drawer and fills the drawer once from the stored lists.
		String func_name = "initViews";
		
		String.format(
			func_name +
			" savedInstanceState=%s",
			savedInstanceState == null ? "Y" : "N"
		);
		
		toolbar = (Toolbar) findViewById(R.id.tool_bar); 
	    if (toolbar != null) { 
	        setSupportActionBar(toolbar); 
	    } 
		// getSupportActionBar is used without a check, so the layout must contain tool_bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// drawer shadow
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		
	    drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout, 
				R.string.drawer_open, 
				R.string.drawer_close) {
			
			// Opening or closing the drawer refreshes the home indicator and the map item.
			@Override
			public void onDrawerClosed(View view) {
				updateDisplayHomeUp();
				updateMenuVisibility();
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				updateDisplayHomeUp();
				updateMenuVisibility();
			}
		};
		
		drawerLayout.setDrawerListener(drawerToggle);
		
		// From here onBackStackChanged keeps timers, menu and floating layout in step with the
		// back stack.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		
		updateDisplayHomeUp();

		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setOnItemClickListener(drawerItemClickListener);
		setDrawerList();

	}
	
	/**
	 * Creates the ads of the main screen.
	 */
	private void initAds() {
		
		// The banner goes into layout_content; the interstitial is prepared under the name main.
		View view = findViewById(R.id.layout_content);
		
		commonAd = new CommonAd(this, view);
		
		CommonAd.createInterstitial("main");
	}

		
	/**
	 * Configures the "rate this app" dialog.
	 */
	private void initAppRate(Context context) {
					
			String func_name = "initAppRate";
			
			if(!getResources().getBoolean(R.bool.func_rate_this_app)){
				return;
			}
			
			String.format(
				func_name +
				" debug=%s",
				"N"
			);
			
			// The dialog becomes eligible 10 days after install and after 10 launches, with a 1
			// day reminder interval.
			AppRate.with(context)
				.setInstallDays(10)
				.setLaunchTimes(10)
				.setRemindInterval(1)
				.setShowLaterButton(true)
				.setDebug(false)
				.setOnClickButtonListener(new OnClickButtonListener() {
				
				@Override
				public void onClickButton(int which) {
				}
			})
				.monitor();
			

	}
	
	// Inflates the menu and keeps the map item, so updateMenuVisibility can act from now on. The
	// search view sends its text to onQueryTextChange and onQueryTextSubmit.
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		this.menu = menu;
		
		mapMenuItem = this.menu.findItem(R.id.action_map);
		
		updateMenuVisibility();

		final MenuItem search_item = menu.findItem(R.id.search_view);
        searchView = (SearchView) search_item.getActionView();
		searchView.setOnQueryTextListener(this);				
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
			}
		});
		
		String s_hint = getResources().getString(R.string.search_hint);
		searchView.setQueryHint(s_hint);
		
		ArrayList<String> dataList = new ArrayList<String>();
		// Created empty here; onResume clears it later.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dataList);	
		
		return true;

	}
	
	// Only the station info timer is cancelled here.
	@Override
	protected void onDestroy() {
		if (stationInfoTimer != null) stationInfoTimer.cancel();
		super.onDestroy();	
	}
	
		
	// The menu key toggles the drawer and is consumed; other keys get the default handling.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		String func_name = "onKeyDown";
		
		String.format(
			func_name +
			" keyCode=%d",
			keyCode
		);
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			String.format(
				func_name +
				" keyCode == MENU isDrawerOpen=%s",
				drawerLayout.isDrawerOpen(drawerList) ? "Y" : "N"
			);
		     // the menu key toggles the drawer
		     if (!drawerLayout.isDrawerOpen(drawerList)) {
		    	 drawerLayout.openDrawer(drawerList);
		     } else {
		    	 drawerLayout.closeDrawer(drawerList);
		     }
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	  @Override
	  public void onLowMemory() {
	    super.onLowMemory();
	  }

	/**
	 * Shows the version information dialog once for each version that enables it.
	 *
	 * @return true if the dialog has been shown
	 */
	private boolean dispAppVersionDialogOnCreate(Context context){
		
		// Returns false without showing anything when func_version_info is off.
		String func_name = "dispAppVersionDialogOnCreate";
		
		if(!getResources().getBoolean(R.bool.func_version_info)) {
			return false;
		}
		
		String.format(
			func_name +
			" debug=%s",
			"N"
		);
		
		String sId = "";
		int resId = 0;
		String vertion_name = CommonSurface.getVersionName(context, false);
		// The version name picks a bool resource: 1.2.3 gives disp_version_1_2_3; without that
		// resource, or with it false, nothing is shown.
		sId = "disp_version_" + vertion_name.replace(".", "_");
		resId = getResources().getIdentifier(sId, "bool", getPackageName());
		
		String.format(
			func_name +
			" vertion_name=%s sId=%s resId=%d",
			vertion_name,
			sId,
			resId
		);
		
		if(resId == 0) {
			return false;
		}
		
		if(!getResources().getBoolean(resId)) {
			return false;
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String DISP_VER = preferences.getString("DISP_VER", "");
		
		String.format(
			func_name +
			" load preferences DISP_VER=%s",
			DISP_VER
		);
		
		// DISP_VER keeps the same version from showing the dialog twice.
		if(vertion_name.equals(DISP_VER)) {
			return false;
		}
		
		// The dialog follows the appVersionInfo reply; DISP_VER is stored right after the request
		// is sent, and returning true skips the rate dialog in onCreate.
		loadAppVersionInfo("appVersionInfo");
		
		// remember the version whose dialog has been shown
		SharedPreferences prefernces = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefernces.edit();
		editor.putString("DISP_VER", vertion_name);
		editor.commit();
		
		String.format(
			func_name +
			" save preferences DISP_VER=%s",
			vertion_name
		);
		
		return true;
	}

//--------------------------------------------------------------------------------
//	ツールバー
//--------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The map action turns the surface position into a mapInfoByPosition request and returns
		// true even when nothing is sent. Other items go to the drawer toggle, which handles the
		// home button.
		switch (item.getItemId()) {
			case R.id.action_map: {
				SurfaceFragment surface = (SurfaceFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
				if (surface != null) {
					// saveSurfacePreferences runs first so X, Y and Z below hold the surface's
					// current view.
					surface.saveSurfacePreferences();

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					int x = settings.getInt("X", 0);
					int y = settings.getInt("Y", 0);
					float zm = settings.getFloat("Z", CommonSurface.getSurfaceZoom(this));
					String msg = String.format("onClick load preference X=%d Y=%d Z=%.2f", x, y, zm);
					String.format("loadMapInfoByPosition x=%d y=%d z=%.2f", x, y, zm);

					settings = PreferenceManager.getDefaultSharedPreferences(this);
			        String rc_files = settings.getString("FILES", "");
			        int file_count = settings.getInt("FC", 0);
					String lang_c = settings.getString("lang", getResources().getString(R.string.def_lang_cd));
					String lang_a = settings.getString("lang_a", getResources().getString(R.string.def_lang_cd));
					msg = String.format("loadMapInfoByPosition load preferences FC=%d LC=%s LA=%s", file_count, lang_c, lang_a);

					if (rc_files.length() > 0 && file_count > 0) {
						String pt_str = "(?<![0-9])" + file_count+lang_c+"_([0-9]+)";				//	FC=設定ファイル数 + LC=言語コード + 正規表現(ファイル ID)
						Pattern pt = Pattern.compile(pt_str);
						String.format("loadMapInfoByPosition pt_str=%s", pt_str);
						Matcher mt = pt.matcher(rc_files);
						if (mt.find()) {
							String fv = mt.group(1);

							int df = -1;	//	Density(マップ密度) は非表示に設定
							// Inverse of loadStationList's formula: with, say, base 20 and scale
							// 2, surface zoom 2 becomes map zoom 16.
							zm = (float)getResources().getInteger(R.integer.map_zoom_base) - zm * (float)getResources().getInteger(R.integer.map_zoom_scale);
							String.format("loadMapInfoByPosition df=%d zm=%.2f", df, zm);
		
							String.format("loadMapInfoByPosition dataset=%s script=%s x=%d y=%d", "mapInfoByPosition", "station_info.php", x, y);
							Bundle args = new Bundle();
							args.putString("dataset", "mapInfoByPosition");
							args.putString("script", "station_info.php");
							args.putString("px", Integer.toString(x));
							args.putString("py", Integer.toString(y));
							args.putString("df", Integer.toString(df));
							args.putString("zm", Float.toString(zm));
							args.putString("fc", Integer.toString(file_count));
							args.putString("fv", fv);
							args.putString("cc", getResources().getString(R.string.country_cd));
							args.putString("lc", lang_c);
							args.putString("la", lang_a);
							String fs = CommonSurface.getSurfaceFileListStr();
							args.putString("fs", fs);
		
							//	ダイアログ消去タイマー
							if (stationInfoTimer != null) stationInfoTimer.cancel();
							// The new timer closes the loading dialog after 10 s and clears the
							// field from its own thread.
							stationInfoTimer = new Timer(true);
						    stationInfoTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											dismissProgressDialog();
										}
									});
									MainActivity.this.stationInfoTimer = null;
								}
							}, 10000);
		
						    loadHttpJson(args);
						}
						else {
							//	【エラー】レコード未登録
							showToast(getResources().getString(R.string.mes_load_detail_failure));
						}
					}
					else {
						//	【エラー】レコード未登録
						showToast(getResources().getString(R.string.mes_load_detail_failure));
					}
				}

				return true;
			}

			default:
				//	ドロワートグル (ホームボタン)
				if (drawerToggle.onOptionsItemSelected(item)) {
					return true;
				}
		}
		return super.onOptionsItemSelected(item);
	}

//--------------------------------------------------------------------------------
//	ライフサイクル
//--------------------------------------------------------------------------------
	//------------------------------------------------------------------------------
	//	ライフサイクル：ポーズ
	//------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		//	画像DL
		if (fileDownload != null) {
			// A running download is cancelled, its progress closed and its flow told through
			// cancelSurfaceFileDownload.
			fileDownload.cancel(true);
			fileDownload.dismissProgress();
			// args is read before the call, because cancelSurfaceFileDownload sets fileDownload to
			// null.
			cancelSurfaceFileDownload(null, fileDownload.args.getString("dataset"));
		}

		// Then a search overlay is cleared, the version dialog dismissed, a waiting location
		// request ends as a failure and the station info delay is cancelled.
		FragmentManager fManager = getSupportFragmentManager();
		String tag = getResources().getString(R.string.fr_query_tag);
		if (fManager.findFragmentByTag(tag) != null) {
			new StringBuilder("onPause ").append(tag).append(" is existing");
			clearBackStackFragments();
		}

		//	リリースノートダイアログ
		if (fManager.findFragmentByTag(getResources().getString(R.string.version_dialog_tag)) != null) {
			CommonDialogFragment dialog = (CommonDialogFragment)fManager.findFragmentByTag(getResources().getString(R.string.version_dialog_tag));
			dialog.dismiss();
		}

		//	現在地
		if (locationTimeoutTimer != null) {
			getCurrentLocationFailure();
		}

		//	駅情報表示の遅延タイマー
		if (stationInfoDelayTimer != null) {
			// Cancelled, purged and nulled so later null checks see no active delay timer.
			stationInfoDelayTimer.cancel();
			stationInfoDelayTimer.purge();
			stationInfoDelayTimer = null;
		}

		super.onPause();
	}

	//------------------------------------------------------------------------------
	//	ライフサイクル：ポストクリエイト
	//------------------------------------------------------------------------------
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// syncState after restoration sets the drawer indicator to match the drawer's state.
		super.onPostCreate(savedInstanceState);
		//	ドロワー同期
		drawerToggle.syncState();
	}

	//------------------------------------------------------------------------------
	//	サーチボックス
	//------------------------------------------------------------------------------
	@Override
	public boolean onQueryTextChange(String query) {
		// A non-empty query closes the drawer and reloads an open query fragment, or clears the
		// back stack and slides a new one into layout_float from the top. An empty query clears
		// the back stack, which removes the query fragment.
		String.format("onQueryTextChange query=%s", query);

		FragmentManager fManager = getSupportFragmentManager();

		if (!query.isEmpty()) {
			//	ドロワーを隠す
			drawerLayout.closeDrawer(drawerList);
			{
				//	リストを再読み込み
				String tag = getResources().getString(R.string.fr_query_tag);
				QueryFragment fragment = (QueryFragment)fManager.findFragmentByTag(tag);
				if (fragment != null) {
					fragment.loadStationList(query);
				}
				else {
					clearBackStackFragments();

					Bundle args = new Bundle();
					args.putString("q", query);
					fragment = new QueryFragment();
					fragment.setArguments(args);
	
					FragmentTransaction transaction = fManager.beginTransaction();
					transaction.addToBackStack(tag);					//	バックスタック
	
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Slide slide = new Slide();
						slide.setSlideEdge(Gravity.TOP);
						fragment.setEnterTransition(slide);
						fragment.setReturnTransition(slide);
					}
	
					transaction.replace(R.id.layout_float, fragment, tag);
					transaction.commit();
				}
			}
		}
		else {
			clearBackStackFragments();
		}

		return true;
	}

	// Delegates to onQueryTextChange; returning false lets the SearchView perform its default
	// action.
	@Override
	public boolean onQueryTextSubmit(String query) {
		String.format("onQueryTextSubmit query=%s", query);
		onQueryTextChange(query);
		return false;
	}

//--------------------------------------------------------------------------------
//	オーバーライド
//--------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 1001 comes from getCurrentLocation and retries it on grant; 1002 enables the map's
		// my-location layer. Exactly one result is expected.
		String.format("onRequestPermissionsResult requestCode=%d", requestCode);
		switch (requestCode) {
			//--------------------------------------------------------------------------------
			//	位置情報へのアクセスの許可を要求
			//--------------------------------------------------------------------------------
			case 1001: {
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getCurrentLocation();
				}
				else {
					getCurrentLocationFailure();
				}
				break;
			}

			//--------------------------------------------------------------------------------
			//	マップフラグメントに内部位置情報の許可を要求
			//--------------------------------------------------------------------------------
			case 1002: {
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					FragmentManager fManager = getSupportFragmentManager();
					MapFragment fragment = (MapFragment)fManager.findFragmentByTag(getResources().getString(R.string.fr_map_tag));
					if (fragment != null) {
						fragment.enableMyLocation();
					}
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	// With func_ga set, a screen view is sent under this class's simple name on each restart.
	@Override
	protected void onRestart() {
		super.onRestart();

		//	Google アナリティクス レポート 収集開始
		if (getResources().getBoolean(R.bool.func_ga)) {
			Tracker t = ((App)getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
			t.enableAdvertisingIdCollection(true);
			t.set("&cd", getClass().getSimpleName());
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}//onRestart

	// Once the menu exists the station search list is hidden and emptied; the floating layout is
	// recomputed for the current fragments.
	@Override
	protected void onResume() {
		super.onResume();

		if (adapter != null) {
			((ListView)findViewById(R.id.station_list)).setVisibility(View.INVISIBLE);
			adapter.clear();
			adapter.notifyDataSetChanged();
		}

		toggleLayoutFloat();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}//onSaveInstanceState

	// Loads an interstitial when both ad flags are set; setBottomSheetOpen(false) only logs out
	// and does not expand the sheet.
	@Override
	protected void onStart() {
		super.onStart();

		//	AdMob のインタースティシャル広告が有効な場合
		if (	getResources().getBoolean(R.bool.func_ad_admob)
			&&	getResources().getBoolean(R.bool.func_ad_interstitial)) {
			CommonAd.loadInterstitial();
		}

		setBottomSheetOpen(false);
	}//onStart

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

//--------------------------------------------------------------------------------
//	共通メソッド
//--------------------------------------------------------------------------------
	//------------------------------------------------------------------------------
	//	ドロワーにアプリ一覧を追加
	//------------------------------------------------------------------------------
	public final void setDrawerAppList(ArrayList<HashMap<String, String>> list) {
		// Adds an app group from the server list once; rows for this app's own package and for
		// empty addresses are left out. Each row's code is app_ plus app_cd and info holds the
		// package that drawerItemClickListener opens; installed apps get the forward arrow, others
		// the download icon.
		if (list.size() != 0 && !hasDrawerAppList()) {
			//	グループ見出し
			HashMap<String, String> group = new HashMap<>();
			group.put("type", "group");
			group.put("label", getResources().getString(R.string.app_list));
			group.put("class", "");
			drawerAdapter.addItem(group);
			for (int i = 0; i < list.size(); i++) {
				String packageName = list.get(i).get("app_address").toString();
				//	自アプリは除外
				if (packageName.length() > 0 && !getPackageName().equals(packageName)) {
					HashMap<String, String> row = new HashMap<>();
					row.put("type", "body");
					row.put("icon", list.get(i).get("app_icon_url").toString());
					row.put("code", "app_" + list.get(i).get("app_cd").toString());
					row.put("label", list.get(i).get("app_name").toString());
					row.put("info", packageName);
					if (CommonSurface.appInstalledOrNot(getApplicationContext(), packageName)) {
						row.put("accessory", "drawable/ic_menu_forward");
					}
					else {
						row.put("accessory", "drawable/ic_app_list_download");
					}
					drawerAdapter.addItem(row);
				}
			}
			drawerAdapter.notifyDataSetChanged();
		}
	}

}
