/*
 * Drives the install screen: a message plus retry and start buttons whose visibility follows a
 * mode string, with the work handed to the host activity through callback interfaces. setContents
 * updates the screen and also saves the message and mode to preferences; onResume restores them
 * from there unless fresh mes/mode arguments exist. Retry asks the activity to refresh surface
 * info. Start finds the saved surface in the FILES preference, writes the position and zoom to
 * open under TMP_ keys, then asks the activity to judge it drawable. A mode containing "location"
 * also loads stations near the stored install location.
 */
package jp.jalvedor.android.install;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.railwaymap.R;

public class InstallFragment extends Fragment implements View.OnClickListener {

    private static Activity hostActivity = null;

    public View rootView;
    private Button retryButton;
    private Button startButton;
    private ImageView iconView;
    private TextView messageView;

    private CurrentLocationListener currentLocationListener;
    private LoadStationListListener loadStationListListener;
    private UpdateSurfaceInfosListener updateSurfaceInfosListener;
    private JudgeSurfaceDrawableListener judgeSurfaceDrawableListener;
    private CheckDownloadStatusListener checkDownloadStatusListener;


    // activity callback
    public interface CurrentLocationListener {
        public void getCurrentLocation();
    }

    public interface LoadStationListListener {
        public void loadStationList(String mode, Location location, float zoom);
    }

    public interface UpdateSurfaceInfosListener {
        public void updateSurfaceInfos();
    }

    public interface JudgeSurfaceDrawableListener {
        public void judgeSurfaceDrawable(String mode);
    }

    /**
     * Declares no methods, but onAttach still requires the host activity to implement it.
     */
    public interface CheckDownloadStatusListener {
    }

