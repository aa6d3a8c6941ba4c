/*
 * Shows the details of one station or one spot named by the fragment arguments: a header, an
 * optional static map preview, and sections built from results that the host activity delivers
 * later. The host must implement every listener interface declared at the end, because onAttach
 * casts the context to each one. onResume calls loadStationInfo, which asks the host for data
 * through a listener. The host then calls back into showStationInfo, addLineList, showSpotInfo,
 * setMapMarkers or loadStationInfoFailure. For a station, the line kinds (train, bus,
 * international air, domestic air) load one request at a time, and each finished first batch
 * chains to the next kind in loadStationInfoNextLineList. When no kind is left, nearby stations
 * and then spots are requested for the map markers and the spot lists. The per-kind data lists,
 * the adapters, the infoBody container and googleMap are shared state that these callbacks read
 * and replace.
 */
package jp.jalvedor.android.station;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MesuredListView;
import jp.jalvedor.android.railwaymap.R;

/**
 * Keeps one row list and one adapter per line kind, plus spot lists, as public or package fields
 * so the host's callbacks can reach them. Because onCreate calls setRetainInstance(true), this
 * object and its fields outlive an activity re-creation, while its views are rebuilt through
 * onCreateView.
 */
public class StationInfoFragment extends Fragment implements OnMapReadyCallback {

	/**
	 * Assigned in onAttach and used for resources, layout inflation and resource-name lookups
	 * everywhere below, so none of these methods may run before the fragment is attached.
	 */
	public Activity activity;
	/**
	 * Holds the view returned from onCreateView; onViewCreated and the spot code look up their
	 * child views through it.
	 */
	public View rootView;
	
	// listener
	private CommonSurface surface;
	CommonAd adView;
	/**
	 * Each of these host callbacks is assigned from the same context in onAttach, which rejects a
	 * host that lacks any of them, so after attach none of them is null.
	 */
	private LoadStationListListener stationListListener;
	private LoadSpotListListener spotListListener;
	private LoadPhotoInfoListener photoInfoListener;
	private LoadWeatherInfoListener weatherInfoListener;
	private LoadStationInfoListener stationInfoListener;
	private LoadLineInfoListener lineInfoListener;
	private LoadSpotInfoListener spotInfoListener;
	private DispStopFragmentListener dispStopListener;
	OpenMapFragmentListener openMapListener;
	private ClearBackStackFragmentsListener clearBackStackListener;
	private ToastListener toastListener;

	// header
	public LinearLayout handleOuter;
	public LinearLayout handle;
	public ImageView handleKindIcon;
	public TextView handleStationName;
	public TextView handleStationNameA1;
	public TextView handlePrefName;
	public ImageView handleIcon;
	
	// map
	public MapView mapView;
	/**
	 * Stays null until onMapReady runs, and also in builds without the map; setMapMarkers checks
	 * it on every pass before adding a marker.
	 */
	public GoogleMap googleMap = null;

	// content body
	public LinearLayout infoBody;
	
	// station info
	public TextView trainTitle;
	/**
	 * The train section's views are looked up again whenever initLineList inflates a fresh train
	 * section, so these references always point at the section that is currently in infoBody.
	 */
	public TextView trainNotFound;
	public MesuredListView trainListView;
	public LineTrainListSimpleAdapter trainLineAdapter;
    /**
     * Rows whose station_n_name is non-empty go into trainLineData through addLineRow; rows that
     * only have line_station_name_u go into trainOtherData through addLineOtherRow.
     */
    public ArrayList<HashMap<String,String>> trainLineData;
    public MesuredListView trainOtherListView;
    public LineOtherListSimpleAdapter trainOtherAdapter;
    public ArrayList<HashMap<String,String>> trainOtherData;
    /**
     * Shown by toggleLineListVisibility only while fewer rows are held than the total the last
     * result reported.
     */
    public Button trainLoadMore;
	/**
	 * The bus section mirrors the train section: it uses the same row adapter type and row layout,
	 * and initLineList and toggleLineListVisibility keep it up the same way.
	 */
	public TextView busTitle;
	public TextView busNotFound;
	public MesuredListView busListView;
	public LineTrainListSimpleAdapter busLineAdapter;
    public ArrayList<HashMap<String,String>> busLineData;
    public MesuredListView busOtherListView;
    public LineOtherListSimpleAdapter busOtherAdapter;
    public ArrayList<HashMap<String,String>> busOtherData;
    public Button busLoadMore;
	/**
	 * The international air section uses LineAirListSimpleAdapter, whose rows carry
	 * station_f_name_1 instead of a line station number and have no stop button.
	 */
	public TextView airIntTitle;
	public TextView airIntNotFound;
	public MesuredListView airIntListView;
	public LineAirListSimpleAdapter airIntLineAdapter;
    public ArrayList<HashMap<String,String>> airIntLineData;
    public MesuredListView airIntOtherListView;
    public LineOtherListSimpleAdapter airIntOtherAdapter;
    public ArrayList<HashMap<String,String>> airIntOtherData;
    public Button airIntLoadMore;
	/**
	 * The domestic air section is kept up like the international one, with its own views, lists
	 * and load-more button.
	 */
	public TextView airDomTitle;
	public TextView airDomNotFound;
	public MesuredListView airDomListView;
	public LineAirListSimpleAdapter airDomLineAdapter;
    public ArrayList<HashMap<String,String>> airDomLineData;
    public MesuredListView airDomOtherListView;
    public LineOtherListSimpleAdapter airDomOtherAdapter;
    public ArrayList<HashMap<String,String>> airDomOtherData;
    public Button airDomLoadMore;
 
    // spot info
    public MesuredListView spotListView;
    /**
     * Recreated together with spotData for each new spot type group in setStationInfoSpotList, so
     * addSpotListView always binds the adapter that belongs to the rows just collected.
     */
    public SpotListSimpleAdapter spotAdapter;
    public ArrayList<HashMap<String,String>> spotData;
	
	Timer timer = null;
	
	Handler handler = new Handler();
	
	/**
	 * Set only when loadStationInfoFailure inflates the retry panel; a tap on it runs
	 * loadStationInfo again.
	 */
	public Button notFoundRetryButton;
	public TextView notFoundMessage;

	/**
	 * Built in onViewCreated from a fade and an upward slide, both lasting 500 ms.
	 */
	public AnimationSet animationSet;
	
	// collbacks
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The func_map boolean resource chooses between the layout with a MapView and the one
		// without. Every later use of the map checks the same flag or a null mapView, so in builds
		// without the map no map call is ever made.
		if (this.getResources().getBoolean(R.bool.func_map)) {
			rootView = inflater.inflate(R.layout.fr_station_info, container, false);
		}else{
			rootView = inflater.inflate(R.layout.fr_station_info_no_map, container, false);
		}
		
