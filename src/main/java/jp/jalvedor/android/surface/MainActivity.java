package jp.jalvedor.android.surface;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.n;
import android.support.v4.app.t;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.c_2;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.g;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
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
import jp.jalvedor.android.http.LoadingDialogFragment;
import jp.jalvedor.android.http.ProgressDialogFragment;
import jp.jalvedor.android.install.InstallFragment;
import jp.jalvedor.android.map.MapFragment;
import jp.jalvedor.android.photo.PhotoGridFragment;
import jp.jalvedor.android.photo.PhotoPagerFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.search.QueryFragment;
import jp.jalvedor.android.setting.SettingPrefActivity;
import jp.jalvedor.android.station.StationContentFragment;
import jp.jalvedor.android.station.StationHandleFragment;
import jp.jalvedor.android.station.StationInfoFragment;
import jp.jalvedor.android.stop.StopFragment;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

/**
 * Single activity that hosts every screen as a fragment and implements each fragment's listener
 * interface, so fragments reach loading, toasts, toolbar titles and navigation only through this
 * class.
 */
public class MainActivity extends android.support.v7.a.b_2
        implements n.b_2
        , t.a_2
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
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    private Toolbar toolbar;
    private c_2 drawerToggle;

    private CommonSurface commonSurface;
    private TextView bottomSheetTitle;
    private TextView bottomSheetNotice;
    private LinearLayout bottomSheetTwitter;
    private Button actionButton;
    private TwitterLoginButton loginButton;
    private BottomSheetBehavior bottomSheetBehavior;
    private Toast toast;

    // Created while the activity is constructed on the main thread, so posts to it run on the main
    // thread; timer tasks use it to reach the UI.
    final Handler mainHandler = new Handler();

    // Anchored only at the start, so trailing text is allowed. For example, "12ab_3x" gives group
    // 1 = "12", group 2 = "ab" and group 3 = "3".
    public static final Pattern SURFACE_NAME_PATTERN = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

    ArrayAdapter<String> adapter = null;
    private CommonListAdapter drawerAdapter;
    private AsyncFileDownload fileDownload;
    // Raised before every request, so each request gets its own id, starting at 1.
    private int loaderId = 0;
    private View currentView = null;
    private LocationManager locationManager;
    private CommonAd commonAd;

    private MenuItem mapMenuItem;
    private Menu menu;
    public SearchView searchView;

    Timer installTimer2 = null;

    public Timer timer = null;
    public Timer stationListTimer = null;
    public Timer stationContentTimerA = null;
    public Timer spotListTimer = null;
    public Timer lineInfoTimer = null;
    public Timer photoInfoTimer = null;
    public Timer mapTimer = null;
    public Timer spotTimer = null;
    public Timer lineTimer = null;
    public Timer appListTimer = null;
    public Timer appInfoTimer = null;
    Timer installTimer = null;
    public Timer locationTimeoutTimer = null;
    public Timer retryTimer = null;

    // Like mainHandler, each of these is bound to the main thread because the activity is
    // constructed there.
    Handler installHandler = new Handler();
    Handler stationInfoHandler = new Handler();
    Handler stationListHandler = new Handler();
    Handler photoHandler = new Handler();
    Handler spotListHandler = new Handler();
    Handler lineInfoHandler = new Handler();
    Handler installHandler2 = new Handler();
    Handler stopHandler = new Handler();
    Handler spotHandler = new Handler();
    Handler lineHandler = new Handler();
    Handler routeHandler = new Handler();
    Handler appInfoHandler = new Handler();
    Handler downloadHandler = new Handler();

    Handler loaderHandler = new Handler();

    Handler toastHandler = new Handler();
    Handler dialogHandler = new Handler();

    ConnectivityManager connectivityManager;


    // Writes the stream into a private app file named dst, overwriting any existing one. This
    // method closes the input stream, so callers must not use it afterwards.
    private void copyFileUsingBufferedStream(InputStream in, String dst) throws IOException{
        String.format("copyFileUsingBufferedInputStreamByBuffer dst=%s", dst);

        FileOutputStream outFis = null;
        OutputStream out = null;
        try {
            outFis = openFileOutput(dst, Context.MODE_PRIVATE);
            out = new BufferedOutputStream(outFis);
            byte[] buff = new byte[4096];
            int len;
            // read returns -1 only at end of stream. Only the first len bytes of the buffer are
            // written, because a read may fill it only partly.
            while ((len = in.read(buff)) != -1) {
                //ストリームから配列に読み込んでいる
                out.write(buff, 0, len);//書き込み
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Rethrown after logging, so callers still see the failure.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            in.close();
            out.close();
            outFis.close();
        }
    }

    // Handles the result of a download check. On success it always ends in proceedAfterDownload;
    // on failure the reaction depends on the dataset.
    private void checkDownloadStatusResult(String dataset, boolean bDownload) {
        String.format("checkDownloadStatusResult dataset=%s bDownload=%s", dataset, bDownload ? "Y" : "N");

        if (bDownload) {
            // Only these two datasets touch the fragment manager before proceeding.
            switch (dataset) {
                case "dispSurfaceListResult":
                case "updateSurfaceAll":
                    n fm = getSupportFragmentManager();
                    fm.b(null);

                    break;
                default:
                    break;
            }

            proceedAfterDownload(dataset);

        } else {
            // resumeSurface and dispSurfaceListResult offer a retry dialog, updateSurfaceAll only
            // shows a message, updateSurfaceInfos fails silently, and any other dataset goes to
            // onLoadFailure.
            switch (dataset) {
                case "resumeSurface":
                case "dispSurfaceListResult":
                    showDialog(getResources().getString(R.string.mes_surface_err), "retry");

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

            // Runs after the first switch, so stationInfoByInstallLocation gets onLoadFailure and
            // then the surface selection prompt.
            switch (dataset) {
                case "stationInfoByInstallLocation":
                    selectSurface(getResources().getString(R.string.mes_select_surface));

                    break;
                default:
                    break;
            }
        }
    }

    // Does nothing while locationTimeoutTimer is null, so a location that arrives when no timeout
    // timer is set is ignored. A null location is reported as a failure.
    static void loadStationInfoByCurrentLocation(final MainActivity activity, Location location) {
        if (activity.locationTimeoutTimer != null) {
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                String.format("loadStationInfoByCurrentLocation lat=%.7f,lon=%.7f", latitude, longitude);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Both language settings fall back to the same default code when unset.
                String lang = prefs.getString("lang", activity.getResources().getString(R.string.def_lang_cd));
                String langA = prefs.getString("lang_a", activity.getResources().getString(R.string.def_lang_cd));
                int fc = prefs.getInt("FC", 0);
                String.format("loadStationInfoByCurrentLocation load preferences FC=%d", fc);

                // FC of 0 or unset selects the install-location dataset; any positive count
                // selects the current-location dataset.
                String dataset = fc > 0 ? "stationInfoByCurrentLocation" : "stationInfoByInstallLocation";

                Bundle args = new Bundle();
                args.putString("dataset", dataset);
                args.putString("script", "station_info.php");
                args.putDouble("lon", longitude);
                args.putDouble("lat", latitude);
                args.putString("cc", activity.getResources().getString(R.string.country_cd));
                args.putString("lc", lang);
                args.putString("la", langA);

                // Daemon timer, so it never keeps the process alive. If no result cancels it
                // within 10 000 ms, the load is treated as failed. The timer is started before the
                // request so the timeout also covers a request that never returns.
                activity.timer = new Timer(true);
                activity.timer.schedule(new TimerTask() {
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

    private void loadHttpJson(Bundle args) {
        loaderId++;

        String.format("loadHttpJson iLoaderId=%d", loaderId);

        getSupportLoaderManager().a(loaderId, args, this);
    }

    private AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int i, long l) {
            String.format("AdapterView.OnItemClickListener onItemClick i=%d", i);

            drawerLayout.f(drawerList);

            onDrawerItemSelected();

            String code = (String) ((HashMap) drawerAdapter.getItem(i)).get("code");

            String.format("onItemClick position=%d code=%s", i, code);

            // A row without a code only closes the drawer.
            if (code != null) {

            n fm = getSupportFragmentManager();

            g tracker = ((App) getApplication()).a(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            String ga_event_act = "";

            switch (code) {
                case "setting":
                    Intent intentSetting = new Intent(MainActivity.this, SettingPrefActivity.class);
                    // Request code 101 identifies the settings screen when its result comes back.
                    startActivityForResult(intentSetting, 101);

                    break;
                case "change_area":
                    selectSurface(getResources().getString(R.string.mes_select_surface));

                    break;
                case "update_file":
                    checkDownloadStatus("updateSurfaceAll");

                    break;
                case "version_info":
                    loadAppInfo("appVersionInfo");

                    break;
                case "app_list":
                {
                    android.support.v4.app.r transaction = fm.a();

                    String tag = getResources().getString(R.string.fr_app_list_tag);
                    // Any fragment already under this tag is passed to the transaction before the
                    // new one is added under the same tag, so repeated taps do not stack copies
                    // with one tag.
                    Fragment prev = fm.a(tag);

                    if (prev != null) {
                        transaction.a(prev);
                    }

                    AppListFragment appListFragment = new AppListFragment();
                    transaction.a(tag);
                    transaction.b(R.id.layout_container, appListFragment, tag);
                    transaction.b();
                }

                    break;
                case "rate_this_app":
                    if (getResources().getBoolean(R.bool.func_ga)) {
                        tracker.a(new d_2.b_2()
                                .a(getResources().getString(R.string.ga_event_cat_rate_app))
                                .b(getResources().getString(R.string.ga_event_act_rate_from_menu))
                                .c(null)
                                .a());
                    }

                    try {
                        // Opens the store app first. The web page is used only when nothing
                        // handles the market scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }

                    break;
                case "about_this_app":
                    if (getResources().getBoolean(R.bool.func_ga)) {
                        tracker.a(new d_2.b_2()
                                .a(getResources().getString(R.string.ga_event_cat_about_app))
                                .b(getResources().getString(R.string.ga_event_act_about_from_menu))
                                .c(null)
                                .a());
                    }

//  jump to Landing page --------------------
                    String address2 = CommonSurface.d(MainActivity.this, "url_house");

                    // A non-empty url_house setting sends the user to that page in a browser
                    // instead of the built-in about screen.
                    if (address2.length() > 0) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(address2));

                        startActivity(intent);

                    } else {
                        android.support.v4.app.r transaction = fm.a();

                        String tag = getResources().getString(R.string.fr_about_tag);
                        Fragment prev = fm.a(tag);

                        if (prev != null) {
                            transaction.a(prev);
                        }

                        AboutFragment aboutFragment = new AboutFragment();
                        transaction.a(tag);
                        transaction.b(R.id.layout_container, aboutFragment, tag);
                        transaction.b();
                    }

                    break;
                default:
                    // Surface rows use codes like "surface_3", which selects group 3. The digits
                    // go through Integer.parseInt, so a digit run beyond int range throws
                    // NumberFormatException.
                    String pat = "^surface_([0-9]+)$";
                    Matcher m1 = Pattern.compile(pat).matcher(code);
                    if (m1.find()) {
                        int group_id = Integer.parseInt(m1.group(1));
                        changeSurface(group_id);

                        // This break leaves the switch, so a surface code is never also tested
                        // against the app pattern.
                        break;
                    }

                    String pat2 = "^app_([0-9]+)$";
                    Matcher m2 = Pattern.compile(pat2).matcher(code);
                    if (m2.find()) {
                        String group_id = m2.group(1);

                        // For app rows the address is stored under "info" in the same adapter
                        // item.
                        String app_address = (String) ((HashMap) drawerAdapter.getItem(i)).get("info");
                        String.format("onItemClick app_cd=%s app_address=%s", group_id, app_address);

                        // The event action depends on the result of CommonSurface.b. When it is
                        // false, CommonSurface.c is called before the event is recorded.
                        if (CommonSurface.b(getApplicationContext(), app_address)) {
                            ga_event_act = getResources().getString(R.string.ga_event_act_app_list_open);

                        } else {
                            CommonSurface.c(getApplicationContext(), app_address);

                            ga_event_act = getResources().getString(R.string.ga_event_act_app_list_download);
                        }

                        if (getResources().getBoolean(R.bool.func_ga)) {
                            tracker.a(new d_2.b_2()
                                    .a(getResources().getString(R.string.ga_event_cat_app_list))
                                    .b(ga_event_act)
                                    .c(group_id)
                                    .a());
                        }

                    }

                    break;
            }

            }
        }
    };

}