    //サーフェスのインストール画面UIを表示し、表示内容制御のイベント処理を準備する
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fr_install, container, false);

        //bt install_retry
        retryButton = (Button) rootView.findViewById(R.id.bt_install_retry);
        retryButton.setOnClickListener(this);

        //bt install_start
        startButton = (Button) rootView.findViewById(R.id.bt_install_start);
        startButton.setOnClickListener(this);

        //tv install_mes
        messageView = (TextView) rootView.findViewById(R.id.install_mes);

        //iv install_icon
        iconView = (ImageView) rootView.findViewById(R.id.install_icon);

        return rootView;
    }

    @Override
    public final void onAttach(Activity activity) {
        // Each interface is checked in turn, and a host missing any one throws here. Once attach
        // completes, all five listener fields point at the activity.
        super.onAttach(activity);
        // Kept statically, overwritten on every attach and cleared on detach.
        hostActivity = activity;

        //set activities which has listener for callback
        if (!(activity instanceof CurrentLocationListener)) { throw new ClassCastException("activity が CurrentLocationListener を実装していません."); }
        currentLocationListener = (CurrentLocationListener) activity;

        if (!(activity instanceof LoadStationListListener)) { throw new ClassCastException("activity が LoadStationListListener を実装していません."); }
        loadStationListListener = (LoadStationListListener) activity;

        if (!(activity instanceof UpdateSurfaceInfosListener)) { throw new ClassCastException("activity が UpdateSurfaceInfosListener を実装していません."); }
        updateSurfaceInfosListener = (UpdateSurfaceInfosListener) activity;

        if (!(activity instanceof JudgeSurfaceDrawableListener)) { throw new ClassCastException("activity が JudgeSurfaceDrawableListener を実装していません."); }
        judgeSurfaceDrawableListener = (JudgeSurfaceDrawableListener) activity;

        if (!(activity instanceof CheckDownloadStatusListener)) { throw new ClassCastException("activity が CheckDownloadStatusListener を実装していません."); }
        checkDownloadStatusListener = (CheckDownloadStatusListener) activity;
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onAttach runs again on the new activity and reassigns
        // the listeners.
        setRetainInstance(true); //回転時もインスタンスを保持する
    }

    //surface install view のmessageを表示
    private void showMessage(String mes) {

        String msg_log = String.format("dispMessage mes=%s", mes);

        messageView.setText(mes);

    }

    private void toggleRetryButtonVisibility(boolean bVisibility) {

        String msg_log = String.format("toggleRetryButtonVisibility bVisibility=%s", bVisibility?"Y":"N");

        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        if(bVisibility){ retryButton.setVisibility(View.VISIBLE);  }
        else{ retryButton.setVisibility(View.GONE); }
    }

    private void toggleStartButtonVisibility(boolean bVisibility) {

        String msg_log = String.format("toggleStartButtonVisibility bVisibility=%s", bVisibility?"Y":"N");

        // Same rule as the retry button: GONE frees the space.
        if(bVisibility){ startButton.setVisibility(View.VISIBLE);  }
        else{ startButton.setVisibility(View.GONE); }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    //param str : message
    //param str : button mode
    //save data to preferences, to restore states when activity is recreated
    public final void setContents(String mes, String btn){

        // A null mode is treated as empty, which hides both buttons and skips the location load.
        if(btn==null){
            btn="";
        }

        //actionbar setTitle
        String title = getResources().getString(R.string.app_name_short) + getResources().getString(R.string.build_suffix);
        getActivity().setTitle(title);

        // Modes match by substring, so one string can switch several things on. For example,
        // "retry location" shows retry, hides start and loads the station list.
        toggleRetryButtonVisibility(
                (btn.indexOf("retry")>=0)?true:false
        );

        toggleStartButtonVisibility(
                (btn.indexOf("start")>=0)?true:false
        );

        //mes
        showMessage(mes);

        //preferences save
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("INSTALL_MES", mes);
        editor.putString("INSTALL_MODE", btn);
        // commit writes synchronously, so the saved message and mode are in place before any later
        // onResume reads them back.
        editor.commit();

        String msg = String.format("setContents save preferences INSTALL_MES=%s INSTALL_MODE=%s", mes, btn);

        //自動で駅リスト取得をするのは、端末の位置情報利用を表示した時のみ
        if( btn.indexOf("location")>=0 ) {

            loadStationListByInstallLocation();
        }
    }

    //ボタン状態に応じた処理を割り振る
    @Override
    public void onClick(View v){

        if (v == retryButton) {
            // The retry message is shown before the refresh request, so the screen changes
            // immediately.
            showMessage(getResources().getString(R.string.mes_start_retry));
            updateSurfaceInfosListener.updateSurfaceInfos();

        }else if (v == startButton) {
            openSurface();

        }
    }

    //インストール済サーフェスがある場合、サーフェス表示
    private void openSurface() {

        String msg_log = String.format("openSurface");

        showMessage(getResources().getString(R.string.mes_loading));

        //---- ▼サーフェス解析
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This editor gathers the FC default fix and the TMP_ values. It is committed only on the
        // success path, so when no surface matches, a pending FC change is dropped.
        SharedPreferences.Editor editor = pref.edit();
        // Per the pattern below, FILES holds "#"-terminated entries of the form code+lang "_"
        // digits, an optional "." extension, then two text fields and three numbers, all separated
        // by "|".
        String files = pref.getString("FILES", "");
        String lang = pref.getString("lang", getResources().getString(R.string.def_lang_cd));

        //initial zoom
        TypedValue outValue = new TypedValue();
        float zoom_default = 0.0f;
        getActivity().getResources().getValue(R.dimen.surface_zoom, outValue, true);
        // This zoom resource is used only when no Z preference has been saved.
        zoom_default = outValue.getFloat();
        msg_log = String.format("openSurface zoom_default=%.2f", zoom_default);

        float value_zoom = pref.getFloat("Z", zoom_default);

        int value_fc = pref.getInt("FC", getResources().getInteger(R.integer.surface_cd_default));
        // -1 means no saved coordinate; the surface definition fills it in below.
        int value_x = pref.getInt("X", -1);
        int value_y = pref.getInt("Y", -1);

        String pt_str = "";
        // An FC of 0 is treated as unset. It is replaced with the default code, and the default is
        // written back.
        if (value_fc == 0) {
            value_fc = getResources().getInteger(R.integer.surface_cd_default);
            editor.putInt("FC", value_fc);
        }

        msg_log = String.format("openSurface load preferences FC=%d X=%d Y=%d Z=%.2f LC=%s", value_fc, value_x, value_y, value_zoom, lang);

        // The lookbehind stops a code matching the tail of a longer number. For example, FC 12
        // with lang "en" matches "12en_3|a|b|5|6|7#" but not "112en_3|...". Groups: 1 digits, 2–3
        // extension, 4–5 text fields, 6–8 the numbers.
        pt_str = "(?<![0-9])" + value_fc + lang + "_([0-9]+)(\\.(" + getResources().getString(R.string.surface_ext) + "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)#";
        Pattern pt = Pattern.compile(pt_str);

        msg_log = String.format("openSurface pt_str=%s", pt_str);

        Matcher mt = pt.matcher(files);

        // Only the first matching entry is used.
        boolean isFound = mt.find();

        String surface_defx = "";
        String surface_defy = "";

        if (isFound) {
            // Groups 6 and 7 are the first two trailing numbers, taken as the surface's default x
            // and y.
            surface_defx = mt.group(6);
            surface_defy = mt.group(7);

        } else {
            // With no matching surface, retry is offered, start is hidden, and nothing is saved.
            showMessage(getResources().getString(R.string.mes_surface_disp_failure));
            toggleRetryButtonVisibility(true);
            toggleStartButtonVisibility(false);

            return;
        }

        // 保存済み座標がなければサーフェス定義の座標を使う
        if (value_x < 0 || value_y < 0) {
            // Both coordinates are replaced even if only one is missing. The groups match digits
            // only, so parseInt sees numeric text.
            value_x = Integer.parseInt(surface_defx);
            value_y = Integer.parseInt(surface_defy);
        }
        //---- ▲サーフェス解析

        //to tmp preferences
        editor.putInt("TMP_FC", value_fc);
        // The position to open goes under separate TMP_ keys, and PLOT is reset to false, while
        // the stored X, Y and Z are left unchanged.
        editor.putInt("TMP_X", value_x);
        editor.putInt("TMP_Y", value_y);
        editor.putFloat("TMP_Z", value_zoom);
        editor.putBoolean("PLOT", false);
        editor.commit();

        msg_log = String.format("openSurface save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f", value_fc, value_x, value_y, value_zoom);

        // Called after commit so the activity finds the TMP_ values already stored; the mode
        // string passed is fixed.
        judgeSurfaceDrawableListener.judgeSurfaceDrawable("dispSurfaceListResult");

    }

    private void loadStationListByInstallLocation(){

        //preferences location
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String value_lng = preferences.getString("INTENT_LONGITUDE", "");
        String value_lat = preferences.getString("INTENT_LATITUDE", "");
        String msg = String.format("loadStationListByInstallLocation load preferences INTENT_LONGITUDE=%s INTENT_LATITUDE=%s", value_lng, value_lat);

        // Both coordinates must be non-empty text, otherwise nothing loads. Non-numeric text would
        // make parseDouble throw.
        if( value_lng!=null && value_lng.length()>0 && value_lat!=null && value_lat.length()>0 ){

            // The location is built by hand, so its provider name is left empty.
            Location targetLocation = new Location("");
            targetLocation.setLongitude(Double.parseDouble( value_lng ));
            targetLocation.setLatitude(Double.parseDouble( value_lat ));

            // One zoom level out from the base, so a base of 15 gives 14.0.
            float zoom = (float) getResources().getInteger(R.integer.map_zoom_base) -1;
            loadStationListListener.loadStationList("stationListByInstallLocation", targetLocation, zoom);

        }

    }


    @Override
    public final void onStart(){

        super.onStart();
        // Analytics runs only when the func_ga flag resource is true.
        if (getResources().getBoolean(R.bool.func_ga)) {
            Tracker tracker = ((App) getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            tracker.enableAdvertisingIdCollection(true);
            //to record current screen
            tracker.set("&cd", getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }
    @Override
    public final void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume(){

        // Arguments with both mes and mode take precedence and are cleared once read. Later
        // resumes then fall back to the preferences that setContents has just saved.
        if (getArguments() != null && getArguments().containsKey("mes") && getArguments().containsKey("mode")) {
            String mes = getArguments().getString("mes");
            String mode = getArguments().getString("mode");
            getArguments().clear();

            String msg = String.format("onResume getArguments mes=%s mode=%s", mes, mode);

            setContents(mes, mode);
        }
        else {
            //previous state
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String mes = pref.getString("INSTALL_MES", "");
            String mode = pref.getString("INSTALL_MODE", "");

            String msg = String.format("onResume load preferences INSTALL_MES=%s INSTALL_MODE=%s",mes, mode);

            setContents(mes, mode);
        }

        // super.onResume runs only after the screen contents are set.
        super.onResume();
    }

    @Override
    public final void onPause(){
        super.onPause();
    }

    @Override
    public final void onDestroy(){
        super.onDestroy();
    }

    /**
     * Unlike the other lifecycle overrides it is not final, and it adds nothing to super.
     */
    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

}
