/*
 * Shows a map that reloads station and spot markers from the host activity as the camera moves,
 * and opens either a station handle or an overlap chooser dialog when a marker is tapped. onAttach
 * requires the host context to implement all six listener interfaces. A camera change beyond the
 * distance threshold, or any zoom change, calls loadMarkers("st"). setMarkers with the station
 * dataset clears the map and then requests spots, and a spot dataset adds markers unless spot
 * markers are already present. Camera center and zoom go to default preferences under MX, MY and
 * MZ in onCreate and onPause, and onMapReady reads them back.
 */
package jp.jalvedor.android.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.CommonDialogFragment;
import jp.jalvedor.android.railwaymap.R;

/**
 * Map Fragment
 */
public class MapFragment extends Fragment
    implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Map
     */
    public MapView mapView;
    /**
     * Null until onMapReady runs. zoomBy and onPause check for null, but loadMarkers, setMarkers,
     * enableMyLocation and showOverlapMarkers use the map directly, so they must only run after
     * the map is ready.
     */
    GoogleMap map = null;
    /**
     * Reference camera for reloads, first set in onMapReady. onCameraChange measures distance from
     * this position, not from the previous callback, and replaces it only when a reload is
     * triggered. loadMarkers reads its target, so it cannot run before onMapReady.
     */
    CameraPosition cameraPosition = null;
    /**
     * zoomLevel is the zoom of the reference camera and is sent with every list request.
     * moveThreshold is compared against surface.getDistance in the same units that method returns.
     */
    float zoomLevel, moveThreshold = 0.2f;
    /**
     * Set true on a marker tap and reset to false on the handler's thread 3000 ms later. While it
     * is true, loadMarkers returns without requesting anything.
     */
    boolean markerClicked = false;

    /**
     * layout elements
     */
    public View rootView;

    /**
     * layout variables
     */
    public LinearLayout adBannerLayout;
    /**
     * Natural height of the ad banner, measured in onViewCreated before any layout pass.
     */
    public int adHeight = 0;

    /**
     * listener
     */
    private dispStationHandleListener stationHandleListener;
    /**
     * Every listener below is cast from the attaching context in onAttach, so none is null once
     * the fragment is attached.
     */
    private LoadStationListListener stationListListener;
    private LoadSpotListListener spotListListener;
    private JudgeSurfaceDrawableListener surfaceDrawableListener;
    private ToastListener toastListener;
    private MapFragment.SetToolBarTitleListener toolBarTitleListener;

    /**
     * resource elements
     */
    private ImageButton zoomInButton, zoomOutButton;

    /**
     * class element
     */
    CommonSurface surface;
    /**
     * Created per view in onViewCreated with the activity and root view. The ad calls themselves
     * go through static CommonAd methods.
     */
    private CommonAd commonAd;
    private Activity activity;
    /**
     * One map per entry in markers, linked by the "marker_id" key. setMarkers fills both lists in
     * step and clears both on a station refresh, so lookups by marker id stay consistent with what
     * is on the map.
     */
    private ArrayList<HashMap<String, String>> markerInfos = new ArrayList<>();
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Rebuilt on every showOverlapMarkers call. Its order matches the title and icon arrays passed
     * to the dialog, so index i in the dialog list refers to entry i here.
     */
    public ArrayList<HashMap<String, String>> overlapMarkers = new ArrayList<>();
    /**
     * A new Timer is created on each marker tap. The Handler binds to the looper of the thread
     * that constructs the fragment, and the flag reset is posted through it.
     */
    Timer timer = null;
    Handler handler = new Handler();

    /**
     * コンテンツレイアウト生成
     */
    @Override
    public final View onCreateView(LayoutInflater inflater,
                          ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container, because the fragment manager attaches the
        // returned view. rootView is kept for the findViewById calls in onViewCreated.
        rootView = inflater.inflate(R.layout.fr_map, container, false);
        return rootView;
    }

    /**
     * コンテキスト設定時イベント
     */
    @Override
    public final void onAttach(Context context) {
        // Each of the six interface checks throws ClassCastException when the context lacks that
        // interface, so attaching fails unless the host implements all of them. The CommonSurface
        // helper is built here because onMapReady and the camera listener use it.
        super.onAttach(context);

        // 親Activityを保持
        activity = (Activity) context;

        // 共通サービス初期化
        surface = new CommonSurface(context);

        // 駅ハンドル表示リスナー
        if (context instanceof dispStationHandleListener) {
            stationHandleListener = (dispStationHandleListener) context;
        } else {
            throw new ClassCastException("context が dispStationHandleListener を実装していません.");
        }

        // Station一覧ロードリスナー
        if (context instanceof LoadStationListListener) {
            stationListListener = (LoadStationListListener) context;
        } else {
            throw new ClassCastException("context が LoadStationListListener を実装していません.");
        }

        // Spot一覧ロードリスナー
        if (context instanceof LoadSpotListListener) {
            spotListListener = (LoadSpotListListener) context;
        } else {
            throw new ClassCastException("context が LoadSpotListListener を実装していません.");
        }

        // サーフェス生成リスナー
        if (context instanceof JudgeSurfaceDrawableListener) {
            surfaceDrawableListener = (JudgeSurfaceDrawableListener) context;
        } else {
            throw new ClassCastException("context が JudgeSurfaceDrawableListener を実装していません.");
        }

        // Toast生成
        if (context instanceof ToastListener) {
            toastListener = (ToastListener) context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }

        // ツールバータイトル設定リスナー
        if (context instanceof SetToolBarTitleListener) {
            toolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
    }

    /**
     * 引数の位置情報を保存
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Arguments are only used when lat, lon and zm are all present. They are written to
        // preferences before the map exists, so that onMapReady opens the map at that position
        // instead of the last saved one.
        super.onCreate(savedInstanceState);

        // get Bundle
        if (getArguments() != null
            && getArguments().containsKey("lat")
            && getArguments().containsKey("lon")
            && getArguments().containsKey("zm"))
        {
            // get() returns the boxed value, so lat and lon must have been stored as Double and zm
            // as Float, or the casts throw ClassCastException.
            double lat = (double) getArguments().get("lat");
            double lon = (double) getArguments().get("lon");
            float zoom = (float) getArguments().get("zm");
            String.format("onCreate get arguments lon=%.10f lat=%.10f zoom=%.2f", lon, lat, zoom);

            // 位置情報 を 保存
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            // MX holds longitude, MY latitude and MZ zoom. onMapReady reads the same keys and onPause()
            // writes them. Storing as float keeps about 7 significant digits, so restored
            // positions are slightly rounded.
            editor.putFloat("MX", (float) lon);
            editor.putFloat("MY", (float) lat);
            editor.putFloat("MZ", zoom);
            // commit() writes synchronously, so the values are in place before onMapReady reads
            // them.
            editor.commit();
            String.format("onCreate save preferences MX=%.10f MY=%.10f MZ=%.2f", lon, lat, zoom);

            // 遷移先情報をクリア
            if (getArguments().containsKey("data_type")) {
                String.format("onCreate get arguments data_type=%s"
                        , getArguments().get("data_type").toString());
            } else {
                // Without data_type, no target marker is waiting, so the arguments are emptied.
                // With data_type, they are kept so that setMarkers can find and open the matching
                // marker after the first list arrives.
                getArguments().clear();
                String.format("onCreate clear arguments");
            }
        }
    }

    /**
     * コンテントレイアウト生成後イベント
     */
    @Override
    public final void onViewCreated(View containerView, Bundle savedInstanceState) {
        // Buttons and ads are wired before the map starts loading, because getMapAsync returns
        // before the map is ready.
        super.onViewCreated(containerView, savedInstanceState);

        // Resource情報取得
        adBannerLayout = (LinearLayout) rootView.findViewById(R.id.layout_ad_banner_main);

        // ボタンイベント設定
        zoomInButton = (ImageButton) rootView.findViewById(R.id.bt_map_plus);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = (ImageButton) rootView.findViewById(R.id.bt_map_minus);
        zoomOutButton.setOnClickListener(this);

        // 広告表示
        commonAd = new CommonAd(activity, rootView);
        // Initialises the ad for the "main" placement. onResume later calls CommonAd.showAd to
        // display it again.
        CommonAd.initAd("main");
        // UNSPECIFIED width and height specs give the banner's natural size, because the real
        // layout has not run yet.
        adBannerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                               View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        adHeight = adBannerLayout.getMeasuredHeight();

        // initialize Map
        try {
            // If any of these four calls throws, the remaining ones are skipped and the exception
            // is swallowed. getMapAsync is then never reached, so onMapReady never runs and map
            // stays null.
            MapsInitializer.initialize(getActivity());
            mapView = (MapView) rootView.findViewById(R.id.map);
            mapView.onCreate(savedInstanceState);
            // Calls back into onMapReady once the map is available.
            mapView.getMapAsync(this);
        } catch (Exception e) {

        }
    }

    /**
     * 地図準備完了時イベント
     */
    @Override
    public final void onMapReady(GoogleMap googleMap){
        // The camera position read next becomes the first reference point for onCameraChange,
        // before the move to the saved position.
        map = googleMap;

        // 初期表示位置・ズームレベル 取得
        cameraPosition = map.getCameraPosition();
        zoomLevel = cameraPosition.zoom;
        String.format("onCreateView centerPosition=(%.10f,%.10f) zoomLevel=%.2f"
                            , cameraPosition.target.latitude, cameraPosition.target.longitude, zoomLevel);

        map.c();

        // 地図表示詳細設定
        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setRotateGesturesEnabled(true);
        settings.setScrollGesturesEnabled(true);
        settings.setTiltGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);
        // Needs map to be set, because it may call setMyLocationEnabled on it.
        enableMyLocation();

        // 位置情報 を 読込
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With nothing saved, the defaults give center 0,0 and zoom 10. The stored floats widen to
        // double.
        double lon = prefs.getFloat("MX", 0);
        double lat = prefs.getFloat("MY", 0);
        float zoom = prefs.getFloat("MZ", 10.0f);
        String.format("initMap load preferences MX=%.10f MY=%.10f MZ=%.2f", lon, lat, zoom);

        // 保存位置へ地図を移動
        CameraPosition.Builder builder = new CameraPosition.Builder();
        // LatLng takes latitude first.
        builder.target(new LatLng(lat, lon));
        builder.zoom(zoom);
        CameraPosition savedPosition = builder.build();
        // moveCamera jumps without animation to the position saved by onCreate or onPause.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(savedPosition));
        String.format("moveCamera camerapos=(%.10f,%.10f) zoom=%.2f"
                , savedPosition.target.latitude, savedPosition.target.longitude, zoom);

        // set map click listener
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                String.format("onMapClick");

                // 駅コンテンツが表示されていない場合のみ駅ハンドルを処理
                FragmentManager manager = getActivity().getSupportFragmentManager();
                // A map tap closes the handle only when no station content fragment is showing.
                // POP_BACK_STACK_INCLUSIVE pops the handle entry and every entry above it.
                if (manager.findFragmentByTag(getResources().getString(R.string.fr_station_content_tag)) == null) {
                    manager.popBackStack(getResources().getString(R.string.fr_station_handle_tag), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        // set camera change listener
        GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // The current camera is read from the map rather than from the callback parameter.
                CameraPosition newCameraPosition = map.getCameraPosition();
                String.format("onCameraChange cameraPosition=(%.10f,%.10f) cameraPosition.zoom=%.2f"
                        , newCameraPosition.target.latitude, newCameraPosition.target.longitude, newCameraPosition.zoom);

                // Distance is measured from the reference point, so small pans add up. With a
                // straight-line pan of 0.1 per step, the distance is 0.1 after one step and 0.2
                // after two, and neither passes the strict test below. After three steps it
                // reaches 0.3 and triggers a reload, which also moves the reference.
                double dist = surface.getDistance(cameraPosition.target.longitude, cameraPosition.target.latitude
                        , newCameraPosition.target.longitude, newCameraPosition.target.latitude);
                String.format("onCameraChange dist=%.10f", dist);

                // 地点・ズーム変更が有効閾値以上の場合、、、一覧読込
                if (moveThreshold < dist || newCameraPosition.zoom != zoomLevel) {
                    cameraPosition = newCameraPosition;
                    zoomLevel = cameraPosition.zoom;
                    String.format("onCameraChange centerPosition=(%.10f,%.10f) zoomLevel=%.2f"
                            , cameraPosition.target.latitude, cameraPosition.target.longitude, zoomLevel);

                    // Starts the chain: the station response in setMarkers then requests spots.
                    loadMarkers("st");
                }
            }
        };
        map.setOnCameraChangeListener(cameraChangeListener);

        // set marker click listener
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // フラグ:クリック時 有効化
                markerClicked = true;
                // Timer(true) runs its task on a daemon thread, so a pending reset does not keep
                // the process alive.
                timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The flag is written back on the handler's thread instead of the Timer
                        // thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //フラグ:クリック時 無効化
                                markerClicked = false;
                            }
                        });
                    }
                }, 3000);

                // クリックしたマーカーに被っているマーカーが存在する場合、選択ダイアログを表示
                String marker_id = marker.getId();
                String.format("onMarkerClick  marker_id=%s", marker_id);
                // showOverlapMarkers returns true when two or more markers lie close together and
                // a chooser is shown or already open. Only a lone marker opens its handle
                // directly. Returning true from the listener consumes the tap, so
                // openHandleByMarker manages the info windows itself.
                if (!showOverlapMarkers(marker_id)) {

                    // 駅ハンドル表示
                    openHandleByMarker(marker_id);
                }

                // イベント消費
                return true;
            }
        });

        // 処理なしのリスナーを設定
        GoogleMap.OnMapLongClickListener emptyListener = new GoogleMap.OnMapLongClickListener() {
        };
        map.setOnMapLongClickListener(emptyListener);
    }

    /**
     * Google Analytics アクセス情報送信
     */
    @Override
    public final void onStart() {
        // Reporting runs only when the func_ga flag is true. It sets the screen name field "&cd"
        // to this class's simple name and then sends one screen-view hit.
        super.onStart();

        // Google Analyticsアクセス情報 送信（通知）
        if (getResources().getBoolean(R.bool.func_ga)) {
            Tracker gAnalytics
                = ((App)getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            gAnalytics.enableAdvertisingIdCollection(true);
            gAnalytics.set("&cd", getClass().getSimpleName());
            gAnalytics.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public final void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    /**
     * イベント実装
     * zoom イン：アウト（Button）
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        // The buttons are matched by reference against the fields set in onViewCreated. Any other
        // view is ignored.
        if (v == zoomInButton) {
            zoomBy(1.0f);
        } else if (v == zoomOutButton) {
            zoomBy(-1.0f);
        }
    }

    /**
     * ズーム調整
     *
     * @param by float
     */
    private void zoomBy(final float by) {
        // Button taps that arrive before onMapReady are ignored.
        if (map == null) {
            String.format("toggleZoom map object is null");
            return;
        }

        // 地図画面 zoom 実行
        CameraPosition pos = map.getCameraPosition();
        float zoom = pos.zoom;
        // Relative zoom: from 12, zoomBy(1.0f) moves to 13 and zoomBy(-1.0f) moves to 11. The zoom
        // change then makes onCameraChange reload markers.
        CameraUpdate update = CameraUpdateFactory.zoomBy(by);
        map.moveCamera(update);
        float zoom_new = pos.zoom;
        String.format("toggleZoom zoom=%.2f zoom_by=%.2f zoom_new=%.2f", zoom, by, zoom_new);
    }

    /**
     * loadMarker:Station・Spot一覧取得(Request)
     *
     * @param data_type
     */
    public final void loadMarkers(String data_type) {
        // Uses cameraPosition, which is set in onMapReady, so this must not run before the map is
        // ready.
        String.format("loadMarkerdata_type=%s lat=%.10f lon=%.10f"
                    , data_type, cameraPosition.target.latitude, cameraPosition.target.longitude);

        // クリック時は処理しない
        if (markerClicked) {
            String.format("loadMarker marker is clicked");
            return;
        }

        // 地図中心位置
        Location cameraLocation = new Location("");
        cameraLocation.setLatitude(cameraPosition.target.latitude);
        cameraLocation.setLongitude(cameraPosition.target.longitude);

        // load Station List
        if (data_type.equals("st")) {
            stationListListener.loadStationList("stationListByMapLocation", cameraLocation, zoomLevel);
        } else {
            spotListListener.loadSpotList("spotListByMapLocation", cameraLocation, zoomLevel);
        }
    }

    /**
     * setMarkerInfo:マーカー 用情報セット(Response)
     *
     * @param result
     * @param dataset
     */
    public final void setMarkers(ArrayList<HashMap<String, String>> result, String dataset) {
        // Requires map to be ready and every row to carry the keys read below. A missing key makes
        // toString throw NullPointerException.
        String.format("setMarker  dataset=%s content_size=%d", dataset, result.size());

        // マーカー設定有無と、情報クリア
        if (dataset.equals("stationListByMapLocation")) {

            // 地図表示クリア
            map.clear();

            // すべてのマーカーをリストから削除
            markers.clear();

            // すべてのマーカー情報を削除
            markerInfos.clear();

        } else {

            // スポットマーカー設定済みの場合
            boolean isStationListSet = false;
            // Any stored entry with data_type "sp" means spots were already added since the last
            // station refresh. Later spot responses are then dropped until the next station
            // refresh clears the lists.
            for (int i = 0; i < markerInfos.size(); i++) {
                if (markerInfos.get(i).get("data_type").equals("sp")){
                    isStationListSet = true;
                }
            }
            if (isStationListSet) {
                String.format("setMarker  spot marker is already set");
                return;
            }
        }

        // create station marker information
        for (int i = 0; i < result.size(); i++) {

            //データ種別
            String data_type = result.get(i).get("data_type").toString();

            // 座標識別子
            double lat = Double.parseDouble(result.get(i).get("lat").toString());
            double lon = Double.parseDouble(result.get(i).get("lon").toString());

            // ステーション名表示
            String title = "";
            if (data_type.equals("st")) {
                title = result.get(i).get("station_name_u").toString();
            } else {
                title = result.get(i).get("spot_name").toString();
            }

            // 駅マーカーリソース取得
            int icon = CommonSurface.getStationMarkerResId(result, i, activity);
            BitmapDescriptor icon_bitmap = BitmapDescriptorFactory.fromResource(icon);

            // マーカーを設置
            String.format("setMarker  i=%d data_type=%s title=%s lon=%.7f lat=%.7f"
                    , i, data_type, title, lon, lat);
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(lat, lon));
            options.title(title);
            options.icon(icon_bitmap);
            options.a();
            // The id assigned by the map is the key that ties the Marker to its markerInfo and to
            // tap events.
            Marker marker = map.addMarker(options);
            markers.add(marker);

            // マーカー情報を生成
            String marker_id = marker.getId();
            HashMap<String, String> markerInfo = new HashMap<String, String>();
            markerInfo.put("marker_id", marker_id);
            markerInfo.put("data_type", data_type);
            markerInfo.put("lon", Double.toString(lon));
            markerInfo.put("lat", Double.toString(lat));
            markerInfo.put("title", title);
            markerInfo.put("icon", Integer.toString(icon));
            if (data_type.equals("st")) {
                markerInfo.put("station_cd", result.get(i).get("station_cd").toString());
                markerInfo.put("station_name", result.get(i).get("station_name").toString());
                markerInfo.put("station_unique", result.get(i).get("station_unique").toString());
                markerInfo.put("station_name_u", result.get(i).get("station_name_u").toString());
                markerInfo.put("station_name_a1", result.get(i).get("station_name_a1").toString());
                markerInfo.put("station_kind", result.get(i).get("station_kind").toString());
                markerInfo.put("station_number_str", result.get(i).get("station_number_str").toString());
                markerInfo.put("pref_name", result.get(i).get("pref_name").toString());
            } else {
                markerInfo.put("spot_cd", result.get(i).get("spot_cd").toString());
                markerInfo.put("spot_name", result.get(i).get("spot_name").toString());
                markerInfo.put("spot_kind", result.get(i).get("spot_kind").toString());
                markerInfo.put("spot_kind_name", result.get(i).get("spot_kind_name").toString());
                markerInfo.put("pref_name", result.get(i).get("pref_name").toString());
            }
            markerInfos.add(markerInfo);

            // 遷移元で指定されたマーカーの場合、ハンドルを表示
            if (getArguments().containsKey("data_type")
                && getArguments().get("data_type").toString().equals(data_type))
            {
                if (data_type.equals("st")) {
                    if (getArguments().get("station_cd").toString()
                        .equals(result.get(i).get("station_cd").toString())) {
                        openHandleByMarker(marker_id);
                    }
                } else {

                    // スポットコード指定有無で判定
                    if (getArguments().get("spot_cd").toString().length()>0) {
                        if (getArguments().get("spot_cd").toString()
                            .equals(result.get(i).get("spot_cd").toString())) {
                            openHandleByMarker(marker_id);
                        }
                    } else {
                        if (getArguments().get("spot_name").toString()
                                .equals(result.get(i).get("spot_name").toString())) {
                            openHandleByMarker(marker_id);
                        }
                    }
                }
            }
        }

        // 駅一覧設定後、スポット一覧読込
        if (dataset.equals("stationListByMapLocation")) {
            // Each station refresh is followed by one spot request. Spot responses do not chain
            // further.
            loadMarkers("sp");
        }
    }

    /**
     * enable current location
     */
    public final void enableMyLocation () {
        // When both fine and coarse location are denied, it asks for permission with request code
        // 1002 and leaves the location layer off, and nothing here re-enables it. If either
        // permission is granted, the layer is turned on, which needs a non-null map.
        String.format("initMapViewLocation");

        // パーミッション判定
        if (ActivityCompat.checkSelfPermission(activity
                                    , Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(activity
                                    , Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            // パーミッション要求
            surface.requestLocationPermission(activity, 1002);
            return;

        } else {

            // 現在地表示
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * 重なっているマーカーの選択ダイアログ表示
     *
     * @param marker_id String
     */
    public final boolean showOverlapMarkers(String marker_id) {
        // Returns true when the tapped marker has at least one other marker closer than a
        // zoom-dependent radius, and false otherwise, including for an unknown id.
        String.format("isExistsOverlapMarker ");
        String.format("isExistsOverlapMarker  hmMarkerInfo.size=%d", markerInfos.size());

        // マーカーの近傍範囲中のマーカーの有無判定
        String title = "";
        int icon = 0;
        double lon = 0.0, lat = 0.0;
        // The loop does not break, so if several entries shared the id, the last one would win.
        for (int i = 0; i < markerInfos.size(); i++) {
            if (markerInfos.get(i).get("marker_id").equals(marker_id)) {
                title = markerInfos.get(i).get("title");
                icon = Integer.parseInt(markerInfos.get(i).get("icon"));
                lon = Double.parseDouble(markerInfos.get(i).get("lon"));
                lat = Double.parseDouble(markerInfos.get(i).get("lat"));
            }
        }

        // クリックしたマーカーの座標が無効の場合、、、
        if (lon==0.0 && lat==0.0) {
            return false;
        }

        String.format("isExistsOverlapMarker  clicked marker(%s)=%s lat=%.10f lon=%.10f"
                , marker_id, title, lat, lon);

        // 距離判定: 重畳判定距離
        float zoom = map.getCameraPosition().zoom;
        // The radius halves with each zoom step. At zoom 1 it is 1220 / 2^0 = 1220. At zoom 15 it
        // is 1220 / 16384 ≈ 0.0745, and at zoom 16 about 0.0372, in the units
        // CommonSurface.getDistance returns.
        double dist_min = 1220 / Math.pow(2, (zoom - 1));
        String.format("isExistsOverlapMarker zoom=%.2f dist_min=%.2f", zoom, dist_min);

        overlapMarkers.clear();
        ArrayList<String> overlap_markerids = new ArrayList<String>();
        ArrayList<Double> overlap_dists = new ArrayList<Double>();

        // The tapped marker skips the distance test and is added with distance 0, so a size of two
        // or more means at least one other marker is nearby. List order follows markerInfos.
        for (int i = 0; i < markerInfos.size(); i++) {

            // クリックしたマーカー自身の場合、判定しない
            double dist_i = 0;
            if (!markerInfos.get(i).get("marker_id").equals(marker_id)) {

                // 距離算出
                dist_i = CommonSurface.getDistance(lon, lat
                        , Double.parseDouble(markerInfos.get(i).get("lon"))
                        , Double.parseDouble(markerInfos.get(i).get("lat")));
                String.format("isExistsOverlapMarker  i=%d marker(%s)=%s dist=%.4f"
                    , i, markerInfos.get(i).get("marker_id"), markerInfos.get(i).get("title"), dist_i);

                //距離判定:判定範囲外の場合、近傍マークとしない
                if (dist_i >= dist_min) {

                    continue;
                }
            }

            //ダイアログリスト用HashMapに保存
            overlapMarkers.add(markerInfos.get(i));
            String.format("isExistsOverlapMarker  overlay marker(%s)=%s dist=%.4f"
                        , markerInfos.get(i).get("marker_id")
                        , markerInfos.get(i).get("title")
                        , dist_i);
        }

        // 重なっているマーカーが２つ以上存在する場合、、、ダイアログを表示
        String.format("isExistsOverlapMarker  %d overlay marker is exists", overlapMarkers.size());
        // title_list and icon_list are index-aligned with overlapMarkers.
        if (overlapMarkers.size() >= 2) {

            // set param list
            String[] title_list = new String[overlapMarkers.size()];
            int[] icon_list = new int[overlapMarkers.size()];
            for (int i = 0; i < overlapMarkers.size(); i++) {
                title_list[i] = overlapMarkers.get(i).get("title");
                icon_list[i] = Integer.parseInt(overlapMarkers.get(i).get("icon"));
            }

            // set param argument
            Bundle args = new Bundle();
            args.putStringArray("list_items_string", title_list);
            args.putIntArray("list_items_icon", icon_list);

            // show dialog
            String dialog_tag = getResources().getString(R.string.overlay_marker_dialog_tag);
            // If a dialog with this tag is already showing, no second one is added. The method
            // still returns true, so the tap does not open a handle.
            if (getActivity().getSupportFragmentManager().findFragmentByTag(dialog_tag) == null) {
                CommonDialogFragment seqDlgFragment = new CommonDialogFragment();
                seqDlgFragment.setArguments(args);
                seqDlgFragment.show(getActivity().getSupportFragmentManager(), dialog_tag);
            } else {
                String.format("isExistsOverlapMarker  dialog fragment is already existing");
            }

            return true;
        }
        return false;
    }

    /**
     * イベント実装
     * Marker Click
     *
     * @param marker_id String
     */
    public final void openHandleByMarker(String marker_id) {
        // Shows the info window of the matching marker and hides any other open window. It then
        // passes that marker's info to the host as a one-item list.
        String.format("openStationHandleByMarker  marker_id=%s", marker_id);

        // マーカー選択状態を更新
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).getId().equals(marker_id)) {
                markers.get(i).showInfoWindow();
                String.format("openStationHandleByMarker  show info window marker_id=%s"
                            , markers.get(i).getId());
            } else {
                if (markers.get(i).isInfoWindowShown()) {
                    markers.get(i).hideInfoWindow();
                    String.format("openStationHandleByMarker  hide info window marker_id=%s"
                                , markers.get(i).getId());
                }
            }
        }

        // Handles only the first entry with this id. If no entry matches, no handle is shown.
        for (int i = 0; i < markerInfos.size(); i++) {
            if (!markerInfos.get(i).get("marker_id").equals(marker_id)) {
                continue;
            }

            String data_type = markerInfos.get(i).get("data_type");
            String.format("onMarkerClick  data_type=%s", data_type);

            // ステーション情報を表示
            if (data_type != null) {

                String dataset = "";
                // When the arguments carry data_type, they must also carry "dataset", which is
                // used in place of the marker-based dataset names.
                if (getArguments().containsKey("data_type")) {
                    dataset = getArguments().get("dataset").toString();
                } else {
                    if (data_type.equals("st")) {
                        dataset = "stationInfoByMapMarker";
                    } else {
                        dataset = "spotInfoByMapMarker";
                    }
                }

                // set param
                HashMap<String, String> stationInfo = new HashMap<String, String>();
                // stationInfo is the stored markerInfo map itself, so the "dataset" key written
                // next stays on that entry. The same map also goes to the host.
                stationInfo = markerInfos.get(i);
                stationInfo.put("dataset", dataset);

                // set param list
                ArrayList<HashMap<String, String>> stationInfoList = new ArrayList<HashMap<String, String>>();
                stationInfoList.add(stationInfo);

                // 明示的駅選択用
                stationHandleListener.showStationHandle(stationInfoList, dataset);

            }

            break;
        }

        // 遷移先情報をクリア
        getArguments().clear();
        String.format("openStationHandleByMarker clear arguments");
    }

    /**
     * MapView へ Bundle を引き渡す
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // Forwarded before super. If map setup failed and mapView is null, the exception is
        // swallowed. The same pattern wraps the other MapView lifecycle calls.
        try {
            mapView.onSaveInstanceState(savedInstanceState);
        } catch (Exception e) {

        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * ツールバー・MapView・広告の表示更新
     */
    @Override
    public final void onResume() {
        // The toolbar title is the short app name followed by the map screen name in square
        // brackets. The map fragment tag is passed alongside it.
        super.onResume();

        // ツールバータイトル変更
        String activity_name = getResources().getString(R.string.app_name_short) + " [" + getResources().getString(R.string.ac_name_map) + "]";
        String fragment_name = getResources().getString(R.string.fr_map_tag);
        toolBarTitleListener.setToolBarTitle(activity_name, fragment_name);

        // MapView へ通知
        try {
            mapView.onResume();
        } catch (Exception e) {

        }

        // 広告再表示
        CommonAd.showAd();
    }

    /**
     * 地図位置の保存
     */
    @Override
    public final void onPause() {

        // 位置情報 を 保存
        String.format("saveMapPreferences");
        // Saving the camera here lets onMapReady restore the same view on the next start. Before
        // the map is ready there is no camera to save.
        if (map != null) {
            CameraPosition pos = map.getCameraPosition();
            float zoom = pos.zoom;
            String.format("saveMapPreferences pos=(%.10f,%.10f) zoom=%.2f", pos.target.latitude, pos.target.longitude, zoom);
            SharedPreferences.Editor editor
                    = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putFloat("MX", (float) pos.target.longitude);
            editor.putFloat("MY", (float) pos.target.latitude);
            editor.putFloat("MZ", zoom);
            editor.commit();
            String.format("saveMapPreferences save preferences MX=%.10f MY=%.10f MZ=%.2f"
                    , pos.target.latitude, pos.target.longitude, zoom);
        }

        // イベントリスナー停止
        String dialog_tag = getResources().getString(R.string.overlay_marker_dialog_tag);
        // Any fragment under the overlap dialog tag is cast to CommonDialogFragment. A fragment of
        // another type under that tag would throw ClassCastException.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment dialog = manager.findFragmentByTag(dialog_tag);
        // false is none of the listener types, so this registers nothing on an open overlap dialog.
        if (dialog != null) {
            ((CommonDialogFragment) dialog).registerListeners(false);
        }

        // super.onPause runs before MapView.onPause. onResume uses the opposite order, super first
        // and then the MapView.
        super.onPause();

        // MapView へ通知
        try {
            mapView.onPause();
        } catch (Exception e) {

        }
    }

    /**
     * MapView へ通知
     */
    @Override
    public final void onDestroy() {
        try {
            // The MapView is destroyed before the fragment's own onDestroy.
            mapView.onDestroy();
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /***
     * メモリ不足時イベント
     */
    @Override
    public void onLowMemory() {

        // MapView へ通知
        try {
            // Passes the low-memory signal to the MapView, which is null if map setup failed.
            mapView.onLowMemory();
        } catch (Exception e) {

        }
        super.onLowMemory();
    }

    /**
     * Interface implement
     */
    // ハンドル生成リスナー
    public interface dispStationHandleListener {
        /**
         * Receives a one-item list holding the marker's info map and the dataset name chosen in
         * openHandleByMarker.
         */
        void showStationHandle(ArrayList<HashMap<String, String>> infoStationList, String dataset);
    }
    // 駅一覧ロードリスナー
    public interface LoadStationListListener {
        /**
         * loadMarkers passes "stationListByMapLocation" as listType, and setMarkers treats a
         * dataset with that same string as a full station refresh.
         */
        void loadStationList(String listType, Location cameraLocation, float zoomLevel);
    }
    // スポット一覧ロードリスナー
    public interface LoadSpotListListener {
        /**
         * loadMarkers passes "spotListByMapLocation". setMarkers treats every dataset other than
         * the station one as spot data.
         */
        void loadSpotList(String listType, Location cameraLocation, float zoomLevel);
    }
    // サーフェス生成リスナー
    public interface JudgeSurfaceDrawableListener {
    }
    // Toast生成
    public interface ToastListener {
    }
    // ツールバータイトル設定リスナー
    public interface SetToolBarTitleListener {
        /**
         * Called from onResume with the composed title and the map fragment's tag.
         */
        void setToolBarTitle(String activity_name, String fragment_name);
    }

}
