package jp.jalvedor.android.surface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gms.analytics.HitBuilders;
import com.twitter.sdk.android.Twitter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.AboutFragment;
import jp.jalvedor.android.common.AppListFragment;
import jp.jalvedor.android.common.CommonSurface;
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
 * Hosts the app's fragments and implements their listener interfaces, so every fragment callback
 * runs through this activity. The loaders build a string Bundle carrying "dataset" and "script"
 * and pass it to loadHttpJson.
 */
public class MainActivity extends AppCompatActivity implements
        FragmentManager.OnBackStackChangedListener,
        LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener,
        AboutFragment.LoadAppInfoListener,
        AppListFragment.LoadAppListListener,
        WeatherFragment.LoadWeatherInfoByLocationListener,
        SurfaceFragment.SetToolBarTitleListener,
        SurfaceFragment.LoadMapInfoListener,
        SurfaceFragment.CurrentLocationListener,
        SurfaceFragment.ToastListener,
        SurfaceFragment.DispInstallListener,
        ImageSurfaceView.LoadStationInfoByPositionListener,
        ImageSurfaceView.LoadNextSurfaceInfoListener,
        ImageSurfaceView.PlotSurfaceListener,
        ImageSurfaceView.ToastListener,
        InstallFragment.LoadStationListListener,
        InstallFragment.JudgeSurfaceDrawableListener,
        InstallFragment.UpdateSurfaceInfosListener,
        InstallFragment.CurrentLocationListener,
        InstallFragment.CheckDownloadStatusListener,
        MapFragment.dispStationHandleListener,
        MapFragment.LoadStationListListener,
        MapFragment.LoadSpotListListener,
        MapFragment.SetToolBarTitleListener,
        MapFragment.JudgeSurfaceDrawableListener,
        MapFragment.ToastListener,
        StationHandleFragment.LoadStationInfoListener,
        StationHandleFragment.DispStationContentListener,
        StationHandleFragment.ClearBackStackFragmentsListener,
        StationHandleFragment.ToastListener,
        StationContentFragment.SetToolBarTitleListener,
        StationContentFragment.CloseBottomSheetTwitterListener,
        StationContentFragment.OpenBottomSheetTwitterListener,
        StationInfoFragment.LoadStationInfoListener,
        StationInfoFragment.ClearBackStackFragmentsListener,
        StationInfoFragment.LoadLineInfoListener,
        StationInfoFragment.LoadStationListListener,
        StationInfoFragment.DispStopFragmentListener,
        StationInfoFragment.LoadSpotListListener,
        StationInfoFragment.LoadSpotInfoListener,
        StationInfoFragment.LoadPhotoInfoListener,
        StationInfoFragment.LoadWeatherInfoListener,
        StationInfoFragment.OpenMapFragmentListener,
        StationInfoFragment.ToastListener,
        StopFragment.SetToolBarTitleListener,
        StopFragment.LoadStationInfoListener,
        StopFragment.LoadStopInfoListener,
        StopFragment.OpenStopFragmentListener,
        StopFragment.ToastListener,
        QueryFragment.LoadStationInfoListener,
        QueryFragment.LoadStationListListener,
        QueryFragment.ToastListener,
        TwitterFragment.GetTwitterLoginListener,
        TwitterFragment.LoadStaionNameByStationLister,
        TwitterFragment.ToggleDisplayLoadingDialogLister,
        PhotoGridFragment.OpenPhotoPagerFragmentListener,
        PhotoGridFragment.LoadPhotoInfoByLocationListener,
        PhotoPagerFragment.SetToolBarTitleListener,
        PhotoPagerFragment.LoadPhotoInfoByLocationListener,
        AsyncFileDownloadCallbacks,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener,
        LoadingDialogFragment.CancelListener,
        ProgressDialogFragment.CancelListener {

    // Handlers created at field initialisation bind to the thread that constructs the activity,
    // which is the main thread. Runnables that Timer threads post through them therefore run on
    // the UI thread.
    final Handler mainHandler = new Handler();

    private BottomSheetBehavior bottomSheetBehavior;

    ConnectivityManager connectivityManager;

    public Timer extraTimer = null;
    Handler extraHandler = new Handler();

    @Override
    public final void clearOverlay() {
        this.dismissProgressDialog();
    }

    // handler loading
    public Timer timer = null;
    Handler stationInfoHandler = new Handler();

    @Override
    public final void loadStationInfoByPosition(final int px, final int py, final float mapZoom) {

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
        String opFile = prmFc + prmLc + "_([0-9]+)";
        // The pattern is FC, then the language code, then an underscore and digits, and it is not
        // anchored, so the first match anywhere in FILES wins. For example, FC 3 and language "en"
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

        // The daemon timer does not keep the process alive. The timer is armed before the request
        // is sent, so the timeout window covers the whole request. Each call replaces the
        // reference held in this field.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {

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

    // handler loading
    public Timer lineInfoTimer = null;
    Handler lineInfoHandler = new Handler();
    @Override
    public final void loadLineInfoByStation(final String dataset, final String prmS, final int prmR, final int rowStart, final int rowNum) {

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
        // The integer resource is sent as a float string, so 15 is sent as "15.0".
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
                // The timeout reaction depends on the dataset. The two first-load datasets report
                // failure on the station info fragment, "addLineInfoByStation" shows a toast, and
                // any other dataset does nothing.
                lineInfoHandler.post(new Runnable() {
                    public void run() {

                        // load line by station
                        if (dataset.equals("lineInfoByStationWithPhotoWithWeather") || dataset.equals("lineInfoByStationFirst")) {

                            // failure load station
                            StationInfoFragment fragStationInfo = getStationInfoFragment();
                            if (fragStationInfo != null) {

                                // failure load station
                                fragStationInfo.showLoadFailure(dataset);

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

    // spot wifi info
    public Timer lineTimer = null;
    Handler spotHandler = new Handler();

    @Override
    public final void loadSpotInfoBySpot(final String dataset, final String prmSc, final String prmSn, final String prmPn) {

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

        lineTimer = new Timer(true);
        lineTimer.schedule(new TimerTask() {

            // 10 second
            @Override
            public void run() {
                spotHandler.post(new Runnable() {
                    public void run() {

                        // On timeout, failure is reported only when the station info fragment is
                        // present. Otherwise the timeout passes silently.
                        StationInfoFragment fragStationInfo = getStationInfoFragment();
                        if (fragStationInfo != null) {
                            fragStationInfo.showLoadFailure(dataset);
                        }
                    }
                });
            }
        }, 10000);

        loadHttpJson(request);
    }

    // station handle
    @Override
    public final void openStationHandleFragment(ArrayList<HashMap<String, String>> content, String dataset) {

        // arguments
        String.format("openStationHandleFragment dataset=%s", dataset);

        // Reads the back stack size and the map fragment before any transaction, so the checks
        // below see the state from before this call.
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.d();
        Fragment fragMap = fragmentManager.a(getResources().getString(R.string.fr_map_tag));

        // with the map open, the map itself is one back stack entry
        int minBackStackCount = fragMap != null ? 2 : 1;
        String.format("openStationHandleFragment iBackStackCount=%d", backStackCount);

        // A null list changes nothing, not even an existing handle fragment or plot. An empty list
        // removes the handle and clears the plot instead.
        if (content == null) {
            String.format("openStationHandleFragment content is null");

        } else if (content.size() > 0) {

            // Only the first row is used. Every key read below must be present in that row,
            // because toString on a missing entry throws NullPointerException.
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
            StationHandleFragment fragStationHandle = (StationHandleFragment) fragmentManager.a(tag);
            // Runs only when a handle fragment exists and the back stack holds more than the map's
            // own entry.
            if (fragStationHandle != null && backStackCount >= minBackStackCount) {
                String.format("openStationHandleFragment fr_station_handle is already existing");
                tag = getResources().getString(R.string.fr_station_handle_tag);
                fragmentManager.b(tag);
            }
            String.format("openStationHandleFragment fr_station_handle is not existing");

            // remove old fragment
            if (fragStationHandle != null) {
                String.format("openStationHandleFragment remove fr_station_handle");
                FragmentTransaction removeTransaction = fragmentManager.a();
                removeTransaction.a(fragStationHandle);
                removeTransaction.b();
            }

            // open new fragment
            FragmentTransaction transaction = fragmentManager.a();
            StationHandleFragment newStationHandle = new StationHandleFragment();
            newStationHandle.setArguments(args);
            transaction.a(tag);
            // android.transition.Slide exists only from API 21. Older devices open the fragment
            // without the slide from the bottom edge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.BOTTOM);
                newStationHandle.setEnterTransition(slide);
                newStationHandle.setExitTransition(slide);
                newStationHandle.setReturnTransition(slide);
                newStationHandle.setReenterTransition(slide);
            }
            transaction.b(R.id.layout_float, newStationHandle, tag);
            transaction.b();

            // plot on surface
            if (fragMap == null) {
                int posX = Integer.parseInt(content.get(0).get("posx"));
                int posY = Integer.parseInt(content.get(0).get("posy"));
                String.format("openStationHandleFragment posx=%d posy=%d", posX, posY);
                String.format("plotSurfaceByPosition posx=%d posy=%d", posX, posY);

                if ((SurfaceFragment) getSupportFragmentManager()
                        .a(getResources().getString(R.string.fr_surface_tag)) != null) {
                    String.format("plotSurfaceByPosition fr_surface != null");

                    if (SurfaceFragment.surfaceView != null && SurfaceFragment.surfaceView.getVisibility() == View.VISIBLE) {
                        String.format("plotSurfaceByPosition vSurface is visible");

                        // A negative position means there is nothing to mark. The plot is hidden
                        // and PLOT is stored as false, so the hidden state outlives this call.
                        if (posX >= 0 && posY >= 0) {
                            String.format("plotSurfaceByPosition set plot visible");
                            Point viewport = new Point();
                            // When the viewport cannot be read, the plot keeps its previous
                            // position and visibility.
                            if (!SurfaceFragment.surfaceView.getViewport(viewport)) {
                                String.format("plotSurfaceByPosition failed get viewport");
                            } else {
                                int viewportX = viewport.x;
                                int viewportY = viewport.y;
                                float zoom = SurfaceFragment.surfaceView.getZoom();
                                // Converts surface coordinates to view pixels. With posx 500,
                                // viewport x 300 and zoom 2.0, the plot lands at x 100. The int
                                // cast truncates.
                                int plotX = (int) ((posX - viewportX) / zoom);
                                int plotY = (int) ((posY - viewportY) / zoom);
                                String.format("plotSurfaceByPosition px=%d py=%d z=%.2f x=%d y=%d", viewportX,
                                        viewportY, zoom, plotX, plotY);
                                // Anchors the pin by its bottom centre. Width 40 and height 60 at
                                // point (100, 80) give translation (80, 20). Odd widths lose half
                                // a pixel to integer division.
                                SurfaceFragment.plotView.setTranslationX(plotX - SurfaceFragment.plotView.getWidth() / 2);
                                SurfaceFragment.plotView.setTranslationY(plotY - SurfaceFragment.plotView.getHeight());
                                SurfaceFragment.plotView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            String.format("plotSurfaceByPosition set plot invisible");
                            SurfaceFragment.plotView.setVisibility(View.INVISIBLE);
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                            editor.putBoolean("PLOT", false);
                            // commit writes synchronously on the calling thread and returns only
                            // after the write is done.
                            editor.commit();
                        }
                    }
                }
            }

        } else {
            String.format("openStationHandleFragment content.size=0");
            if ((StationHandleFragment) fragmentManager.a(getResources()
                    .getString(R.string.fr_station_handle_tag)) != null) {
                String.format("openStationHandleFragment fr_station_handle is already existing, so removed");
                fragmentManager.b(getResources().getString(R.string.fr_station_handle_tag));
            }
            if (fragMap == null) {
                plotSurfaceByPosition(-1, -1);
            }
        }
    }

    public Timer mapTimer = null;
    Handler stopHandler = new Handler();

    @Override
    public final void loadWeatherInfoByLocation(final double dblLon, final double dblLat, final String dataset) {

        // parameter country code
        String prmCc = getResources().getString(R.string.country_cd);

        // parameter language
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String prmLc = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
        String prmLa = pref.getString("lang_a", getResources().getString(R.string.def_lang_cd));

        Bundle request = new Bundle();
        request.putString("dataset", dataset);
        // lon and lat are stored as doubles, while every other field is a string, so whoever reads
        // this request must use getDouble for them.
        request.putDouble("lon", dblLon);
        request.putDouble("lat", dblLat);
        request.putString("cc", prmCc);
        request.putString("lc", prmLc);
        request.putString("la", prmLa);
        request.putString("script", "weather_info.php");

        String.format("loadWeatherInfoByLocation lon=%s lat=%s dataset=%s", Double.toString(dblLon), Double.toString(dblLat), dataset);

        mapTimer = new Timer(true);
        mapTimer.schedule(new TimerTask() {

            // 10 second
            @Override
            public void run() {
                stopHandler.post(new Runnable() {
                    public void run() {

                        // get weather fragment
                        WeatherFragment fragWeather = getWeatherFragment();
                        if (fragWeather != null) {

                            // failure load weather
                            fragWeather.showLoadFailure(dataset);

                        } else {
                            String.format("loadWeatherInfoByLocation fr_station_info is not existing");
                        }
                    }
                });
            }
        }, 10000);

        loadHttpJson(request);
    }

    @Override
    public final void openBottomSheetTwitter(boolean bForceFlg) {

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
                bottomSheetBehavior.a(BottomSheetBehavior.STATE_EXPANDED);
            }

        } else if (prmExtTwitter.equals("N")) {

            // logout
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();

            Twitter.f().b();
            Twitter.e();

            // message
            String.format("logoutTwitter twitter log out");

            // GA track
            if (getResources().getBoolean(R.bool.func_ga)) {
                ((App) getApplication()).getTracker(
                        App.TrackerName.APP_TRACKER,
                        getResources().getString(R.string.ga_property_id))
                        .a((new HitBuilders.EventBuilder()).a(
                        getResources().getString(R.string.ga_event_act_logout_ext_app)).b(
                        getResources().getString(R.string.ext_app_twitter)).c(null).a());
            }
        }
    }
}