		// Kept in rootView as well as returned, because onViewCreated and the spot and header code
		// look up their child views through this field.
		return rootView;
	}

	@Override
	public final void onDetach() {
		super.onDetach();
	}
	
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// A context that is not an Activity fails here with a ClassCastException, before any
		// listener is checked.
		activity = (Activity) context;
		surface = new CommonSurface(context);

		// Each check throws a ClassCastException that names the missing interface before the cast,
		// so attaching to a host that lacks any one of these interfaces fails at once instead of
		// at the first callback.
		if (context instanceof LoadStationListListener == false) {throw new ClassCastException("context が LoadStationListListener を実装していません.");}
		stationListListener = (LoadStationListListener)context;
		if (context instanceof LoadSpotListListener == false) {throw new ClassCastException("context が LoadSpotListListener を実装していません.");}
		spotListListener = (LoadSpotListListener)context;
		if (context instanceof LoadPhotoInfoListener == false) {throw new ClassCastException("context が LoadPhotoInfoListener を実装していません.");}
		photoInfoListener = (LoadPhotoInfoListener)context;
		if (context instanceof LoadWeatherInfoListener == false) {throw new ClassCastException("context が LoadWeatherInfoListener を実装していません.");}
		weatherInfoListener = (LoadWeatherInfoListener)context;
		if (context instanceof LoadStationInfoListener == false) {throw new ClassCastException("activity が LoadStationInfoListener を実装していません.");}
		stationInfoListener = (LoadStationInfoListener)context;
		if (context instanceof LoadLineInfoListener == false) {throw new ClassCastException("context が LoadLineInfoListener を実装していません.");}
		lineInfoListener = (LoadLineInfoListener)context;
		if (context instanceof LoadSpotInfoListener == false) {throw new ClassCastException("context が LoadSpotInfoListener を実装していません.");}
		spotInfoListener = (LoadSpotInfoListener)context;
		if (context instanceof DispStopFragmentListener == false) {throw new ClassCastException("context が OpenStopFragmentListener を実装していません.");}
		dispStopListener = (DispStopFragmentListener)context;
		if (context instanceof OpenMapFragmentListener == false) {throw new ClassCastException("context が OpenMapFragmentListener を実装していません.");}
		openMapListener = (OpenMapFragmentListener)context;
		if (context instanceof ClearBackStackFragmentsListener == false) {throw new ClassCastException("context が ClearBackStackFragmentsListener を実装していません.");}
		clearBackStackListener = (ClearBackStackFragmentsListener)context;
		if (context instanceof ToastListener == false) {throw new ClassCastException("context が ToastListener を実装していません.");}
		toastListener = (ToastListener)context;	
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// setRetainInstance(true) keeps this instance and its data fields when the activity is
		// re-created; the views still go through onCreateView and onViewCreated again.
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public final void onViewCreated(View v, Bundle savedInstanceState) {
		// Every lookup below goes through rootView, so this relies on onCreateView having stored
		// it. The header views found here are filled later, by CommonSurface.dispStationHandle in
		// onResume.
		super.onViewCreated(v, savedInstanceState);
		
		// initialize views
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		int FC = sp.getInt("FC", 0);
		String.format("initViews load preference FC=%s", FC);

		// header
		handleOuter = (LinearLayout) rootView.findViewById(R.id.st_handle_outer);
		handle = (LinearLayout) rootView.findViewById(R.id.st_handle);
		handleKindIcon = (ImageView) rootView.findViewById(R.id.st_handle_station_kind_ic);
		handleStationName = (TextView) rootView.findViewById(R.id.st_handle_station_name_u);
		handleStationNameA1 = (TextView) rootView.findViewById(R.id.st_handle_station_name_a1);
		handlePrefName = (TextView) rootView.findViewById(R.id.st_handle_pref_name);
		handleIcon = (ImageView) rootView.findViewById(R.id.st_handle_ic);
		
		// body
		infoBody = (LinearLayout) rootView.findViewById(R.id.st_info_body_outer);
		
		// ad
		String.format("dispStationInfoAd");
		
		infoBody.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				String.format("dispStationInfoAd infoBody=%d", infoBody.getHeight());
		      }
			});
		// OnGlobalLayoutAdCallback gets this fragment and is registered on infoBody's tree
		// observer, so the observer calls it on every global layout pass.
		infoBody.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutAdCallback(this));
		
		// The handle icon starts hidden for this screen.
		handleIcon.setVisibility(View.GONE);
		
		// config image loader
		CommonSurface.initImageLoader(activity.getApplicationContext());
		
		// if compiled with google map
		if(getResources().getBoolean(R.bool.func_map)) {
			// init map
			mapView = (MapView) rootView.findViewById(R.id.st_info_map);
			// The map layout may still lack the MapView, so everything map-related is skipped when
			// the lookup returns null; mapView then stays null for the lifecycle forwarding below.
			if (mapView != null) {
				// Any exception from map initialization is caught and ignored, so the preview just
				// stays invisible and the rest of the screen still builds.
				try {
					// Gets to GoogleMap from the MapView and does initialization 
					// stuff
					MapsInitializer.initialize(activity);
					// The map stays invisible until onMapReady has moved the camera, so the user
					// never sees it at its default position.
					mapView.setVisibility(View.INVISIBLE);
					// The MapView must receive the fragment's lifecycle events; onCreate is
					// forwarded here, and onResume, onPause, onDestroy, onLowMemory and
					// onSaveInstanceState are forwarded further down.
					mapView.onCreate(savedInstanceState);
					// Initialization finishes asynchronously; the map arrives later in onMapReady
					// on this fragment.
					mapView.getMapAsync(this);

				}catch (Exception e){
				}
			}
		}
		
		// Fades from fully transparent to opaque over 500 ms.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(500);
		
		// Moves from 100 pixels below the final place up to it along the y axis, with no x
		// movement, over the same 500 ms.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				0.0f, 0.0f, 100.0f,
				0.0f);
		translateAnimation.setDuration(500);

		// The false argument means the two animations don't share one interpolator; each keeps its
		// own while they run together.
		animationSet = new AnimationSet(false);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(translateAnimation);

	}
	
	@Override
	public final void onMapReady(GoogleMap _googleMap) {
		// 地図の初期化完了
		this.googleMap = _googleMap;

		// The coordinates and zoom come from the argument values' toString, so a missing key
		// throws a NullPointerException and a non-numeric value throws a NumberFormatException.
		double lon = Double.parseDouble(getArguments().get("lon").toString());
		double lat = Double.parseDouble(getArguments().get("lat").toString());
		float zoom = Float.parseFloat(getArguments().get("zm").toString());
		String.format("dispStationInfoMap lon=%.10f lat=%.10f zoom=%.2f", lon, lat, zoom);

		// initialize display map
		this.googleMap.c();
		// Every control and gesture below is turned off, which makes the map a fixed preview; taps
		// are still delivered to the click listeners set further down.
		UiSettings ust = this.googleMap.getUiSettings();
		
		ust.setCompassEnabled(false);
		ust.setMyLocationButtonEnabled(false);
		ust.setZoomControlsEnabled(false);
		ust.setAllGesturesEnabled(false);
		ust.setRotateGesturesEnabled(false);
		ust.setScrollGesturesEnabled(false);
		ust.setTiltGesturesEnabled(false);
		ust.setZoomGesturesEnabled(false);
		
		// set zoom level
		CameraPosition.Builder builder = new CameraPosition.Builder();
		// LatLng takes latitude first, so the order here is the reverse of how the arguments were
		// parsed above.
		builder.target(new LatLng(lat, lon));
		builder.zoom(zoom);
		CameraPosition cameraPosition = builder.build();

		// moveCamera jumps to the position at once, with no animation, before the map is shown.
		this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		String.format("dispStationInfoMap camerapos=(%.7f,%.7f) zoom=%.2f",
				cameraPosition.target.latitude, cameraPosition.target.longitude, zoom);

		// click listener
		// A tap anywhere on the map, or on a marker's info window below, opens the full
		// map screen.
		this.googleMap.setOnMapClickListener(new OnMapCallback(this));
		// OnMarkerClickCallback also gets this fragment, so a marker tap is handled with access to
		// its state.
		this.googleMap.setOnMarkerClickListener(new OnMarkerClickCallback(this));

		this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				openMapByStationInfo();
			}
		});

		// Shown only now, after the camera is in place; see the INVISIBLE set in onViewCreated.
		mapView.setVisibility(View.VISIBLE);
		
	}

	// opens the map screen at the location of this station or spot
	void openMapByStationInfo() {
		// data_type "st" means a station, and anything else is treated as a spot; each case copies
		// its own key arguments, so a station needs station_cd and a spot needs both spot_cd and
		// spot_name.
		String data_type = getArguments().get("data_type").toString();
		HashMap<String, String> bundle = new HashMap<String, String>();
		bundle.put("data_type", data_type);
		bundle.put("lon", getArguments().get("lon").toString());
		bundle.put("lat", getArguments().get("lat").toString());
		if (data_type.equals("st")) {
			// The zoom is an integer resource turned into a float string for the map screen; for
			// example, a resource value of 16 becomes "16.0".
			bundle.put("zm", Float.toString(
					getResources().getInteger(R.integer.st_content_map_zoom_station)
					));
			bundle.put("station_cd", getArguments().get("station_cd").toString());
		} else {
			bundle.put("zm", Float.toString(
					getResources().getInteger(R.integer.st_content_map_zoom_spot)
					));
			bundle.put("spot_cd", getArguments().get("spot_cd").toString());
			bundle.put("spot_name", getArguments().get("spot_name").toString());
		}
		
		ArrayList<HashMap<String,String>> content = new ArrayList<HashMap<String,String>>();
		content.add(bundle);
		// The map screen receives a one-element list holding the location, zoom and identifying
		// keys, with the action name "dispMapByStationInfo".
		openMapListener.openMap(content, "dispMapByStationInfo");
	}

	// public methods
	public final void showStationInfo(ArrayList<HashMap<String,String>> content, int rowTotal, int rowStart, int rowNum) {
		// Receives the first batch of line rows for one line kind. rowTotal is the number of rows
		// the kind has in all, rowStart is the offset of this batch (0 here in practice) and
		// rowNum is the batch size. Before filling in rows it replaces all eight row lists and
		// adapters, so earlier per-kind data is dropped.
		String.format("dispStationInfoStation content.size=%d", content.size());
		
		try {
			// Removes a retry panel that an earlier loadStationInfoFailure left in infoBody, so it
			// doesn't stay above the new content.
			View loadRetryLayout = infoBody.findViewById(R.id.not_found_retry);
			if (loadRetryLayout != null) {
				infoBody.removeView(loadRetryLayout);
			}
		}catch (Exception e) {
		}
	
		String.format("dispStationInfoLine row_total=%d row_start=%d row_num=%d", rowTotal, rowStart, rowNum);

		try {
			View loadRetryLayout = infoBody.findViewById(R.id.not_found_retry);
			if (loadRetryLayout != null) {
				infoBody.removeView(loadRetryLayout);
			}
		}catch (Exception e) {
		}
		
		// SimpleAdapter binds each key in the from array to the view id at the same position of
		// the to array; the subclass then sets icons, colors and visibility. Train and bus rows
		// share the same key set and row layout.
		trainLineData = new ArrayList<HashMap<String,String>>();
        trainLineAdapter = new LineTrainListSimpleAdapter(
        		activity,
        		trainLineData,
        		new String[]{"line_station_name", "line_name", "line_number", "line_station_number", "station_f_name", "station_n_name", "station_n_number"},
        		new int[]{R.id.st_info_line_train_list_station_name, R.id.st_info_line_train_list_line_name, R.id.st_info_line_train_list_line_number, R.id.st_info_line_train_list_line_station_number, R.id.st_info_line_train_list_station_f_name, R.id.st_info_line_train_list_station_n_name, R.id.st_info_line_train_list_station_n_number }
        		);

        busLineData  = new ArrayList<HashMap<String,String>>();
        busLineAdapter = new LineTrainListSimpleAdapter(
        		activity,
        		busLineData,
        		new String[]{"line_station_name", "line_name", "line_number", "line_station_number", "station_f_name", "station_n_name", "station_n_number"},
        		new int[]{R.id.st_info_line_train_list_station_name, R.id.st_info_line_train_list_line_name, R.id.st_info_line_train_list_line_number, R.id.st_info_line_train_list_line_station_number, R.id.st_info_line_train_list_station_f_name, R.id.st_info_line_train_list_station_n_name, R.id.st_info_line_train_list_station_n_number }
        		);

        // Air rows bind station_f_name_1 where train rows bind the line station number and the
        // combined station_f_name.
        airIntLineData  = new ArrayList<HashMap<String,String>>();
        airIntLineAdapter = new LineAirListSimpleAdapter(
        		activity,
        		airIntLineData,
        		new String[]{"line_station_name", "line_name", "line_number", "station_f_name_1", "station_n_name", "station_n_number"},
        		new int[]{R.id.st_info_line_air_list_station_name, R.id.st_info_line_air_list_line_name, R.id.st_info_line_air_list_line_number, R.id.st_info_line_air_list_station_f_name_1, R.id.st_info_line_air_list_station_n_name, R.id.st_info_line_air_list_station_n_number }
        		);

        airDomLineData  = new ArrayList<HashMap<String,String>>();
        airDomLineAdapter = new LineAirListSimpleAdapter(
        		activity,
        		airDomLineData,
        		new String[]{"line_station_name", "line_name", "line_number", "station_f_name_1", "station_n_name", "station_n_number"},
        		new int[]{R.id.st_info_line_air_list_station_name, R.id.st_info_line_air_list_line_name, R.id.st_info_line_air_list_line_number, R.id.st_info_line_air_list_station_f_name_1, R.id.st_info_line_air_list_station_n_name, R.id.st_info_line_air_list_station_n_number }
    	);
        
        // The "other" lists bind only the display name; their icon and arrow are set in
        // LineOtherListSimpleAdapter.getView.
        trainOtherData  = new ArrayList<HashMap<String,String>>();
        trainOtherAdapter = new LineOtherListSimpleAdapter(
        		activity,
        		trainOtherData,
        		new String[]{"line_station_name"},
        		new int[]{R.id.st_info_line_other_list_station_name}
        		);

        busOtherData  = new ArrayList<HashMap<String,String>>();
        busOtherAdapter = new LineOtherListSimpleAdapter(
        		activity,
        		busOtherData,
        		new String[]{"line_station_name"},
        		new int[]{R.id.st_info_line_other_list_station_name}
        		);

        airIntOtherData  = new ArrayList<HashMap<String,String>>();
        airIntOtherAdapter = new LineOtherListSimpleAdapter(
        		activity,
        		airIntOtherData,
        		new String[]{"line_station_name"},
        		new int[]{R.id.st_info_line_other_list_station_name}
        		);
        
        airDomOtherData  = new ArrayList<HashMap<String,String>>();
        airDomOtherAdapter = new LineOtherListSimpleAdapter(
        		activity,
        		airDomOtherData,
        		new String[]{"line_station_name"},
        		new int[]{R.id.st_info_line_other_list_station_name}
        		);
		
		// initialize row data
		// 路線の種類判定
        int line_kind = getLineKind(content);
		
		// initialize views
		initLineList(content, line_kind, rowStart);
		
		// build view
		for (int i = 0; i < content.size(); i ++) {
			// Each row goes to one of three paths. A non-empty station_n_name makes a main line
			// row. Otherwise a non-empty line_station_name_u makes an "other" row. A row with
			// neither switches the section to its not-found state. For example, a row with
			// station_n_name "" and line_station_name_u "X" goes to the other list. Each key must
			// be present, or toString throws a NullPointerException.
			if (content.get(i).get("station_n_name").toString().length() > 0) {
				addLineRow(content, i, line_kind);
			}else if(content.get(i).get("line_station_name_u").toString().length() > 0) {
				addLineOtherRow(content, i, line_kind);
			}else{
				updateLineSectionVisibility(content, line_kind);
			}
		}

		// Runs after all rows are in the lists, because it counts them to decide whether the
		// section, its lists and its load-more button are shown.
		toggleLineListVisibility(line_kind, rowTotal);
		
		// Chains the request for the next line kind, or, when none is left, the map data.
		loadStationInfoNextLineList(content, line_kind, rowStart, rowNum);
		
	}
	
	/**
	 * The rows are the fields of one spot; row 0 also carries spot_kind, resource_name,
	 * resource_url and date_start for the whole spot. The spot layout is added to infoBody first,
	 * because the text views filled below are looked up inside it. An inflation failure is caught
	 * and ignored.
	 */
	public final void showSpotInfo(ArrayList<HashMap<String,String>> content) {
		String.format("dispStationInfoSpot content.size=%d", content.size());
		try {
			View loadRetryLayout = infoBody.findViewById(R.id.not_found_retry);
			if (loadRetryLayout != null) {
				infoBody.removeView(loadRetryLayout);
			}
		}catch (Exception e) {	
		}
		try {
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.st_info_spot, null);
			infoBody.addView(view);
		}catch (Exception e) {

		}
		
		String pkName = getActivity().getPackageName();
		
		// build spot detail display string
		String detail_str = "";
		Resources resources = activity.getResources();
		String spot_kind_str = "";
		// The first character of row 0's spot_kind picks the heading color, so an empty spot_kind
		// throws a StringIndexOutOfBoundsException here.
		spot_kind_str = content.get(0).get("spot_kind").substring(0, 1);

		for (int i = 0; i < content.size(); i ++) {
			// Rows with empty field_text are left out entirely, including their field_name
			// heading.
			if (content.get(i).get("field_text").length() != 0) {
				String sId = "st_info_spot_field_text_" + spot_kind_str;
				// getIdentifier returns 0 when no resource has that name; for example, spot_kind
				// "23" looks up color st_info_spot_field_text_2 and falls back to
				// st_info_spot_field_text if it is absent.
				int resId = resources.getIdentifier(sId, "color", activity.getPackageName());
				String.format("dispStationInfoSpotDetail sId=%s resId=%d", sId, resId);

				if (resId == 0) {
					resId = resources.getIdentifier("st_info_spot_field_text", "color", activity.getPackageName());
				}				
				detail_str += "<h3>";
				// The color's int value is written into the font tag as decimal text; field_name
				// and field_text go into the markup unescaped, so any tags they contain are read
				// by Html.fromHtml.
				detail_str += "<font color=\"" + resources.getColor(resId) + "\">";
				detail_str += content.get(i).get("field_name");
				detail_str += "</font>";
				detail_str += "</h3>";
				
				sId = "st_info_spot_text";
				resId = resources.getIdentifier(sId, "color", activity.getPackageName());
				
				
				detail_str += "<p>";
				detail_str += "<font color=\"" + resources.getColor(resId) + "\">";
				detail_str += content.get(i).get("field_text");
				detail_str += "</font>";
				detail_str += "</p>";
			}
		}
		// The id is resolved by name through getIdentifier with this package's name, and the
		// resulting view is looked up under rootView.
		TextView body = (TextView) rootView.findViewById(resources.getIdentifier("st_info_spot_body", "id", pkName));
		body.setText(Html.fromHtml(detail_str));
		
		String.format("dispStationInfoSpotDetail resource_name=%s date_start=%s", content.get(0).get("resource_name"), content.get(0).get("date_start"));
		
		String resource_str = "";
		// The source line is shown only when resource_name is non-empty; it becomes an anchor only
		// when resource_url is also non-empty.
		if (content.get(0).get("resource_name").length() > 0) {
			String resourceName = "";
			if (content.get(0).get("resource_url").length() > 0) {
				resourceName = "<a href=\"" + content.get(0).get("resource_url") + "\">";
				resourceName += content.get(0).get("resource_name");
				resourceName += "</a>";
				
			}else{
				resourceName = content.get(0).get("resource_name");
				
			}
			// The string resource serves as the format pattern, with the name or the anchor markup
			// as its argument.
			resource_str = resources.getString(R.string.st_info_spot_resource);
			resource_str = String.format(resource_str, resourceName);
			TextView resource = (TextView) rootView.findViewById(resources.getIdentifier("st_info_spot_resource", "id", pkName));
			resource.setText(Html.fromHtml(resource_str));
			// LinkMovementMethod makes the anchor produced by Html.fromHtml respond to taps.
			resource.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// date_start is read by fixed positions: characters 0–3 give the year, 5–6 the month and
		// 8–9 the day, as in "yyyy-mm-dd". A shorter string throws a
		// StringIndexOutOfBoundsException, and non-digits throw a NumberFormatException.
		if (content.get(0).get("date_start").length() > 0) {
			String date_start = content.get(0).get("date_start");
			int yy = Integer.parseInt(date_start.substring(0, 4));
			int mm = Integer.parseInt(date_start.substring(5, 7));
			int dd = Integer.parseInt(date_start.substring(8, 10));
			String.format("dispStationInfoSpotDetail date_start=%04d-%02d-%02d", yy, mm, dd);

			// Calendar months are zero-based
			Calendar cal = Calendar.getInstance();
			// Only the date fields are set, and the current time of day stays; the output below
			// shows only the date.
			cal.set(yy, mm - 1, dd);

			// DateFormat.getDateFormat formats in the device locale's short date style.
			String tmp_dd = DateFormat.getDateFormat(activity.getApplicationContext()).format(cal.getTime());
			String.format("dispStationInfoSpotDetail date_formatted=%s", tmp_dd);
			
			date_start = resources.getString(R.string.st_info_spot_date_start);
			date_start = String.format(date_start, tmp_dd);
			TextView date_start_view = (TextView) rootView.findViewById(resources.getIdentifier("st_info_spot_date_start", "id", pkName));
			date_start_view.setText(Html.fromHtml(date_start));
		}
		
		// Starts the map chain: nearby stations come back through setMapMarkers, which then
		// requests spots and, for a station fragment, builds the spot list.
		if(getResources().getBoolean(R.bool.func_map)) {
			loadMapByLocation("st");
		}
	}	

	/**
	 * Handles two kinds of result. Stations near the point (dataset
	 * "stationListByStationInfoMapLocation") come first and clear the map. Spots are requested
	 * after them and added to the same map, so both kinds of marker stay. Nothing at all happens
	 * while mapView is null, including the spot list; before the map is ready no marker is set.
	 */
	public final void setMapMarkers(ArrayList<HashMap<String,String>> content, String dataset) {
		String.format("setStationInfoMapMarker  dataset=%s content_size=%d", dataset, content.size());

		if(mapView != null){
			// change map display
			if (dataset.equals("stationListByStationInfoMapLocation")) {
				// clear
				if (googleMap != null) googleMap.clear();
			}
			
			String dataType = "";
			
			// The loop ends at once while googleMap is null, but the follow-up requests after the
			// loop still run, so the spot list still gets built without a map.
			for (int i = 0; googleMap != null && i < content.size(); i ++) {
				// Each row's data_type picks the marker title: station_name_u for "st" and
				// spot_name otherwise.
				dataType = content.get(i).get("data_type").toString();
				
				double lat = Double.parseDouble(content.get(i).get("lat").toString());
				double lon = Double.parseDouble(content.get(i).get("lon").toString());

				String label = "";
				if (dataType.equals("st")) {
					label = content.get(i).get("station_name_u").toString();
				} else {
					label = content.get(i).get("spot_name").toString();
				}

				// マーカーのアイコン
				BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(CommonSurface.getStationMarkerResId(content, i, activity));

				MarkerOptions mo = new MarkerOptions();
				mo.position(new LatLng(lat, lon));
				mo.title(label);
				mo.icon(icon);
				mo.a();
				Marker marker = googleMap.addMarker(mo);
				marker.getId();
				
				// 選択中のマーカーを表示
				if ( 
					   (getArguments().containsKey("data_type")) 
					&& (getArguments().get("data_type").toString().equals(dataType))
				   ) {
					// An info window is opened for the marker that matches this fragment's own
					// place: a station by station_cd, and a spot by spot_cd when that argument is
					// non-empty, otherwise by spot_name. The map keeps at most one info window
					// open, so the last matching marker keeps it.
					if (dataType.equals("st")) {
						if (
							(getArguments().get("station_cd").toString().equals(content.get(i).get("station_cd").toString()) )
						) {
							marker.showInfoWindow();
						}
						
					} else {
						if (getArguments().get("spot_cd").toString().length() > 0) {
							if (
								(getArguments().get("spot_cd").toString().equals(content.get(i).get("spot_cd").toString()) )
							) {
								marker.showInfoWindow();
							}
						}else{
							if (
									(getArguments().get("spot_name").toString().equals(content.get(i).get("spot_name").toString()) )
								) {
									marker.showInfoWindow();
							}
						}
					}
				}
			}
			
			// After the station markers, the spots around the same point are requested. After the
			// spot markers, a station fragment builds its nearby spot lists from the same content.
			if (dataset.equals("stationListByStationInfoMapLocation")) {
				loadMapByLocation("sp");
			} else {
				if (getArguments().get("data_type").equals("st")) {
					setStationInfoSpotList(content);
				}

			}
		}
	}
	
	/**
	 * Receives a later result for one line kind: either the first batch of another kind, or a
	 * load-more batch with rowStart above 0. Unlike showStationInfo it keeps the existing row
	 * lists, so new rows append to what the section already holds. For example, rowStart 0 for a
	 * new kind gives a fresh, empty section, while rowStart 10 keeps the existing one and adds
	 * rows after the first ten.
	 */
	public final void addLineList(ArrayList<HashMap<String, String>> content, int rowTotal, int rowStart, int rowNum) {
		String.format("addStationInfoLineList row_total=%d row_start=%d row_num=%d", rowTotal, rowStart, rowNum);
			
		// initialize row data
		// 路線の種類判定
	    int line_kind = getLineKind(content);
			
		// initialize views
		initLineList(content, line_kind, rowStart);
			
		// set list row
		for (int i = 0; i < content.size(); i ++) {
			if (content.get(i).get("station_n_name").toString().length() > 0) {
				addLineRow(content, i, line_kind);
			}else if(content.get(i).get("line_station_name_u").toString().length() > 0) {
				addLineOtherRow(content, i, line_kind);
			}else{
				updateLineSectionVisibility(content, line_kind);
			}
		}
			
		// notifyDataSetChanged makes a list view that is already bound redraw with the appended
		// rows; a freshly inflated section gets its adapter in toggleLineListVisibility instead.
		if (line_kind == activity.getResources().getInteger(R.integer.line_kind_train)) {
			if (trainLineData.size() > 0) {
				trainLineAdapter.notifyDataSetChanged();
			}

		} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_bus)) {
			if (busLineData.size() > 0) {
				busLineAdapter.notifyDataSetChanged();
			}

		} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_int)) {
			if (airIntLineData.size() > 0) {
				airIntLineAdapter.notifyDataSetChanged();
			}

		} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_dom)) {
			if (airDomLineData.size() > 0) {
				airDomLineAdapter.notifyDataSetChanged();
			}

		}
			
		toggleLineListVisibility(line_kind, rowTotal);
		
		// Only a batch with rowStart 0 moves the chain on, so load-more batches don't start
		// another kind.
		loadStationInfoNextLineList(content, line_kind, rowStart, rowNum);
		
	}
	
	/**
	 * Entry point from onResume and from the retry button. An empty data_type requests nothing. A
	 * station requests its first line batch, and a spot requests its details only in builds with
	 * the map.
	 */
	public final void loadStationInfo() {
		String data_type = getArguments().get("data_type").toString();
		String.format("loadStationInfo data_type=%s", data_type);
		if (data_type.length() != 0) {
			if (data_type.equals("st")) {
				// 駅
				String station_cd = getArguments().get("station_cd").toString();
				String.format("loadStationInfoStation station_cd=%s", station_cd);
				// Without a station code the back stack is cleared and nothing is requested.
				if (station_cd.length() == 0) {
					clearBackStackListener.clearBackStackFragments();
					return;
				}
				
				try {
					// A retry panel from an earlier failure is removed before the new request, so
					// it doesn't stay above the results.
					View loadRetryLayout = infoBody.findViewById(R.id.not_found_retry);
					if (loadRetryLayout != null) {
						infoBody.removeView(loadRetryLayout);
					}
				}catch (Exception e) {	
				}
			
				// 路線情報の取得
				int line_row_num = activity.getResources().getInteger(R.integer.st_info_line_row_num);;
				// Passes line kind 0 and row skip 0; the line_kind of the result's first row then
				// decides which section it fills, through getLineKind.
				lineInfoListener.loadLineInfo("lineInfoByStationFirst", station_cd, 0, 0, line_row_num);
				
			}else {
				// スポット
				if(getResources().getBoolean(R.bool.func_map)) {
					// In builds without the map, a spot requests nothing and the body stays empty.
					String spot_cd = getArguments().get("spot_cd").toString();
					String spot_name = getArguments().get("spot_name").toString();
					String pref_name = getArguments().get("pref_name").toString();
					String.format("loadStationInfoSpot spot_cd=%s", spot_cd);
					// A spot needs either spot_cd, or both spot_name and pref_name; otherwise the
					// back stack is cleared and nothing is requested.
					if (spot_cd.length() <= 0 && (spot_name.length() <= 0 || pref_name.length() <= 0) ) {
						clearBackStackListener.clearBackStackFragments();
						return;
					}
					
					try {
						View loadRetryLayout = infoBody.findViewById(R.id.not_found_retry);
						if (loadRetryLayout != null) {
							infoBody.removeView(loadRetryLayout);
						}
					}catch (Exception e) {	
					}
					
					// get spot info
					spotInfoListener.loadSpotInfo("spotInfoBySpot", spot_cd, spot_name, pref_name);
				}
			}
		
		}
	}

	public final void loadStationInfoFailure(String dataset) {
		String.format("loadStationInfoFailure dataset=%s", dataset);

		// Adds a retry panel to the end of infoBody. Any exception is caught, and only the panel
		// is missing.
		try {
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.not_found_retry, null);
			infoBody.addView(view);
			notFoundMessage = (TextView) infoBody.findViewById(R.id.mes_not_found);
			
			notFoundRetryButton = (Button) infoBody.findViewById(R.id.bt_not_found_retry);
			// Retry reruns the full load, which removes this panel before requesting again.
			notFoundRetryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadStationInfo();
				}
					
			});

		} catch (Exception e) {
			String.format("loadStationInfoFailure cannot display not_found retry");
		}

	}
	
	/**
	 * The Location has an empty provider name and serves only to carry the argument coordinates;
	 * "st" asks for stations and any other value for spots. The dataset names are the ones
	 * setMapMarkers checks to tell the two results apart.
	 */
	private void loadMapByLocation(String dataType) {

		// initialize location
		Location location = new Location("");
		double lat = Double.parseDouble(getArguments().get("lat").toString());
		double lon = Double.parseDouble(getArguments().get("lon").toString());
		location.setLatitude(lat);
		location.setLongitude(lon);
		float zm = Float.parseFloat(getArguments().get("zm").toString());

		if (dataType.equals("st")) {
			stationListListener.loadStationList("stationListByStationInfoMapLocation", location, zm);
			
		}else{
			spotListListener.loadSpotList("spotListByStationInfoMapLocation", location, zm);
		}
	}
	
	/**
	 * Groups consecutive rows whose data_type is "sp" by spot_type_name and adds one list section
	 * per group; rows of any other data_type are ignored. A group is closed when the type name
	 * changes, so the rows are expected in type order; for example, types A, A, B, A give three
	 * lists: A, B and A again.
	 */
	public void setStationInfoSpotList(
		ArrayList<HashMap<String,String>> content 		
	) {

		String sId = "";
		String spot_type_name = "";
		Resources r = activity.getResources();
		float spot_distance = 0;
		
		spotData = new ArrayList<HashMap<String,String>>();

		String.format("setStationInfoSpotList content.size()=%d", content.size());
		
		// set info row loop
		for (int i = 0; i < content.size(); i ++) {
			String data_type = content.get(i).get("data_type").toString();
			if (data_type.equals("sp")) {
			    // get spot list string
				String spot_type_name_org = content.get(i).get("spot_type_name").toString();					
				// set header
				if ( !spot_type_name_org.equals(spot_type_name) ) {
					// spot_type_name starts empty, so the first group change adds nothing; each
					// later change adds the list for the group just finished before a new one
					// starts.
					if (spot_type_name.length() > 0) {
						addSpotListView();
					}

					spot_type_name = content.get(i).get("spot_type_name").toString();

					String.format("setStationInfoSpotList spot_type_name=%s", spot_type_name);
					spotData = new ArrayList<HashMap<String,String>>();
					spotAdapter = new SpotListSimpleAdapter(activity,
							 spotData,
							 new String[]{"spot_name", "spot_kind_name"},
							 new int[]{R.id.st_info_spot_list_spot_name, R.id.st_info_spot_list_spot_kind_name}
					   );

				}
					
				// set row
				String spot_kind = content.get(i).get("spot_kind").toString();
				// dist is parsed as a float and compared with an integer limit chosen by the first
				// character of spot_kind.
				spot_distance = Float.parseFloat(content.get(i).get("dist").toString());
				
				// For example, spot_kind "31" looks up integer st_info_spot_distance_3 and falls
				// back to st_info_spot_distance when it is absent.
				sId = "st_info_spot_distance_" + spot_kind.substring(0, 1);
				int distance_res_id = r.getIdentifier(sId, "integer", activity.getPackageName());
				if (distance_res_id == 0) {
					distance_res_id = r.getIdentifier("st_info_spot_distance", "integer", activity.getPackageName());
				}
				
				float spot_distance_max = r.getInteger(distance_res_id);

				String.format("setStationInfoSpotList content(%d) spot_kind=%s spot_name=%s dist=%.3f dist_max=%.3f", 
						i, spot_kind, content.get(i).get("spot_name").toString(), spot_distance, spot_distance_max);
				
				// A row is dropped when it lies farther than its kind's distance (or
				// st_info_spot_distance), or once its group holds st_info_spot_row_num rows.
				// Example: with a limit of 5, the sixth and later rows of a type are dropped, and the
				// next type starts again from 0.
				if (
					(spot_distance > spot_distance_max) 
					||
					(spotData.size() == r.getInteger(R.integer.st_info_spot_row_num))
				) {
					// too far away or the list is full: skip
				}else{
					// Only the columns that the row adapter and the click handler in
					// addSpotListView read are copied.
					HashMap<String, String> locationMap = new HashMap<String, String>();
					locationMap.put("spot_cd", content.get(i).get("spot_cd").toString());
					locationMap.put("spot_name", content.get(i).get("spot_name").toString());
					locationMap.put("spot_kind", content.get(i).get("spot_kind").toString());
					locationMap.put("spot_kind_name", content.get(i).get("spot_kind_name").toString());
					locationMap.put("spot_type_name", content.get(i).get("spot_type_name").toString());
					locationMap.put("lon", content.get(i).get("lon").toString());
					locationMap.put("lat", content.get(i).get("lat").toString());
					spotData.add(locationMap);

					String.format("setStationInfoSpotList size=%d", spotData.size());

				}
				
			}
		
		}

		// Adds the last group after the loop; addSpotListView does nothing when spotData is empty,
		// so a group whose rows were all dropped gets no list.
		addSpotListView();
		
	}

	/**
	 * Appends one list section for the current spotData and spotAdapter to the end of infoBody. It
	 * must run before setStationInfoSpotList replaces both for the next group. Any exception is
	 * caught, and only that group's list is missing.
	 */
	private void addSpotListView() {
		if (spotData.size() > 0) {
			Resources r = activity.getResources();
			String sId = "";
			
			try {
				// set layout
				LayoutInflater inflater = activity.getLayoutInflater();
				View view = inflater.inflate(R.layout.st_info_spot_list, null);
				infoBody.addView(view);

				spotListView = (MesuredListView) view.findViewById(R.id.st_info_spot_list);
				
				// keep the rows of this list; spotData is replaced for the next spot type
				final ArrayList<HashMap<String,String>> listData = spotData;
				// A tap opens the full map on that spot with the spot zoom and the action
				// "dispMapByStationInfoSpotList"; the position indexes listData, the rows of this
				// list.
				AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
						AdapterView<?> parent,
						View view, int position, long id) {

						HashMap<String, String> bundle = new HashMap<String, String>();
						bundle.put("data_type", "sp");
						bundle.put("lon", listData.get(position).get("lon").toString());
						bundle.put("lat", listData.get(position).get("lat").toString());
						bundle.put("zm", Float.toString(
								getResources().getInteger(R.integer.st_content_map_zoom_spot)
								));
						bundle.put("spot_cd", listData.get(position).get("spot_cd").toString());
						bundle.put("spot_name", listData.get(position).get("spot_name").toString());
						
						ArrayList<HashMap<String,String>> content = new ArrayList<HashMap<String,String>>();
						content.add(bundle);
						openMapListener.openMap(content, "dispMapByStationInfoSpotList");
					}
				};
				spotListView.setOnItemClickListener(onItemClickListener);

				// The header takes its title from the group's first row, and its color from the
				// first character of that row's spot_kind, with the same fallback as the spot
				// detail headings.
				String spot_type_name = spotData.get(0).get("spot_type_name").toString();
				String spot_kind_org = spotData.get(0).get("spot_kind").toString();
				
				String.format("dispStationInfoSpotList set list view spot_type_name=%s hmStInfoSpotList.size()=%d", spot_type_name, spotData.size());
				String spot_color_str = spot_kind_org.substring(0, 1);
				sId = "st_info_spot_field_text_" + spot_color_str;
				int spot_color_id = r.getIdentifier(sId, "color", activity.getPackageName());
				if (spot_color_id == 0) {
					spot_color_id = r.getIdentifier("st_info_spot_field_text", "color", activity.getPackageName());
				}
				String.format("dispStationInfoSpotList sId=%s resId=%d", sId, spot_color_id);
				
				TextView title = (TextView) view.findViewById(R.id.st_info_spot_type_name);
				title.setTextColor(r.getColor(spot_color_id));
				title.setText(spot_type_name);
				title.setTextColor(r.getColor(spot_color_id));
				
				// spotAdapter is the adapter built around this group's spotData in
				// setStationInfoSpotList, so the list shows exactly these rows.
				spotListView.setAdapter(spotAdapter);
				
				String.format("dispStationInfoSpotList set list view spot_type_name=%s hmStInfoSpotList.size()=%d", spot_type_name, spotData.size());
				
			} catch (Exception e) {
			}
				
		}

	}
	
	/**
	 * Keeps the same list it passes to SimpleAdapter, so getView reads the row map that is bound
	 * at each position.
	 */
	public class SpotListSimpleAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String,String>> items;
		
		public SpotListSimpleAdapter(Context context, ArrayList<HashMap<String,String>> items, String[] from, int[] to) {
			super(context, items, R.layout.st_info_spot_list_row, from, to);
			this.items = items;
			
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// SimpleAdapter fills the bound texts first; this method then only sets the kind icon.
	    	View v = super.getView(position, convertView, parent);
	    	HashMap<String,String> item = items.get(position);
	    	String spot_name = item.get("spot_name");
	    	String spot_kind = item.get("spot_kind");
	    	Resources r = activity.getResources();

	    	String.format("getView position=%d spot_name=%s spot_kind=%s", position, spot_name, spot_kind);
	    	
	    	int resId = 0;
	    	String sId = "";
			
			// The icon name uses the first two characters of spot_kind; for example, "12" gives
			// sp_kind_12. A one-character spot_kind other than "0" throws a
			// StringIndexOutOfBoundsException.
			if (spot_kind.length() > 0 && (! spot_kind.equals("0") ) ) {
				sId = "drawable/sp_kind_" + spot_kind.substring(0, 2);
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
			}

	    	if (resId == 0) {
	    		// When the kind is empty or "0", or no drawable has the built name, the
	    		// spot_kind_default integer resource names the icon.
	    		sId = "drawable/sp_kind_" + Integer.toString(r.getInteger(R.integer.spot_kind_default));
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
	    	}
	    	
	    	String.format("getView position=%d sId=%s", position, sId);
			
	        // アイコンの設定
	        ImageView spotKindIcon = (ImageView) v.findViewById(R.id.st_info_spot_list_spot_kind);
	        spotKindIcon.setImageDrawable(getResources().getDrawable(resId));

			return v;
		}
		
	}

	/**
	 * Row adapter for the train and bus sections; it keeps the same list it passes to
	 * SimpleAdapter so getView can read every column of the row.
	 */
	public class LineTrainListSimpleAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String,String>> items;
		
		public LineTrainListSimpleAdapter(Context context, ArrayList<HashMap<String,String>> items, String[] from, int[] to) {
			super(context, items, R.layout.st_info_line_train_list_row, from, to);
			this.items = items;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views may be recycled, so each visibility below is set in both directions, never
			// only turned on.
			View v = super.getView(position, convertView, parent);

			HashMap<String,String> item = this.items.get(position);
	    	String station_cd = item.get("station_cd");
	    	String line_station_name = item.get("line_station_name");
	    	String line_g_cd = item.get("line_g_cd");
	    	String kind = item.get("line_kind");
	    	String line_type = item.get("line_type");
	    	String line_number = item.get("line_number");
	    	String color = item.get("line_color");
	    	String line_station_number = item.get("line_station_number");
	    	String line_name = item.get("line_name");
	    	String line_name_a1 = item.get("line_name_a1");
	    	String dir = item.get("line_dir");
	    	String station_n_number = item.get("station_n_number");
	    	String exists = item.get("station_n_exists");
	    	
	    	String.format("getView position=%d line_type=%s line_number=%s line_color=%s", position,  line_type, line_number, color);
			
	        // 路線名の設定
	    	TextView line_station_name_view = (TextView) v.findViewById(R.id.st_info_line_train_list_station_name);
	    	// createLineTrainRow leaves this name empty when the line's station is the current
	    	// station, which hides the label for that row.
	    	if (line_station_name.length() > 0 ) {
	    		line_station_name_view.setVisibility(View.VISIBLE);
	    	}else{
	    		line_station_name_view.setVisibility(View.GONE);
	    	}
	    	
	        // アイコンの設定
	    	// 路線周期の種類判定
	    	int resId = 0;
	    	String sId = null;
			String prefix = "drawable/";
			// The icon is chosen in this order: a non-empty line_type other than "0" gives
			// line_type_<type>; otherwise a non-empty kind other than "0" gives tpt_kind_<kind>.
			// For example, line_type "0" with kind "3" gives tpt_kind_3.
			if (line_type.length() > 0 && (! line_type.equals("0") ) ) {
				sId = prefix + "line_type_" + line_type;
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
				
			}else if (kind.length() > 0 && (! kind.equals("0") ) ) {
				sId = prefix + "tpt_kind_" + kind;
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
			}
			
	    	// When neither value is usable, or no drawable has the built name, the
	    	// line_kind_default resource chooses the icon.
	    	if (resId == 0) {
	    		sId = prefix + "tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
	    	}
	    	String.format("getView position=%d sId=%s", position, sId);
			
	        // アイコンの設定
	        ImageView railwayLineTypeIcon = (ImageView) v.findViewById(R.id.st_info_line_train_list_line_type);
	        railwayLineTypeIcon.setImageDrawable(getResources().getDrawable(resId));

	        // 路線色の設定
	        int color_id = 0;
	        // Only a six-character value counts as an RRGGBB hex color; for example, "FF0000"
	        // gives red. Other lengths use def_line_color, and six non-hex characters make
	        // Color.parseColor throw an IllegalArgumentException.
	        if (color.length() == 6 ) {
	        	color_id = Color.parseColor("#" + color);
	        }else{
	        	color_id = activity.getResources().getColor(R.color.def_line_color);
	        }
	    	TextView railwayLineColorView = (TextView) v.findViewById(R.id.st_info_line_train_list_line_color);
	    	railwayLineColorView.setBackgroundColor(color_id);

	    	// 路線駅番号の設定
	    	TextView line_station_number_view = (TextView) v.findViewById(R.id.st_info_line_train_list_line_station_number);
	    	if (line_station_number.length() > 0 ) {
	    		line_station_number_view.setVisibility(View.VISIBLE);
	    		line_station_number_view.setBackgroundColor(color_id);
	    	}else{
	    		// INVISIBLE rather than GONE keeps the space of the station number, so the row
	    		// layout doesn't shift when it is missing.
	    		line_station_number_view.setVisibility(View.INVISIBLE);
	    	}
	    	// 路線番号の設定
	    	TextView line_number_view = (TextView) v.findViewById(R.id.st_info_line_train_list_line_number);
	    	if (line_number.length() > 0 ) {
	    		line_number_view.setVisibility(View.VISIBLE);
	    		line_number_view.setBackgroundColor(color_id);
	    	}else{
	    		line_number_view.setVisibility(View.GONE);
	    	}

	    	// 駅の路線内駅番号
	    	TextView station_n_number_view = (TextView) v.findViewById(R.id.st_info_line_train_list_station_n_number);
	    	if (station_n_number.length() > 0 ) {
	    		station_n_number_view.setVisibility(View.VISIBLE);
	    		station_n_number_view.setBackgroundColor(color_id);
	    	}else{
	    		station_n_number_view.setVisibility(View.GONE);
	    	}

	    	// 駅の矢印表示
	    	ImageView nextStationExists = (ImageView) v.findViewById(R.id.st_info_line_train_list_station_n_arrow);
	    	// The arrow shows only when station_n_exists is non-empty and not "0"; this is the
	    	// same test the list click handler uses before it opens the next station.
	    	if (exists.length() > 0 && (! exists.equals("0") ) ) {
	    		nextStationExists.setVisibility(View.VISIBLE);
	    	}else{
	    		nextStationExists.setVisibility(View.GONE);
	    	}

	    	// 時刻表へ遷移するための駅番号・路線番号を保持
		    Button railwayLineStopButton = (Button)v.findViewById(R.id.st_info_line_train_list_bt_stop);
		    // The listener is replaced on every getView, and it holds this row's values, so a
		    // recycled row view opens the line of the row it now shows.
		    railwayLineStopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle dStop = new Bundle();
					// The stop screen gets the line group code line_g_cd as its line_cd, not the
					// row's own line_cd.
					dStop.putString("line_cd", line_g_cd);
			        dStop.putString("station_cd", station_cd);
			        dStop.putString("line_dir", dir);
			        dStop.putString("line_color", color);
			        dStop.putString("line_kind", kind);
					dStop.putString("line_type", line_type);
			        dStop.putString("line_name", line_name);
			        dStop.putString("line_name_a1", line_name_a1);
			        dStop.putString("line_number", line_number);
					String.format("onClick line_cd=%s station_cd=%s line_dir=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s",
					dStop.get("line_cd"), dStop.get("station_cd"), dStop.get("line_dir"), dStop.get("line_color"), dStop.get("line_kind"), dStop.get("line_type"), dStop.get("line_name"), dStop.get("line_name_a1"), dStop.get("line_number") );
					
					dispStopListener.openStopFragment(dStop);
					
				}	    	
			});
		    
			return v;
		}
		
	}
	
	/**
	 * Row adapter for both air sections. It differs from the train adapter in four ways: any
	 * non-empty color is parsed, the line number isn't colored, a missing next station hides the
	 * arrow with INVISIBLE, and there is no stop button.
	 */
	public class LineAirListSimpleAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String,String>> items;
		
		public LineAirListSimpleAdapter(Context context, ArrayList<HashMap<String,String>> items, String[] from, int[] to) {
			super(context, items, R.layout.st_info_line_air_list_row, from, to);
			this.items = items;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			
			HashMap<String,String> item = this.items.get(position);
	    	String line_station_name = item.get("line_station_name");
	    	String kind = item.get("line_kind");
	    	String line_type = item.get("line_type");
	    	String line_number = item.get("line_number");
	    	String color = item.get("line_color");
	    	String f_name_1 = item.get("station_f_name_1");
			String n_exists = item.get("station_n_exists");
			String n_number = item.get("station_n_number");
	    	
	    	String.format("getView position=%d line_color=%s", position,  color);
			
	        // 駅名の設定
	    	TextView line_station_name_view = (TextView) v.findViewById(R.id.st_info_line_air_list_station_name);
	    	if (line_station_name.length() > 0 ) {
	    		line_station_name_view.setVisibility(View.VISIBLE);
	    	}else{
	    		line_station_name_view.setVisibility(View.GONE);
	    	}
	    	
	    	int resId = 0;
	        // 路線アイコンの設定
	        // 路線周期の種類判定
	    	String sId = null;
			String prefix = "drawable/";
			if (line_type.length() > 0 && (! line_type.equals("0") ) ) {
				sId = prefix + "line_type_" + line_type;
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
				
			}else if (kind.length() > 0 && (! kind.equals("0") ) ) {
				sId = prefix + "tpt_kind_" + kind;
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
			}
			
	    	if (resId == 0) {
	    		sId = prefix + "tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
	    	}
	    	String.format("getView position=%d sId=%s", position, sId);

	        // アイコンの設定
	        ImageView railwayLineTypeIcon = (ImageView) v.findViewById(R.id.st_info_line_air_list_line_type);
	        railwayLineTypeIcon.setImageDrawable(getResources().getDrawable(resId));

	        // 路線色の設定
	        int color_id = 0;
	        // Any non-empty color is passed to Color.parseColor with a leading "#", which accepts
	        // only six or eight hex digits and throws an IllegalArgumentException for anything
	        // else.
	        if (color.length() > 0 ) {
	        	color_id = Color.parseColor("#" + color);
	        }else{
	        	color_id = activity.getResources().getColor(R.color.def_line_color);
	        }
	    	TextView railwayLineColorView = (TextView) v.findViewById(R.id.st_info_line_air_list_line_color);
	    	railwayLineColorView.setBackgroundColor(color_id);

	    	// 駅の路線内駅ラベル
	    	TextView f_name_1_view = (TextView) v.findViewById(R.id.st_info_line_air_list_station_f_name_1);
	    	if (f_name_1.length() > 0 ) {
	    		f_name_1_view.setVisibility(View.VISIBLE);
	    	}else{
	    		f_name_1_view.setVisibility(View.GONE);
	    	}

	    	// 路線番号の設定
	    	TextView line_number_view = (TextView) v.findViewById(R.id.st_info_line_air_list_line_number);
	    	if (line_number.length() > 0 ) {
	    		line_number_view.setVisibility(View.VISIBLE);
	    	}else{
	    		line_number_view.setVisibility(View.GONE);
	    	}

	    	// 駅の路線内駅ラベル
	    	TextView n_number_view = (TextView) v.findViewById(R.id.st_info_line_air_list_station_n_number);
	    	if (n_number.length() > 0 ) {
	    		n_number_view.setVisibility(View.VISIBLE);
	    	}else{
	    		n_number_view.setVisibility(View.GONE);
	    	}

	    	// 駅の矢印表示
	    	ImageView nextStationExists = (ImageView) v.findViewById(R.id.st_info_line_air_list_station_n_arrow);
	    	if (n_exists.length() > 0 && (! n_exists.equals("0") ) ) {
	    		nextStationExists.setVisibility(View.VISIBLE);
	    	}else{
	    		nextStationExists.setVisibility(View.INVISIBLE);
	    	}

			return v;
		}
		
	}

	/**
	 * Row adapter for the "other" lists of all four line kinds; it sets a station kind icon and
	 * the next-station arrow.
	 */
	public class LineOtherListSimpleAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String,String>> items;
		
		public LineOtherListSimpleAdapter(Context context, ArrayList<HashMap<String,String>> items, String[] from, int[] to) {
			super(context, items, R.layout.st_info_line_other_list_row, from, to);
			this.items = items;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			HashMap<String,String> item = this.items.get(position);
	    	String line_station_name = item.get("line_station_name");
	    	String line_station_kind = item.get("line_station_kind");
	    	String n_exists = item.get("station_n_exists");
	    	
	    	String.format("getView position=%d line_station_name=%s line_station_kind=%s", position,  line_station_name, line_station_kind);
			
	        // 駅アイコンの設定
	    	int resId = 0;
	    	String sId = "";
			
			// A non-empty line_station_kind other than "0" names the icon tpt_kind_<kind>;
			// otherwise, or when no such drawable exists, line_kind_default is used.
			if (line_station_kind.length() > 0 && (! line_station_kind.equals("0") ) ) {
				sId = "drawable/tpt_kind_" + line_station_kind;
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
			}

	    	if (resId == 0) {
	    		sId = "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
				resId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
	    	}
	    	
	    	String.format("getView position=%d sId=%s", position, sId);
			
	        // アイコンの設定
	        ImageView stop_station_icon = (ImageView) v.findViewById(R.id.st_info_line_other_list_station_kind);
	        stop_station_icon.setImageDrawable(getResources().getDrawable(resId));
	        
	        // 駅の矢印表示
	    	int arrow_visiblity = View.GONE;
	    	if (n_exists.length() > 0 && (! n_exists.equals("0") ) ) {
	    		arrow_visiblity = View.VISIBLE;
	    	}
	    	ImageView nextStationExists = (ImageView) v.findViewById(R.id.st_info_line_other_list_station_n_arrow);
	    	nextStationExists.setVisibility(arrow_visiblity);

			return v;
		}
		
	}
	
	/**
	 * Decides which line kind to request after a kind has finished, using station_kind and
	 * station_g_kind from row 0. After train: a station in the bus range goes on to international
	 * air only when station_g_kind lies in the air range, and any other station goes to bus. After
	 * bus: a bus-range station goes to train, and a train-range station with station_g_kind in the
	 * air range goes to international air. International air is always followed by domestic air.
	 * Domestic air is followed by train only for a station in the air range. Example: a bus-range
	 * station whose first result is bus requests train next, and then stops unless station_g_kind
	 * is in the air range.
	 */
	private void loadStationInfoNextLineList(ArrayList<HashMap<String,String>> content, int line_kind, int rowStart, int rowNum) {
		String station_cd = content.get(0).get("station_cd").toString();
		int station_kind = Integer.parseInt(content.get(0).get("station_kind").toString());
		int station_g_kind = Integer.parseInt(content.get(0).get("station_g_kind").toString());

		int line_kind_new = 0;
		
		String.format("loadStationInfoNextLineList station_cd=%s station_kind=%d station_g_kind=%d line_kind=%d", station_cd, station_kind, station_g_kind, line_kind);
		
		// Load-more batches, where rowStart is above 0, end here without any further request.
		if (rowStart == 0) {
			// 駅に紐づく路線一種類目の読み込みが完了して呼ばれた場合
			if (line_kind == activity.getResources().getInteger(R.integer.line_kind_train)) {
				// 鉄道を読み込んだ場合
				if (station_kind >= activity.getResources().getInteger(R.integer.line_kind_bus_start) && station_kind <= activity.getResources().getInteger(R.integer.line_kind_bus_end)) {
					// 駅種別がバス

					// 駅に空港があるか？
					if (
							(station_g_kind >= activity.getResources().getInteger(R.integer.line_kind_air_int_start))
							&&
							(station_g_kind <= activity.getResources().getInteger(R.integer.line_kind_air_dom_end))
						) {
						// 国際線
						line_kind_new = activity.getResources().getInteger(R.integer.line_kind_air_int);
					}
				}else{
					// 駅種別がその他→バスを読み込み
					line_kind_new = activity.getResources().getInteger(R.integer.line_kind_bus);
				}

			} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_bus)) {
				// バスを読み込んだ場合

				if (station_kind >= activity.getResources().getInteger(R.integer.line_kind_bus_start) && station_kind <= activity.getResources().getInteger(R.integer.line_kind_bus_end)) {
					// 駅種別がバス→列車を読み込み
					line_kind_new = activity.getResources().getInteger(R.integer.line_kind_train);
					
				}else if( 
						(station_kind >= activity.getResources().getInteger(R.integer.line_kind_train_start) && station_kind <= activity.getResources().getInteger(R.integer.line_kind_train_end))
						&&
						(station_g_kind >= activity.getResources().getInteger(R.integer.line_kind_air_int_start) && station_g_kind <= activity.getResources().getInteger(R.integer.line_kind_air_dom_end))
					) {
					// 駅種別が一般列車、空港接続
					line_kind_new = activity.getResources().getInteger(R.integer.line_kind_air_int);
					
				}

			} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_int)) {
				// 国際線を読み込んだ場合
				
				line_kind_new = activity.getResources().getInteger(R.integer.line_kind_air_dom);

			} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_dom)) {

				// The air range here spans from line_kind_air_int_start to line_kind_air_dom_end.
				if (station_kind >= activity.getResources().getInteger(R.integer.line_kind_air_int_start) && station_kind <= activity.getResources().getInteger(R.integer.line_kind_air_dom_end)) {
					// 駅種別が航空
					line_kind_new = activity.getResources().getInteger(R.integer.line_kind_train);
					
				}

			}

			String.format("loadStationInfoNextLineList line_kind_new=%d", line_kind_new);

			if (line_kind_new > 0) {
				// The next kind is requested with the same rowStart (0) and rowNum as the batch
				// that just finished.
				lineInfoListener.loadLineInfo("lineInfoByStation", station_cd, line_kind_new, rowStart, rowNum);
			}else{
				// 全路線読み込み完了

				// 駅情報に対応するスポットの読み込み
				if(getResources().getBoolean(R.bool.func_map)) {
					loadMapByLocation("st");
				}
				

			}

		}

	}
	
	// private method
	private void toggleLineListVisibility(int line_kind, int rowTotal) {
		// For the given kind, shows the title and binds each non-empty list to its adapter;
		// setAdapter runs again on every call, so a section inflated for a new kind gets bound
		// here. Load-more shows while fewer rows are held than rowTotal; for example, 10 of 25
		// rows shows it, and 25 of 25 hides it. With no rows nothing changes, so a not-found state
		// set earlier stays.
		String.format("toggleStationInfoLineListVisibility line_kind=%d", line_kind);
		
		int list_row = 0;
		if (line_kind == activity.getResources().getInteger(R.integer.line_kind_train)) {

			list_row = trainLineData.size() + trainOtherData.size();

			if(list_row > 0) {
				// lists
				trainTitle.setVisibility(View.VISIBLE);
				trainNotFound.setVisibility(View.GONE);
				if (trainLineData.size() > 0) {
					trainListView.setVisibility(View.VISIBLE);
					trainListView.setAdapter(trainLineAdapter);
				}

				if (trainOtherData.size() > 0 ) {
					trainOtherListView.setVisibility(View.VISIBLE);
					trainOtherListView.setAdapter(trainOtherAdapter);
				}

				if (list_row < rowTotal) {
					trainLoadMore.setVisibility(View.VISIBLE);
				}else {
					trainLoadMore.setVisibility(View.GONE);
				}
			}

		} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_bus)) {

			list_row = busLineData.size() + busOtherData.size();

			if(list_row > 0) {
				// lists
				busTitle.setVisibility(View.VISIBLE);
				busNotFound.setVisibility(View.GONE);
				if (busLineData.size() > 0) {
					busListView.setVisibility(View.VISIBLE);
					busListView.setAdapter(busLineAdapter);
				}

				if (busOtherData.size() > 0 ) {
					busOtherListView.setVisibility(View.VISIBLE);
					busOtherListView.setAdapter(busOtherAdapter);
				}

				if (list_row < rowTotal) {
					busLoadMore.setVisibility(View.VISIBLE);
				}else {
					busLoadMore.setVisibility(View.GONE);
				}
			}

		} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_int)) {

			list_row = airIntLineData.size() + airIntOtherData.size();

			if(list_row > 0) {
				// lists
				airIntTitle.setVisibility(View.VISIBLE);
				airIntNotFound.setVisibility(View.GONE);
				if (airIntLineData.size() > 0) {
					airIntListView.setVisibility(View.VISIBLE);
					airIntListView.setAdapter(airIntLineAdapter);
				}

				if (airIntOtherData.size() > 0 ) {
					airIntOtherListView.setVisibility(View.VISIBLE);
					airIntOtherListView.setAdapter(airIntOtherAdapter);
				}

				if (list_row < rowTotal) {
					airIntLoadMore.setVisibility(View.VISIBLE);
				}else {
					airIntLoadMore.setVisibility(View.GONE);
				}
			}

		} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_dom)) {

			list_row = airDomLineData.size() + airDomOtherData.size();

			if(list_row > 0) {
				// lists
				airDomTitle.setVisibility(View.VISIBLE);
				airDomNotFound.setVisibility(View.GONE);
				if (airDomLineData.size() > 0) {
					airDomListView.setVisibility(View.VISIBLE);
					airDomListView.setAdapter(airDomLineAdapter);
				}

				if (airDomOtherData.size() > 0 ) {
					airDomOtherListView.setVisibility(View.VISIBLE);
					airDomOtherListView.setAdapter(airDomOtherAdapter);
				}

				if (list_row < rowTotal) {
					airDomLoadMore.setVisibility(View.VISIBLE);
				}else {
					airDomLoadMore.setVisibility(View.GONE);
				}
			}

		}

		String.format("toggleStationInfoLineListVisibility line_kind=%d list_row=%d row_total=%d", line_kind, list_row, rowTotal);

	}

	/**
	 * Handles a result row that has neither a next station nor a line station name. The title and
	 * the not-found message appear only when the station's station_kind falls in that line kind's
	 * range; otherwise the section stays hidden. For example, an empty train result for a
	 * bus-range station shows no train section at all.
	 */
	private void updateLineSectionVisibility(ArrayList<HashMap<String,String>> content, int line_kind) {
		int station_kind = Integer.parseInt(content.get(0).get("station_kind").toString());
		
		String.format("dispStationInfoLineListNoMessage line_kind=%d station_kind=%d", line_kind, station_kind);

		if (line_kind == activity.getResources().getInteger(R.integer.line_kind_train)) {
			if (station_kind >= activity.getResources().getInteger(R.integer.line_kind_train_start) && station_kind <= activity.getResources().getInteger(R.integer.line_kind_train_end)) {
				trainTitle.setVisibility(View.VISIBLE);
				trainListView.setVisibility(View.GONE);
				trainNotFound.setVisibility(View.VISIBLE);

			}

		} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_bus)) { 
			if (station_kind >= activity.getResources().getInteger(R.integer.line_kind_bus_start) && station_kind <= activity.getResources().getInteger(R.integer.line_kind_bus_end)) {
				busTitle.setVisibility(View.VISIBLE);
				busListView.setVisibility(View.GONE);
				busNotFound.setVisibility(View.VISIBLE);

			}

		} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_int)) { 
			if (station_kind >= activity.getResources().getInteger(R.integer.line_kind_air_int_start) && station_kind <= activity.getResources().getInteger(R.integer.line_kind_air_int_end)) {
				airIntTitle.setVisibility(View.VISIBLE);
				airIntListView.setVisibility(View.GONE);
				airIntNotFound.setVisibility(View.VISIBLE);

			}

		} else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_dom)) { 
			if (station_kind >= activity.getResources().getInteger(R.integer.line_kind_air_dom_start) && station_kind <= activity.getResources().getInteger(R.integer.line_kind_air_dom_end)) {
				airDomTitle.setVisibility(View.VISIBLE);
				airDomListView.setVisibility(View.GONE);
				airDomNotFound.setVisibility(View.VISIBLE);

			}

		}

	
	}

	/**
	 * Keeps one section per line kind in infoBody. With rowStart 0, an existing section of that
	 * kind is removed and a fresh one is appended. With rowStart above 0 and the section present,
	 * it returns at once, keeping views, listeners and rows so new rows append. Otherwise it
	 * inflates a new section and clears that kind's lists.
	 */
	private void initLineList(ArrayList<HashMap<String,String>> content, int line_kind, int rowStart) {
		String.format("initStationInfoLineList line_kind=%d", line_kind);
		
		// 親グループ名
		String station_cd = content.get(0).get("station_cd").toString();
		
		LayoutInflater inflater = activity.getLayoutInflater();

		if (line_kind == activity.getResources().getInteger(R.integer.line_kind_train)) {
			// テーブル
			if (infoBody.findViewById(R.id.st_info_line_train) != null) {
				if (rowStart == 0) {
					infoBody.removeView(infoBody.findViewById(R.id.st_info_line_train));
				}else{
					return ;
				}
			}

			// set layout
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.st_info_line_train, null);
			// Sections are appended at the end of infoBody, so they appear in the order their
			// kinds are loaded.
			infoBody.addView(view);

			// initialize views
			trainTitle = (TextView) infoBody.findViewById(R.id.st_info_line_train_title);
			trainNotFound = (TextView) infoBody.findViewById(R.id.st_info_line_train_mes_not_found);
			trainLoadMore = (Button) infoBody.findViewById(R.id.st_info_line_train_load_more);
			trainListView = (MesuredListView) infoBody.findViewById(R.id.st_info_line_train_list);
			trainOtherListView = (MesuredListView) infoBody.findViewById(R.id.st_info_line_train_other_list);
			trainTitle.setVisibility(View.GONE);
			trainListView.setVisibility(View.GONE);
			trainLoadMore.setVisibility(View.GONE);
			trainNotFound.setVisibility(View.GONE);
			trainOtherListView.setVisibility(View.GONE);
			
			// list click event
			AdapterView.OnItemClickListener trainLineItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {

					// A main row's tap opens the row's next station, station_n_cd, only when
					// station_n_exists is non-empty and not "0".
					String target_station_cd = trainLineData.get(position).get("station_n_cd");
					String exists = trainLineData.get(position).get("station_n_exists");
					String.format("onClickLineListItem station_cd=%s station_exists=%s", target_station_cd, exists);
					if (exists.length() > 0 && (! exists.equals("0") ) ) {
						stationInfoListener.loadStationInfo(target_station_cd, "stationInfoByNextStation");
					}
					
				}
			};

			// Requests the next batch, skipping the rows already held; for example, with 10 rows
			// held it asks for st_info_line_row_num rows starting after the first ten. station_cd
			// is taken from row 0 when the section is built.
			trainLoadMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int line_kind = activity.getResources().getInteger(R.integer.line_kind_train);
					int row_total = trainLineData.size() + trainOtherData.size();
					int rowNum = activity.getResources().getInteger(R.integer.st_info_line_row_num);
					lineInfoListener.loadLineInfo("addLineInfoByStation", station_cd, line_kind, row_total, rowNum);
				}
			});
			
			AdapterView.OnItemClickListener trainLineOtherItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {

					// An other row's tap opens that row's own station, line_station_cd, under the
					// same existence test.
					String target_station_cd = trainOtherData.get(position).get("line_station_cd");
					String exists = trainOtherData.get(position).get("station_n_exists");
					String.format("onClickLineListItem station_cd=%s station_exists=%s", target_station_cd, exists);
					if (exists.length() > 0 && (! exists.equals("0") ) ) {
						stationInfoListener.loadStationInfo(target_station_cd, "stationInfoByOtherStation");
					}
					
				}
			};

			trainListView.setOnItemClickListener(trainLineItemClickListener);
			trainOtherListView.setOnItemClickListener(trainLineOtherItemClickListener);

			// Clears rows left from an earlier batch and notifies, so any list still bound to
			// these adapters drops them too.
			if (trainLineData.size() > 0) {
				trainLineData.clear();
				trainLineAdapter.notifyDataSetChanged();
			}

			if (trainOtherData.size() > 0) {
				trainOtherData.clear();
				trainOtherAdapter.notifyDataSetChanged();
			}

		}else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_bus)) {
			// テーブル
			if (infoBody.findViewById(R.id.st_info_line_bus) != null) {
				if (rowStart == 0) {
					infoBody.removeView(infoBody.findViewById(R.id.st_info_line_bus));
				}else{
					return ;
				}
			}

			// set layout
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.st_info_line_bus, null);
			infoBody.addView(view);

			// initialize views
			busTitle = (TextView) infoBody.findViewById(R.id.st_info_line_bus_title);
			busNotFound = (TextView) infoBody.findViewById(R.id.st_info_line_bus_mes_not_found);
			busLoadMore = (Button) infoBody.findViewById(R.id.st_info_line_bus_load_more);
			busListView = (MesuredListView) infoBody.findViewById(R.id.st_info_line_bus_list);
			busOtherListView = (MesuredListView) infoBody.findViewById(R.id.st_info_line_bus_other_list);
			busTitle.setVisibility(View.GONE);
			busListView.setVisibility(View.GONE);
			busLoadMore.setVisibility(View.GONE);
			busNotFound.setVisibility(View.GONE);
			busOtherListView.setVisibility(View.GONE);

			// list click event
			AdapterView.OnItemClickListener busLineItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {

					String target_station_cd = busLineData.get(position).get("station_n_cd");
					String exists = busLineData.get(position).get("station_n_exists");
					String.format("onClickLineListItem station_cd=%s station_exists=%s", target_station_cd, exists);
					if (exists.length() > 0 && (! exists.equals("0") ) ) {
						stationInfoListener.loadStationInfo(target_station_cd, "stationInfoByNextStation");
					}
					
				}
			};

			busLoadMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int line_kind = activity.getResources().getInteger(R.integer.line_kind_bus);
					int row_total = busLineData.size() + busOtherData.size();
					int rowNum = activity.getResources().getInteger(R.integer.st_info_line_row_num);
					lineInfoListener.loadLineInfo("addLineInfoByStation", station_cd, line_kind, row_total, rowNum);
				}
			});

			AdapterView.OnItemClickListener busLineOtherItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {

					String target_station_cd = busOtherData.get(position).get("line_station_cd");
					String exists = busOtherData.get(position).get("station_n_exists");
					String.format("onClickLineListItem station_cd=%s station_exists=%s", target_station_cd, exists);
					if (exists.length() > 0 && (! exists.equals("0") ) ) {
						stationInfoListener.loadStationInfo(target_station_cd, "stationInfoByOtherStation");
					}
					
				}
			};

			busListView.setOnItemClickListener(busLineItemClickListener);
			busOtherListView.setOnItemClickListener(busLineOtherItemClickListener);

			if (busLineData.size() > 0) {
				busLineData.clear();
				busLineAdapter.notifyDataSetChanged();
			}

			if (busOtherData.size() > 0) {
				busOtherData.clear();
				busOtherAdapter.notifyDataSetChanged();
			}

		}else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_int)) {
			// テーブル
			if (infoBody.findViewById(R.id.st_info_line_air_int) != null) {
				if (rowStart == 0) {
					infoBody.removeView(infoBody.findViewById(R.id.st_info_line_air_int));
				}else{
					return ;
				}
			}

			// set layout
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.st_info_line_air_int, null);
			infoBody.addView(view);

			// initialize views
			airIntTitle = (TextView) infoBody.findViewById(R.id.st_info_line_air_int_title);
			airIntNotFound = (TextView) infoBody.findViewById(R.id.st_info_line_air_int_mes_not_found);
			airIntLoadMore = (Button) infoBody.findViewById(R.id.st_info_line_air_int_load_more);
			airIntListView = (MesuredListView) infoBody.findViewById(R.id.st_info_line_air_int_list);
			airIntOtherListView = (MesuredListView) infoBody.findViewById(R.id.st_info_line_air_int_other_list);
			airIntTitle.setVisibility(View.GONE);
			airIntListView.setVisibility(View.GONE);
			airIntLoadMore.setVisibility(View.GONE);
			airIntNotFound.setVisibility(View.GONE);
			airIntOtherListView.setVisibility(View.GONE);

			// list click event
			AdapterView.OnItemClickListener airIntLineItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {

					String target_station_cd = airIntLineData.get(position).get("station_n_cd");
					String exists = airIntLineData.get(position).get("station_n_exists");
					String.format("onClickLineListItem station_cd=%s station_exists=%s", target_station_cd, exists);
					if (exists.length() > 0 && (! exists.equals("0") ) ) {
						stationInfoListener.loadStationInfo(target_station_cd, "stationInfoByNextStation");
					}
					
				}
			};

			airIntLoadMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int line_kind = activity.getResources().getInteger(R.integer.line_kind_air_int);
					int row_total = airIntLineData.size() + airIntOtherData.size();
					int rowNum = activity.getResources().getInteger(R.integer.st_info_line_row_num);
					lineInfoListener.loadLineInfo("addLineInfoByStation", station_cd, line_kind, row_total, rowNum);
				}
			});

			AdapterView.OnItemClickListener airIntLineOtherItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {

					String target_station_cd = airIntOtherData.get(position).get("line_station_cd");
					String exists = airIntOtherData.get(position).get("station_n_exists");
					String.format("onClickLineListItem station_cd=%s station_exists=%s", target_station_cd, exists);
					if (exists.length() > 0 && (! exists.equals("0") ) ) {
						stationInfoListener.loadStationInfo(target_station_cd, "stationInfoByOtherStation");
					}
					
				}
			};

			airIntListView.setOnItemClickListener(airIntLineItemClickListener);
			airIntOtherListView.setOnItemClickListener(airIntLineOtherItemClickListener);

			if (airIntLineData.size() > 0) {
				airIntLineData.clear();
				airIntLineAdapter.notifyDataSetChanged();
			}

			if (airIntOtherData.size() > 0) {
				airIntOtherData.clear();
				airIntOtherAdapter.notifyDataSetChanged();
			}

		}else if (line_kind == activity.getResources().getInteger(R.integer.line_kind_air_dom)) {
			// テーブル
			if (infoBody.findViewById(R.id.st_info_line_air_dom) != null) {
				if (rowStart == 0) {
					infoBody.removeView(infoBody.findViewById(R.id.st_info_line_air_dom));
				}else{
					return ;
				}
			}

			// set layout
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.st_info_line_air_dom, null);
			infoBody.addView(view);

			// initialize views
			airDomTitle = (TextView) infoBody.findViewById(R.id.st_info_line_air_dom_title);
			airDomNotFound = (TextView) infoBody.findViewById(R.id.st_info_line_air_dom_mes_not_found);
			airDomLoadMore = (Button) infoBody.findViewById(R.id.st_info_line_air_dom_load_more);
			airDomListView = (MesuredListView) infoBody.findViewById(R.id.st_info_line_air_dom_list);
			airDomOtherListView = (MesuredListView) infoBody.findViewById(R.id.st_info_line_air_dom_other_list);
			airDomTitle.setVisibility(View.GONE);
			airDomListView.setVisibility(View.GONE);
			airDomLoadMore.setVisibility(View.GONE);
			airDomNotFound.setVisibility(View.GONE);
			airDomOtherListView.setVisibility(View.GONE);

			// list click event
			AdapterView.OnItemClickListener airDomLineItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {

					String target_station_cd = airDomLineData.get(position).get("station_n_cd");
					String exists = airDomLineData.get(position).get("station_n_exists");
					String.format("onClickLineListItem station_cd=%s station_exists=%s", target_station_cd, exists);
					if (exists.length() > 0 && (! exists.equals("0") ) ) {
						stationInfoListener.loadStationInfo(target_station_cd, "stationInfoByNextStation");
					}
					
				}
			};

			airDomLoadMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int line_kind = activity.getResources().getInteger(R.integer.line_kind_air_dom);
					int row_total = airDomLineData.size() + airDomOtherData.size();
					int rowNum = activity.getResources().getInteger(R.integer.st_info_line_row_num);
					lineInfoListener.loadLineInfo("addLineInfoByStation", station_cd, line_kind, row_total, rowNum);
				}
			});

			AdapterView.OnItemClickListener airDomLineOtherItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {

					String target_station_cd = airDomOtherData.get(position).get("line_station_cd");
					String exists = airDomOtherData.get(position).get("station_n_exists");
					String.format("onClickLineListItem station_cd=%s station_exists=%s", target_station_cd, exists);
					if (exists.length() > 0 && (! exists.equals("0") ) ) {
						stationInfoListener.loadStationInfo(target_station_cd, "stationInfoByOtherStation");
					}
					
				}
			};

			airDomListView.setOnItemClickListener(airDomLineItemClickListener);
			airDomOtherListView.setOnItemClickListener(airDomLineOtherItemClickListener);

			if (airDomLineData.size() > 0) {
				airDomLineData.clear();
				airDomLineAdapter.notifyDataSetChanged();
			}

			if (airDomOtherData.size() > 0) {
				airDomOtherData.clear();
				airDomOtherAdapter.notifyDataSetChanged();
			}

		}
		
	}
	
	
	/**
	 * Copies row i into the key set that LineTrainListSimpleAdapter and its stop button read;
	 * train and bus rows are built here. Every listed key must be present, or toString throws a
	 * NullPointerException.
	 */
	private static HashMap<String,String> createLineTrainRow(ArrayList<HashMap<String,String>> content, int i) {
		HashMap<String,String> map = new HashMap<String,String>();					
		String line_station_name = "";
		
		// A line station name is built only when the row's line_station_cd differs from
		// station_cd. The unique name has the prefecture removed first and is then combined with
		// the station kind through CommonSurface.
		if (! content.get(i).get("line_station_cd").toString().equals(content.get(i).get("station_cd").toString()) ) {
			line_station_name = content.get(i).get("line_station_name").toString();
			String f_name = content.get(i).get("line_station_unique").toString();
			String kind = content.get(i).get("line_station_kind").toString();
			String pref_name = content.get(i).get("pref_name").toString();
			f_name = CommonSurface.getStationUniqueWithoutPrefName(f_name, pref_name);
			line_station_name = CommonSurface.getStationUniqueName(line_station_name, f_name, kind);
		}
		map.put("line_station_name", line_station_name);
		String line_name = content.get(i).get("line_name").toString();

		String f_name_1 = content.get(i).get("station_f_name_1").toString();
		String f_name_2 = content.get(i).get("station_f_name_2").toString();
		String f_name_3 = content.get(i).get("station_f_name_3").toString();
		// The three f_name parts are combined into one display string through
		// CommonSurface.setStationFName.
		String station_f_name = CommonSurface.setStationFName(f_name_1, f_name_2, f_name_3);
		String line_name_a1 = content.get(i).get("line_name_a1").toString();
		String station_cd = content.get(i).get("station_cd").toString();
		String line_cd = content.get(i).get("line_cd").toString();
		String line_g_cd = content.get(i).get("line_g_cd").toString();
		String line_kind = content.get(i).get("line_kind").toString();
		String line_number = content.get(i).get("line_number").toString();
		String line_type = content.get(i).get("line_type").toString();
		String line_color = content.get(i).get("line_color").toString();
		String line_station_number = content.get(i).get("line_station_number").toString();
		String dir = content.get(i).get("line_dir").toString();
		String station_n_cd = content.get(i).get("station_n_cd").toString();
		String station_n_name = content.get(i).get("station_n_name").toString();
		String station_n_number = content.get(i).get("station_n_number").toString();
		String exists = content.get(i).get("station_n_exists").toString();
		
		map.put("line_name", line_name);
		map.put("station_f_name", station_f_name);
		map.put("line_name_a1", line_name_a1);
		map.put("station_cd", station_cd );
		map.put("line_cd", line_cd);
		map.put("line_g_cd", line_g_cd);
		map.put("line_kind", line_kind );
		map.put("line_number", line_number);
		map.put("line_type", line_type);
		map.put("line_color", line_color);
		map.put("line_station_number", line_station_number );
		map.put("line_dir", dir );
		map.put("station_n_cd", station_n_cd);
		map.put("station_n_name", station_n_name );
		map.put("station_n_number", station_n_number);
		map.put("station_n_exists", exists);

		String.format("setStationInfoLineTrainListRow i=%d line_station_name=%s line_name=%s line_station_number=%s line_cd=%s line_g_cd=%s line_kind=%s line_number=%s line_type=%s line_color=%s station_n_cd=%s station_n_name=%s station_n_number=%s station_n_exists=%s",
		i, map.get("line_station_name"), map.get("line_name"), map.get("line_station_number"), map.get("line_cd"), map.get("line_g_cd"), map.get("line_kind"), map.get("line_number"), map.get("line_type"), map.get("line_color"),
		map.get("station_f_name"), map.get("station_n_cd"), map.get("station_n_name"), map.get("station_n_number"), map.get("station_n_exists") );
		
		return map;
	}

	/**
	 * Air rows take line_station_name_u as it stands, without the unique-name processing used for
	 * train rows, and keep only station_f_name_1 of the f_name parts.
	 */
	private static HashMap<String,String> createLineAirRow(ArrayList<HashMap<String,String>> content, int i) {
		HashMap<String,String> map = new HashMap<String,String>();					
		String line_station_name = "";
		if (! content.get(i).get("line_station_cd").toString().equals(content.get(i).get("station_cd").toString()) ) {
			line_station_name = content.get(i).get("line_station_name_u").toString();
		}
		map.put("line_station_name", line_station_name);

		String line_name = content.get(i).get("line_name").toString();
		String line_name_a1 = content.get(i).get("line_name_a1").toString();
		String station_cd = content.get(i).get("station_cd").toString();
		String line_kind = content.get(i).get("line_kind").toString();
		String line_number = content.get(i).get("line_number").toString();
		String line_type = content.get(i).get("line_type").toString();
		String line_color = content.get(i).get("line_color").toString();
		String station_f_name1 = content.get(i).get("station_f_name_1").toString();
		String station_n_cd = content.get(i).get("station_n_cd").toString();
		String station_n_name = content.get(i).get("station_n_name").toString();
		String station_n_number = content.get(i).get("station_n_number").toString();
		String station_n_exists = content.get(i).get("station_n_exists").toString();
		
		map.put("line_name", line_name);
		map.put("line_name_a1", line_name_a1);
		map.put("station_cd", station_cd );
		map.put("line_kind", line_kind );
		map.put("line_number", line_number);
		map.put("line_type", line_type);
		map.put("line_color", line_color);
		map.put("station_f_name_1", station_f_name1 );
		map.put("station_n_cd", station_n_cd);
		map.put("station_n_name", station_n_name );
		map.put("station_n_number", station_n_number);
		map.put("station_n_exists", station_n_exists);

		String.format("setStationInfoLineAirListRow i=%d line_station_name=%s line_name=%s line_kind=%s line_number=%s line_type=%s line_color=%s  station_f_name_1=%s station_n_cd=%s station_n_name=%s station_n_number=%s station_n_exists=%s",
		i, map.get("line_station_name"), map.get("line_name"), map.get("line_kind"), map.get("line_number"), map.get("line_type"), map.get("line_color"),
		map.get("station_f_name_1"), map.get("station_n_cd"), map.get("station_n_name"), map.get("station_n_number"), map.get("station_n_exists") );
		
		return map;
	}

	/**
	 * Builds the row with the builder that matches the kind and appends it to that kind's main
	 * list; for a kind that matches none of the four, such as 0 from getLineKind, the row is
	 * dropped.
	 */
	private void addLineRow(ArrayList<HashMap<String,String>> content, int i, int line_kind_id) {
		HashMap<String,String> map = new HashMap<String,String>();
		
		String.format("addStationInfoLineListMap i=%d line_kind_id=%d", i, line_kind_id);
		
		if (line_kind_id == activity.getResources().getInteger(R.integer.line_kind_train)) {
			map = createLineTrainRow(content, i);
			trainLineData.add(map);
		}else if (line_kind_id == activity.getResources().getInteger(R.integer.line_kind_bus)) {
			map = createLineTrainRow(content, i);
			busLineData.add(map);
		}else if (line_kind_id == activity.getResources().getInteger(R.integer.line_kind_air_int)) {
			map = createLineAirRow(content, i);
			airIntLineData.add(map);
		}else if (line_kind_id == activity.getResources().getInteger(R.integer.line_kind_air_dom)) {
			map = createLineAirRow(content, i);
			airDomLineData.add(map);
		}
			
	}
	
	/**
	 * Builds an other row with the same unique-name steps as a train row and appends it to the
	 * list of the matching kind; an unmatched kind drops it.
	 */
	private void addLineOtherRow(ArrayList<HashMap<String,String>> content, int i, int line_kind_id) {
		HashMap<String,String> map = new HashMap<String,String>();
		
		String.format("addStationInfoLineOtherListMap i=%d line_kind_id=%d", i, line_kind_id);
		
		map = new HashMap<String,String>();					
		// An empty line_station_name stays empty only if CommonSurface.getStationUniqueName
		// returns it that way; the other columns are copied as they are.
		String line_station_name = content.get(i).get("line_station_name").toString();
		String f_name = content.get(i).get("line_station_unique").toString();
		String kind = content.get(i).get("line_station_kind").toString();
		String pref_name = content.get(i).get("pref_name").toString();
		f_name = CommonSurface.getStationUniqueWithoutPrefName(f_name, pref_name);
		line_station_name = CommonSurface.getStationUniqueName(line_station_name, f_name, kind);
		map.put("line_station_name", line_station_name);
		map.put("station_cd", content.get(i).get("station_cd").toString() );
		map.put("line_station_cd", content.get(i).get("line_station_cd").toString() );
		map.put("line_station_kind", content.get(i).get("line_station_kind").toString() );
		map.put("line_station_number", content.get(i).get("line_station_number").toString() );
		map.put("station_n_exists", content.get(i).get("station_n_exists").toString());

		String.format("setStationInfoLineTrainListRow i=%d line_station_name=%s line_station_cd=%s line_station_kind=%s line_station_number=%s station_n_exists=%s",
		i, map.get("line_station_name"), map.get("line_station_cd"), map.get("line_station_kind"), map.get("line_station_number"),  map.get("station_n_exists") );

		if (line_kind_id == activity.getResources().getInteger(R.integer.line_kind_train)) {
			trainOtherData.add(map);
		}else if (line_kind_id == activity.getResources().getInteger(R.integer.line_kind_bus)) {
			busOtherData.add(map);
		}else if (line_kind_id == activity.getResources().getInteger(R.integer.line_kind_air_int)) {
			airIntOtherData.add(map);
		}else if (line_kind_id == activity.getResources().getInteger(R.integer.line_kind_air_dom)) {
			airDomOtherData.add(map);
		}
			
	}
	
	/**
	 * Maps row 0's line_kind onto one of the four section kinds. The ranges are tested in the
	 * order train, bus, international air, domestic air, and the first match wins. An empty value
	 * uses line_kind_default. A value in none of the ranges gives 0, which every kind branch in
	 * this class ignores. Empty content throws an IndexOutOfBoundsException, and a non-numeric
	 * value throws a NumberFormatException.
	 */
	private int getLineKind(ArrayList<HashMap<String,String>> content) {
		int line_kind = 0;
		int tmpLineKind = 0;
		
		// 路線周期の種類判定
		if ( ( content.get(0).get("line_kind").toString().length() > 0 ) ) {
			tmpLineKind = Integer.parseInt(content.get(0).get("line_kind").toString());
		}else{
			tmpLineKind = getResources().getInteger(R.integer.line_kind_default);
		}
		
		// 鉄道種別
		if (
				(tmpLineKind >= activity.getResources().getInteger(R.integer.line_kind_train_start) )
				&&
				(tmpLineKind <= activity.getResources().getInteger(R.integer.line_kind_train_end) )
				){
			line_kind = activity.getResources().getInteger(R.integer.line_kind_train);
			
		}else if (
				(tmpLineKind >= activity.getResources().getInteger(R.integer.line_kind_bus_start) )
				&&
				(tmpLineKind <= activity.getResources().getInteger(R.integer.line_kind_bus_end) )
				) {
			line_kind = activity.getResources().getInteger(R.integer.line_kind_bus);
			
		}else if (
				(tmpLineKind >= activity.getResources().getInteger(R.integer.line_kind_air_int_start) )
				&&
				(tmpLineKind <= activity.getResources().getInteger(R.integer.line_kind_air_int_end) )
				) {
			line_kind = activity.getResources().getInteger(R.integer.line_kind_air_int);
			
		}else if (
				(tmpLineKind >= activity.getResources().getInteger(R.integer.line_kind_air_dom_start) )
				&&
				(tmpLineKind <= activity.getResources().getInteger(R.integer.line_kind_air_dom_end) )
				) {
			line_kind = activity.getResources().getInteger(R.integer.line_kind_air_dom);
			
		}
		
		String.format("getStationInfoLineKind line_kind=%d (org=%s)", line_kind, tmpLineKind);
		
		return line_kind;
	}
	
	@Override
	public final void onStart() {
		// In builds with func_ga, each start sends one app view hit whose screen name, the "&cd"
		// field, is this class's simple name, with advertising id collection turned on.
		super.onStart();
		if(getResources().getBoolean(R.bool.func_ga)) {
			App application = (App) activity.getApplication();
			Tracker mTracker = application.getTracker(App.TrackerName.APP_TRACKER,getResources().getString(R.string.ga_property_id));
			mTracker.enableAdvertisingIdCollection(true);

			mTracker.set("&cd", getClass().getSimpleName());
			mTracker.send(new HitBuilders.AppViewBuilder().build());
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
		// The MapView gets its state saved into the same bundle before the fragment saves its own.
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public final void onResume() {
		// The load runs only while the header's station name is empty, so a resume with a filled
		// header doesn't request everything again.
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		
		if (handleStationName.getText().length() <= 0 ) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);            

            // Without arguments, or without a "dataset" key, there is nothing to show, so the back
            // stack is cleared instead.
            if (getArguments() == null || !getArguments().containsKey("dataset")) {
            	clearBackStackListener.clearBackStackFragments();
        	}else{
        		//-- handle 表示 --
        		CommonSurface.dispStationHandle(getArguments(), rootView, activity);

        		//-- 駅情報の取得 --
        		loadStationInfo();
        		
        	}
            

		}
		
	}

	@Override
	public final void onPause() {
		// The map is paused before the fragment, and destroyed before it below, matching the order
		// MapView expects.
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}
	
	@Override
	public final void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		if (mapView != null) {
			mapView.onLowMemory();
		}
		super.onLowMemory();
	}

	/**
	 * The host loads stations around a location at a zoom; the actionType values used here name
	 * which setMapMarkers case the result is for.
	 */
	public interface LoadStationListListener {
		void loadStationList(String actionType, Location l, float zm);
	}

	/**
	 * Same contract as the station list, for spots.
	 */
	public interface LoadSpotListListener {
		void loadSpotList(String actionType, Location l, float zm);
	}

	/**
	 * Declares no methods, but onAttach still requires the host to implement it.
	 */
	public interface LoadPhotoInfoListener {
		
	}

	/**
	 * Also has no methods; the host must implement it to pass onAttach.
	 */
	public interface LoadWeatherInfoListener {
		
	}
	
	/**
	 * Called from row taps in the line lists with the target station code and an action naming
	 * which list was tapped.
	 */
	public interface LoadStationInfoListener {
		void loadStationInfo(String stationCd, String actionType);
	}
	
	public interface LoadLineInfoListener {
		/**
		 * row_skip is the number of rows already loaded and row_num the batch size; the first
		 * request passes 0 for both line_kind_id and row_skip.
		 */
		void loadLineInfo(String actionType, String station_cd, int line_kind_id, int row_skip, int row_num);
	}

	public interface LoadSpotInfoListener {
		/**
		 * Either spot_cd alone or both spot_name and pref_name identify the spot; loadStationInfo
		 * checks this before it calls.
		 */
		void loadSpotInfo(String actionType, String spot_cd, String spot_name, String pref_name);
	}

	/**
	 * Receives the line and station values that a row's stop button collects.
	 */
	public interface DispStopFragmentListener {
		// 時刻表表示イベント
		void openStopFragment(Bundle bundle);
	}

	/**
	 * Receives a one-element list describing the place to show and an action name that says which
	 * tap opened the map.
	 */
	public interface OpenMapFragmentListener {

		/**
		 * 地図表示イベント
		 */
		void openMap(ArrayList<HashMap<String,String>> content, String actionType);
	}

	/**
	 * Called whenever the arguments can't identify anything to show.
	 */
	public interface ClearBackStackFragmentsListener {
		void clearBackStackFragments();
	}

	/**
	 * Has no methods; onAttach still requires the host to implement it.
	 */
	public interface ToastListener {
	}

}
