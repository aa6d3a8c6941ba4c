/*
 * Hosts the railway map surface view and restores the visible map across pauses and resumes. The
 * host activity must implement the five listener interfaces, which onAttach checks. On resume, any
 * incoming arguments are copied into the TMP_ preference keys, and loadSurfaceView then uses those
 * keys to find the map entry in the FILES preference. It checks the stored file's size, builds a
 * scene from a bundled base asset followed by the downloaded file, and moves the viewport. On
 * pause, the viewport centre and zoom are written back to both the X/Y/Z and TMP_ keys, so the
 * next load returns to the same place.
 */
package jp.jalvedor.android.surface;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;

public class SurfaceFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this fragment; it is null until onViewCreated
     * runs, and moveSurfaceView, onPause and saveSurfacePreferences dereference it without a
     * check, so they need the view to exist.
     */
    public static ImageSurfaceView surfaceView = null;
    static ImageView plotIcon = null;

    private CurrentLocationListener currentLocationListener;
    private LoadMapInfoListener loadMapInfoListener;
    private ToastListener toastListener;
    private DispInstallListener dispInstallListener;
    private SetToolBarTitleListener setToolBarTitleListener;

    private CommonSurface common;
    /**
     * Natural height of the banner layout, measured in onViewCreated; stays 0 until then.
     */
    public int adBannerHeight = 0;
    Timer timer = null;
    Handler handler = new Handler();

    public LinearLayout adBannerLayout;
    public LinearLayout zoomLayout;
    public LinearLayout locationLayout;
    public LinearLayout zoomContainer;
    public LinearLayout locationContainer;
    private ImageButton locationButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;

    private Activity activity;

    private CommonAd commonAd;
    public View fragmentView;

    /**
     * Splits a name made of digits, then letters or hyphens, an underscore and digits, so "12en_3"
     * gives the groups "12", "en" and "3".
     */
    private static final Pattern fileNamePattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fr_surface, container, false);

        // Kept so that onViewCreated can look up children from it and loadSurfaceView can tell
        // whether the view has been created yet.
        fragmentView = rootView;

        return rootView;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    /**
     * A zero z means "keep the current zoom": a pending target zoom takes priority over the
     * current zoom, so with z=0, getZoomTo()=0 and getZoom()=1.5 the move uses and saves 1.5. The
     * final x, y and z are committed to X/Y/Z synchronously.
     */
    public final void moveSurfaceView(int x, int y, float z, boolean plot) {
        String.format("moveSurfaceView x=%d y=%d z=%.2f", x, y, z);
        if (z == 0.0f) {
            if (surfaceView.getZoomTo() != 0.0f) {
                z = surfaceView.getZoomTo();
            } else {
                z = surfaceView.getZoom();
            }
        }
        String.format("moveSurfaceView x=%d y=%d z=%.2f", x, y, z);
        // ビットマップが読み込まれていれば位置調整なしで移動する
        if (surfaceView.scene.getViewport().getBitmap() != null) {
            // With a bitmap already present, the viewport is placed exactly and the zoom is
            // applied at once, passing the plot flag on; otherwise only the position and the
            // target zoom are recorded.
            surfaceView.setViewportNoAdjust(new Point(x, y));
            surfaceView.setZoomTo(z);
            surfaceView.applyViewportZoom(plot);
        } else {
            surfaceView.setViewport(new Point(x, y));
            surfaceView.setZoomTo(z);
        }

        // 最後の座標を保存
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor e = pref.edit();
        e.putInt("X", x);
        e.putInt("Y", y);
        e.putFloat("Z", z);
        e.commit();
        String.format("moveSurfaceView save preference X=%d Y=%d Z=%.2f", x, y, z);

    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the context is not an Activity; the Activity is later
        // needed for preferences, the file list, assets and the Application.
        activity = (Activity) context;

        // 共通処理クラス
        this.common = new CommonSurface(context);

        // インターフェースの実装チェック。呼び出し元Activityで実装されてなければエラーとする。
        if (!(context instanceof CurrentLocationListener)) {
            // Each check throws before its cast, so a host missing any one interface fails here at
            // attach time rather than later when a callback is made.
            throw new ClassCastException("context が CurrentLocationListener を実装していません.");
        }
        this.currentLocationListener =  (CurrentLocationListener) context;
        if (!(context instanceof LoadMapInfoListener)) {
            throw new ClassCastException("context が LoadMapInfoListener を実装していません.");
        }
        this.loadMapInfoListener =  (LoadMapInfoListener) context;
        if (!(context instanceof ToastListener)) {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }
        this.toastListener = (ToastListener) context;
        if (!(context instanceof DispInstallListener)) {
            throw new ClassCastException("context が DispInstallListener を実装していません.");
        }
        this.dispInstallListener = (DispInstallListener) context;
        if (!(context instanceof SetToolBarTitleListener)) {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
        this.setToolBarTitleListener = (SetToolBarTitleListener) context;
    }

    @Override
    public final void onCreate (Bundle savedInstanceState) {
        // Even though the instance is retained, onAttach still runs for each new host, so activity
        // and the listener fields are reassigned there.
        super.onCreate(savedInstanceState);

        // フラグメント再生成を抑止する
        setRetainInstance(true);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Lookups go through fragmentView, which is the same view that onCreateView returned;
        // zoomLayout and zoomContainer refer to the same view id, as do locationLayout and
        // locationContainer.
        super.onViewCreated(view, savedInstanceState);

        // 鉄道路線図表示
        surfaceView = (ImageSurfaceView) fragmentView.findViewById(R.id.surface);

        // ad_banner_main
        adBannerLayout = (LinearLayout) fragmentView.findViewById(R.id.layout_ad_banner_main);
        // 位置座標設定
        locationContainer = (LinearLayout) fragmentView.findViewById(R.id.layout_surface_location);
        // ズーム選択
        zoomContainer     = (LinearLayout) fragmentView.findViewById(R.id.layout_surface_zoom);
        // 場所表示用
        plotIcon = (ImageView) fragmentView.findViewById(R.id.ic_plot);
        // ズーム選択
        zoomLayout    = (LinearLayout) fragmentView.findViewById(R.id.layout_surface_zoom);
        // 位置表示
        locationLayout    = (LinearLayout) fragmentView.findViewById(R.id.layout_surface_location);
        // 位置選択マーク
        locationButton    = (ImageButton) fragmentView.findViewById(R.id.bt_surface_location);
        // All three buttons share this fragment as their listener; onClick tells them apart by
        // object identity.
        locationButton.setOnClickListener(this);
        // Zoomトグルボタン
        zoomInButton      = (ImageButton) fragmentView.findViewById(R.id.bt_surface_plus);
        zoomInButton.setOnClickListener(this);
        zoomOutButton      = (ImageButton) fragmentView.findViewById(R.id.bt_surface_minus);
        zoomOutButton.setOnClickListener(this);

        // 広告初期化
        commonAd = new CommonAd(activity, fragmentView);
        // The static initialisation is called only after the CommonAd instance has been built with
        // this fragment's view.
        CommonAd.initAd("main");

        // Measuring with UNSPECIFIED for both dimensions gives the banner's desired size
        // regardless of its parent, so its height is known before any layout pass.
        adBannerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        adBannerHeight = adBannerLayout.getMeasuredHeight();
    }

    // 地図ファイルを読み込んで表示する
    public final boolean loadSurfaceView() {
        // ビューがまだ生成されていなければ失敗として返す
        if (fragmentView == null) {
            return false;
        }

        // preferenceから
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // FC, FX and FY describe the map loaded last time; TMP_FC, TMP_X, TMP_Y and TMP_Z are the
        // requested map and position, filled by onResume or saveSurfacePreferences.
        int fc = pref.getInt("FC", 0);
        int n_tmp_fc = pref.getInt("TMP_FC", 0);
        int n_tmp_x = pref.getInt("TMP_X", 0);
        int n_tmp_y = pref.getInt("TMP_Y", 0);
        float n_tmp_z = pref.getFloat("TMP_Z", 0.0f);
        int fx = pref.getInt("FX",0);
        int fy = pref.getInt("FY",0);
        boolean plot = pref.getBoolean("PLOT",false);
        String.format("dispSurfaceView load preference FC=%d TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f FX=%d FY=%d PLOT=%s", fc,n_tmp_fc,n_tmp_x,n_tmp_y,n_tmp_z,fx,fy,plot?"Y":"N");
        String str_files = pref.getString("FILES", "");
        // 言語設定を取得
        String str_lang = pref.getString("lang", "en");
        String.format("dispSurfaceView load preference LC=%s", str_lang);
        if (str_files.length()>0) {
            if (n_tmp_fc > 0) {
                // まずはバージョンを取り出す
                Pattern pt = Pattern.compile("(?<![0-9])" + n_tmp_fc + str_lang + "_([0-9]+)(\\.(" + activity.getResources().getString(R.string.surface_ext) + "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#");
                String.format("dispSurfaceView pt_str=%s", "(?<![0-9])" + n_tmp_fc + str_lang + "_([0-9]+)(\\.(" + activity.getResources().getString(R.string.surface_ext) + "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#");
                Matcher m = pt.matcher(str_files);
                if (m.find()) {
                    String surface_version = m.group(1);
                    String surface_name = m.group(4);
                    int surface_x = Integer.parseInt(m.group(6));
                    int surface_y = Integer.parseInt(m.group(7));
                    long surface_size = Long.parseLong(m.group(8));

                    // 実ファイルがあるかどうかをチェック
                    String data_files_str = "";
                    // Each file name is followed by "#", which the next pattern uses to mark where
                    // a name ends.
                    String[] files = activity.fileList();
                    for (int i=0;i<files.length;i++) {
                        data_files_str += files[i] + "#";
                    }
                    String.format("dispSurfaceView data_files_str=%s", data_files_str);
                    // ファイル名一覧から、該当するファイル名を拡張子を問わずに検索する
                    pt = Pattern.compile("(?<![0-9])" + n_tmp_fc + str_lang + "_" + surface_version + "\\.(" + activity.getResources().getString(R.string.surface_ext) + ")#");
                    String.format("dispSurfaceView pt_str=%s", "(?<![0-9])" + n_tmp_fc + str_lang + "_" + surface_version + "\\.(" + activity.getResources().getString(R.string.surface_ext) + ")#");
                    m = pt.matcher(data_files_str);
                    if (m.find()) {
                        // 実際のファイル名を、拡張子も含めて復元
                        String surface_ext = m.group(1);
                        String file_name = n_tmp_fc + str_lang + "_" + surface_version + "." + surface_ext;
                        // ファイルサイズを評価
                        long actual_surface_size = CommonSurface.getFileSize(file_name);
                        String.format("dispSurfaceView surface_version=%s surface_name=%s file_name=%s(%d bytes)", surface_version, surface_name, file_name,actual_surface_size);
                        // Only a file whose byte count equals the size listed in FILES is opened;
                        // any other size shows the install prompt with the "retry" tag and returns
                        // false.
                        if (actual_surface_size == surface_size) {
                            // ファイルオープン
                            InputStream fis = null;
                            InputStream is = null;
                            // The base asset shares the downloaded file's extension, and
                            // SequenceInputStream reads it to the end before reading the file, so
                            // the scene sees base bytes first.
                            String assets_file_name = "base." + surface_ext;
                            try {
                                String.format("dispSurfaceView open surface file(%s)",file_name);
                                fis = activity.openFileInput(file_name);
                                String.format("dispSurfaceView open PNG-base file(%s)",assets_file_name);
                                is = activity.getAssets().open(assets_file_name);
                                // InputStreamシーン生成
                                String.format("dispSurfaceView setting input stream");
                                // The view is hidden while the scene is replaced; the streams are
                                // closed right after construction, so this order relies on the
                                // scene having read what it needs in its constructor.
                                surfaceView.setVisibility(View.GONE);
                                surfaceView.scene = new InputStreamScene(new SequenceInputStream(is, fis));
                                // ストリームクローズ
                                fis.close();
                                is.close();
                                surfaceView.setVisibility(View.VISIBLE);
                            } catch (IOException e) {
                                String.format("setInputStream failed setting input stream");
                                String e_message = e.getMessage();
                                try {
                                    if (fis != null) {
                                        fis.close();
                                    }
                                    if (is != null) {
                                        is.close();
                                    }
                                } catch (IOException e2) {
                                    String e2_message = e2.getMessage();
                                }
                                dispInstallListener.showInstall(getResources().getString(R.string.mes_surface_disp_failure), "retry");
                                return false;
                            }
                            Point sceneSize = new Point();
                            // The scene's size is stored as FX/FY so that the next load of the
                            // same code can tell whether the map's dimensions changed.
                            surfaceView.scene.getLastPosition(sceneSize);
                            // ファイル情報をPreferenceに保存
                            SharedPreferences.Editor e = pref.edit();
                            e.putInt("FC", n_tmp_fc);
                            e.putInt("FV", Integer.parseInt(surface_version));
                            e.putString("FE", surface_ext);
                            e.putInt("FX", sceneSize.x);
                            e.putInt("FY", sceneSize.y);
                            e.commit();
                            String.format("dispSurface save preference FC=%d FV=%d FE=%s FX=%d FY=%d", n_tmp_fc, Integer.parseInt(surface_version), surface_ext, sceneSize.x, sceneSize.y);
                            // Applies only when the same map code is reloaded and a previous size
                            // is known. If the size changed, for example from 1000x1000 to
                            // 2000x1500, the saved coordinates may not fit the new map, so the
                            // centre from the FILES entry is used instead.
                            if (n_tmp_fc == fc) {
                                if (fx > 0 && fy > 0) {
                                    // このロード前のMAPサイズと切り替え後のMAPサイズが異なった場合は、地図の中心座標に移動させる。
                                    if (sceneSize.x != fx || sceneSize.y != fy) {
                                        int n_tmp_x2 = n_tmp_x;
                                        int n_tmp_y2 = n_tmp_y;
                                        n_tmp_x = surface_x;
                                        n_tmp_y = surface_y;
                                        String.format("dispSurface different surface size (%d,%d)->(%d,%d) so point moved to center (%d,%d)->(%d,%d)", fx, fy, sceneSize.x, sceneSize.y, n_tmp_x2, n_tmp_y2, n_tmp_x, n_tmp_y);
                                    }
                                }
                            }
                            // A TMP_Z of 0 makes moveSurfaceView keep the view's current zoom.
                            moveSurfaceView(n_tmp_x, n_tmp_y, n_tmp_z, plot);
                            // タイトルを設定
                            setToolBarTitleListener.setToolBarTitle(CommonSurface.getSurfaceTitle(n_tmp_fc), getResources().getString(R.string.fr_surface_tag));
                            return true;
                        } else {
                            String.format("dispSurfaceView file(%s; %d bytes) should have size %d bytes",file_name,actual_surface_size,surface_size);
                            dispInstallListener.showInstall(getResources().getString(R.string.mes_surface_disp_failure), "retry");
                            return false;
                        }
                    } else {
                        String.format("dispSurfaceView surface file not exists");
                    }
                } else {
                    String.format("dispSurfaceView surface list == null");
                }
            } else {
                String.format("dispSurfaceView fc == null");
            }
        } else {
            String.format("dispSurfaceView surface list == null");
        }
        // 1度もロード出来なかった場合は、いったんPreferenceをまっさらにして、installを促す
        SharedPreferences.Editor e = pref.edit();
        e.putInt("FC", 0);
        e.putInt("X", 0);
        e.putInt("Y", 0);
        e.putFloat("Z", 0.0f);
        e.commit();
        String.format("dispSurfaceView save preferences FC=%d X=%d Y=%d Z=%.2f",0,0,0,0.0f);
        dispInstallListener.showInstall(getResources().getString(R.string.mes_surface_disp_failure), "retry");
        return false;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Google Analytics 送信
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Sends a screen view only when the func_ga flag is set, using the class's simple name
            // as the screen name through the "&cd" field.
            App application = (App) activity.getApplication();
            Tracker t = application.getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            t.enableAdvertisingIdCollection(true);
            t.set("&cd", this.getClass().getSimpleName());
            t.send(new HitBuilders.ScreenViewBuilder().build()
            );
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public final void onStop() {
        super.onStop();

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public final void onResume() {
        super.onResume();

        // プリファレンス以外の経路で引数が渡された場合は、いったん一時座標に保持する
        if (getArguments() != null) {
            // Arguments are applied only when all five keys are present. A value of another type
            // makes the casts throw, because unboxing a value of the wrong boxed type raises
            // ClassCastException.
            if ((getArguments().containsKey("FC")) && (getArguments().containsKey("X")) && (getArguments().containsKey("Y")) && (getArguments().containsKey("Z")) && (getArguments().containsKey("PLOT"))) {
                int fc = (int) getArguments().get("FC");
                int x = (int) getArguments().get("X");
                int y = (int) getArguments().get("Y");
                float z = (float) getArguments().get("Z");
                boolean plot = (boolean) getArguments().get("PLOT");
                String.format("onResume getArguments FC=%d X=%d Y=%d Z=%.2f PLOT=%s", fc, x, y, z,plot?"Y":"N");
                // Clearing the arguments stops a later resume from overriding the position the
                // user has since moved to.
                getArguments().clear();
                // tmpに保存
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor e = pref.edit();
                e.putInt("TMP_FC", fc);
                e.putInt("TMP_X", x);
                e.putInt("TMP_Y", y);
                e.putFloat("TMP_Z", z);
                // PLOT has no TMP_ prefix; loadSurfaceView reads this key and passes it to
                // moveSurfaceView.
                e.putBoolean("PLOT",plot);
                e.commit();
                String.format("onResume save preference TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f PLOT=%s", fc, x, y, z,plot?"Y":"N");
            }
        }
        // フラグメントがActivityに復帰したタイミングで各種データロード
        loadSurfaceView();

        CommonAd.showAd();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

    }

    @Override
    public final void onPause() {
        // スクロール位置をPreferenceに保存
        saveSurfacePreferences();

        // backgroundになる前に地図を非表示にしておく
        surfaceView.setVisibility(View.INVISIBLE);

        super.onPause();
    }

    /**
     * リスナーインターフェース
     */
    public interface CurrentLocationListener {
        /**
         * Called when the location button is pressed; the host decides how to find and show the
         * position.
         */
        void getCurrentLocation();
    }
    public interface SetToolBarTitleListener {
        /**
         * Receives the map title from CommonSurface and the fragment's tag string after a
         * successful load.
         */
        void setToolBarTitle(String toolbar_title,String sub_tag);
    }
    /**
     * Has no methods, but onAttach still requires the host to implement it; the same applies to
     * ToastListener.
     */
    public interface LoadMapInfoListener {
    }

    public interface ToastListener {
    }
    public interface DispInstallListener {
        /**
         * Receives the failure message and the "retry" tag whenever a map cannot be shown.
         */
        void showInstall(String message, String tag);
    }

    @Override
    public void onClick(View view) {
        if (view == locationButton) {
            // 位置選択ボタン
            currentLocationListener.getCurrentLocation();
        } else if (view == zoomInButton) {
            // Zoom in passes -1.0f and zoom out passes 1.0f to toggleZoom.
            surfaceView.toggleZoom(-1.0f);
        } else if (view == zoomOutButton) {
            surfaceView.toggleZoom(1.0f);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Also called from onPause before the view is hidden. If the viewport origin cannot be read,
     * it returns without writing anything.
     */
    public final void saveSurfacePreferences() {
        String.format("saveSurfacePreferences");
        Point px = new Point();
        if (!surfaceView.fillViewportOrigin(px)) {
            String.format("saveSurfacePreferences failed get viewport");
            return ;
        }
        Point point = new Point();
        // ビューポートサイズを取得
        surfaceView.scene.getViewport().getSize(point);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        int fc = pref.getInt("FC", 0);
        int n_tmp_fc = pref.getInt("TMP_FC", 0);
        String.format("saveSurfacePreferences load preferences FC=%d TMP_FC=%d",fc,n_tmp_fc);
        // Stores the centre of the viewport rather than its corner: an origin of (100,50) with a
        // size of (800,600) saves (500,350), which moveSurfaceView later uses as the target point.
        int x = px.x + point.x / 2;
        int y = px.y + point.y / 2;
        float z;
        // Prefers a pending target zoom to the current zoom, the same rule moveSurfaceView uses
        // for z=0, so a zoom still in progress is saved at its end value.
        if (surfaceView.getZoomTo() != 0.0f) {
            z = surfaceView.getZoomTo();
        } else {
            z = surfaceView.getZoom();
        }
        String.format("saveSurfacePreferences px=%d py=%d vpsx=%d vpsy=%d x=%d y=%d z=%.2f", px.x,px.y,point.x,point.y,x,y,z);
        // 最後の座標を保存
        SharedPreferences.Editor e = pref.edit();
        e.putInt("X", x);
        e.putInt("Y", y);
        e.putFloat("Z", z);
        String.format("saveSurfacePreferences save preferences X=%d Y=%d Z=%.2f",x,y,z);
        // 戻った時の位置決定用にTMP(一時)に保存
        e.putInt("TMP_FC", fc);
        e.putInt("TMP_X", x);
        e.putInt("TMP_Y", y);
        e.putFloat("TMP_Z", z);
        String.format("saveSurfacePreferences save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f",fc,x,y,z);
        // One commit writes X/Y/Z and the TMP_ keys together.
        e.commit();
    }
}
