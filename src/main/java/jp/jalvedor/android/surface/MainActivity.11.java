package jp.jalvedor.android.surface;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.n;
import android.support.v4.app.t;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.c_2;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import jp.jalvedor.android.ad.CommonAd;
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

// Main screen of the app. This part of the class covers startup: it stores the intent values,
// fills in the default settings and the display language, builds the drawer, the Twitter bottom
// sheet and the options menu, and opens or closes the drawer on the menu key. The members below
// are declared in other parts of the class and are used here:
//   private AdapterView.OnItemClickListener drawerItemClickListener
//   private void loadAppVersionInfo(String value)
//   private void setDrawerList()
//   private void updateDisplayHomeUp()
//   private void updateMenuVisibility()
//   public final void updateSurfaceInfos()
//   public final void closeBottomSheetTwitter()
public class MainActivity extends android.support.v7.a.b_2 implements
        n.b_2,
        t.a_2,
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
        WeatherFragment.LoadWeatherInfoByLocationListener {

	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private c_2 drawerToggle;
	private LinearLayout bottomSheetTwitter;
	private TextView bottomSheetTitle;
	private TextView bottomSheetNotice;
	private TwitterLoginButton loginButton;
	private Button actionButton;
	private BottomSheetBehavior bottomSheetBehavior;
	private Menu menu;
	private MenuItem mapMenuItem;
	ConnectivityManager connectivityManager;
	public SearchView searchView;
	ArrayAdapter<String> adapter = null;
	
	public Timer timer = null;
	
	private CommonSurface commonSurface;
	private CommonAd commonAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		commonSurface = new CommonSurface(getApplicationContext());

		setContentView(R.layout.main);
		
		// setIntentValue must run before initSetting, which reads the INTENT_LANG value written
		// here.
		setIntentValue();
		initSetting();

		initViews(savedInstanceState);

		initAds();

		initAppRate(this);
		CommonSurface.initUniversalImageLoader(getApplicationContext());

		getSupportLoaderManager().a(this);
        
		InstallFragment installFragment = (InstallFragment)getSupportFragmentManager().a(getResources().getString(R.string.fr_install_tag));
		// The install fragment can already exist only when the activity is being restored. In that
		// case the toolbar is hidden and the drawer locked again, matching the state set while
		// that fragment is on screen.
		if(savedInstanceState != null && installFragment != null){
			toolbar.setVisibility(View.GONE);
			// locked closed
			drawerLayout.setDrawerLockMode(1);
		}

		// Bottom sheet asking for the Twitter login
		bottomSheetTwitter = (LinearLayout) findViewById(R.id.bottom_sheet_twitter);
		bottomSheetTitle = (TextView) findViewById(R.id.bottom_sheet_title_twitter);
		bottomSheetNotice = (TextView) findViewById(R.id.bottom_sheet_notice_twitter);
		loginButton = (TwitterLoginButton) findViewById(R.id.bottom_sheet_login_twitter);
		actionButton = (Button) findViewById(R.id.bottom_sheet_cancel_twitter);
		bottomSheetBehavior = BottomSheetBehavior.b(bottomSheetTwitter);
		bottomSheetBehavior.c = true;
		// The sheet starts closed. A successful login and the cancel button both close it again.
		closeBottomSheetTwitter();
		bottomSheetBehavior.i_3 = new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
			}
		};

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
				// On failure, the toast shows only the app name; the exception text is not shown.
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
			a.a.a.a_2.a(this);
		}
	}

	/**
	 * Stores the values passed by the launching intent. Values of an intent
	 * whose time stamp has already been stored are cleared.
	 */
	private void setIntentValue() {
		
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
		
		// Intent values count as new only when TM is present and differs from the stored TM. When
		// the same intent is delivered again, as after the activity is recreated, TM matches and
		// the values are stored empty. A language or location passed once is therefore applied
		// once. A missing TM also clears them.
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
		// TM is stored even when the other values were cleared, so the next launch compares
		// against the TM of the latest intent.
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
		if(ll_Lang != null && ll_Lang.length() > 0 && ll_Lang != lc_Lang) {
			
			// Emptying these locals makes the language and temperature unit blocks below store
			// fresh values. The lang preference itself is not removed; it is overwritten there.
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
			
			if(ll_Lang != null && ll_Lang.length() > 0) {
			
				// "zh-Hans" and "zh-Hant" prefixes become zh_CN and zh_TW. Any other code is used
				// as the language with the country of the current configuration, so "fr" on a
				// device set to en_US gives fr_US.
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
				
				// Java reports Indonesian with the legacy code "in". It is mapped to "id" so it
				// can match the language list.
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
				
				// The first entry of list_lang_code that starts with the language wins, so the
				// order of that array decides between entries that share a prefix. For Chinese, CN
				// and SG skip zh-Hant and every other country skips zh-Hans. For example, zh_HK
				// passes over "zh-Hans" and takes "zh-Hant". When nothing matches, def_lang_cd
				// stays.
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
			// Emptying the alias forces it to be derived again from the language just chosen.
			lc_LangAlias = "";
		}
		
		if (lc_LangAlias.length() == 0) {
			
			// alias code of the selected language
			String s_DefaultAlias = getResources().getString(R.string.def_lang_cd);
			lc_LangAlias = s_DefaultAlias;
			for (int i=0; i < getResources().getStringArray(R.array.list_lang_code).length; i++) {
				// list_def_lang_a_code is read at the same index as list_lang_code. The two arrays
				// must stay parallel, and the alias array must be at least as long. A language
				// missing from the list gets def_lang_cd as its alias.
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

		// unit_temp, download_auto and ext_app_twitter get their resource defaults only when
		// empty, so a stored choice is kept across launches. After a language change from the
		// intent, unit_temp is empty here and is reset.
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
		getSupportActionBar().a(true);
		
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// drawer shadow
		DrawerLayout dl = drawerLayout;
		Drawable shadowDrawable = android.support.v4.b.b_2.a(dl.getContext(), R.drawable.drawer_shadow);
		if (!DrawerLayout.c) {
		    dl.k = shadowDrawable;
		    dl.a();
		    dl.invalidate();
		}
		
		
	    drawerToggle = new c_2(this,
				drawerLayout, 
				R.string.drawer_open, 
				R.string.drawer_close) {
			
			// Both drawer transitions refresh the home-up button and the menu visibility, so they
			// follow the drawer state.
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
		
		getSupportFragmentManager().a(this);
		
		updateDisplayHomeUp();

		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setOnItemClickListener(drawerItemClickListener);
		setDrawerList();

	}
	
	/**
	 * Creates the ads of the main screen.
	 */
	private void initAds() {
		
		View view = findViewById(R.id.layout_content);
		
		commonAd = new CommonAd(this, view);
		
		CommonAd.createInterstitial("main");
	}

		
	/**
	 * Configures the "rate this app" dialog.
	 */
	private void initAppRate(Context context) {
					
			String func_name = "initAppRate";
			
			// With func_rate_this_app false, none of the rate dialog setup below runs.
			if(!getResources().getBoolean(R.bool.func_rate_this_app)){
				return;
			}
			
			String.format(
				func_name +
				" debug=%s",
				"N"
			);
			
			a.a.a.a_2.b();
			a.a.a.a_2.a();
			a.a.a.a_2.c();
			a.a.a.a_2.d();
			a.a.a.a_2.e();
			
			a.a.a.a_2.a(new a.a.a.a_2.e_2() {
				
				@Override
				public void onClickButton(int which) {
				}
			});
			
			a.a.a.a_2.a(context);
			

	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		this.menu = menu;
		
		// The menu and the map item are kept in fields so they can be reached after this method
		// returns.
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
		// The adapter starts with an empty list.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dataList);	
		
		return true;

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}
	
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		String func_name = "onKeyDown";
		
		String.format(
			func_name +
			" keyCode=%d",
			keyCode
		);
		boolean ret = true;

		// The menu key is consumed here and returns true without reaching the superclass. Every
		// other key goes to super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			String.format(
				func_name +
				" keyCode == MENU isDrawerOpen=%s",
				DrawerLayout.g(drawerList) ? "Y" : "N"
			);
		     // the menu key toggles the drawer
		     if (!DrawerLayout.g(drawerList)) {
		    	 drawerLayout.e(drawerList);
		     } else {
		    	 drawerLayout.f(drawerList);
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
		
		String func_name = "dispAppVersionDialogOnCreate";
		
		// With the feature off, no dialog is shown and false is returned, so onCreate goes on to
		// the rate dialog call.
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
		// The version name selects a bool resource. For example, "2.1.0" becomes
		// "disp_version_2_1_0".
		sId = "disp_version_" + vertion_name.replace(".", "_");
		resId = getResources().getIdentifier(sId, "bool", getPackageName());
		
		String.format(
			func_name +
			" vertion_name=%s sId=%s resId=%d",
			vertion_name,
			sId,
			resId
		);
		
		// getIdentifier returns 0 when no such resource exists. A version without its own flag
		// never shows the dialog.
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
		
		// A stored DISP_VER equal to the current version means the dialog has already been shown
		// for it.
		if(vertion_name.equals(DISP_VER)) {
			return false;
		}
		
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
	
}
