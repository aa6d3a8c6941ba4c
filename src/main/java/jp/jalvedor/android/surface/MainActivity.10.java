package jp.jalvedor.android.surface;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.n;
import android.support.v4.app.t;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.c_2;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.identity.i;
import com.twitter.sdk.android.core.j;
import com.twitter.sdk.android.core.s;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.AsyncFileDownload;
import jp.jalvedor.android.photo.PhotoGridFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.StationContentFragment;
import jp.jalvedor.android.station.StationInfoFragment;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

/**
 * The main activity hosts all feature fragments and implements their callback interfaces, so each
 * fragment reaches shared services such as location, downloads, toasts and the toolbar through
 * this one object.
 */
public class MainActivity extends android.support.v7.a.b_2

				implements n.b_2
					,t.a_2
					,android.support.v7.widget.SearchView.OnQueryTextListener
					,jp.jalvedor.android.common.AboutFragment.LoadAppInfoListener
					,jp.jalvedor.android.common.AppListFragment.LoadAppListListener
					,jp.jalvedor.android.http.AsyncFileDownloadCallbacks
					,jp.jalvedor.android.http.CommonDialogFragment.CommonDialogInterface.onItemClickListener
					,jp.jalvedor.android.http.LoadingDialogFragment.CancelListener
					,jp.jalvedor.android.http.ProgressDialogFragment.CancelListener
					,jp.jalvedor.android.install.InstallFragment.CheckDownloadStatusListener
					,jp.jalvedor.android.install.InstallFragment.CurrentLocationListener
					,jp.jalvedor.android.install.InstallFragment.JudgeSurfaceDrawableListener
					,jp.jalvedor.android.install.InstallFragment.LoadStationListListener
					,jp.jalvedor.android.install.InstallFragment.UpdateSurfaceInfosListener
					,jp.jalvedor.android.map.MapFragment.JudgeSurfaceDrawableListener
					,jp.jalvedor.android.map.MapFragment.LoadSpotListListener
					,jp.jalvedor.android.map.MapFragment.LoadStationListListener
					,jp.jalvedor.android.map.MapFragment.SetToolBarTitleListener
					,jp.jalvedor.android.map.MapFragment.ToastListener
					,jp.jalvedor.android.map.MapFragment.dispStationHandleListener
					,jp.jalvedor.android.photo.PhotoGridFragment.LoadPhotoInfoByLocationListener
					,jp.jalvedor.android.photo.PhotoGridFragment.OpenPhotoPagerFragmentListener
					,jp.jalvedor.android.photo.PhotoPagerFragment.LoadPhotoInfoByLocationListener
					,jp.jalvedor.android.photo.PhotoPagerFragment.SetToolBarTitleListener
					,jp.jalvedor.android.search.QueryFragment.LoadStationInfoListener
					,jp.jalvedor.android.search.QueryFragment.LoadStationListListener
					,jp.jalvedor.android.search.QueryFragment.ToastListener
					,jp.jalvedor.android.station.StationContentFragment.CloseBottomSheetTwitterListener
					,jp.jalvedor.android.station.StationContentFragment.OpenBottomSheetTwitterListener
					,jp.jalvedor.android.station.StationContentFragment.SetToolBarTitleListener
					,jp.jalvedor.android.station.StationHandleFragment.ClearBackStackFragmentsListener
					,jp.jalvedor.android.station.StationHandleFragment.DispStationContentListener
					,jp.jalvedor.android.station.StationHandleFragment.LoadStationInfoListener
					,jp.jalvedor.android.station.StationHandleFragment.ToastListener
					,jp.jalvedor.android.station.StationInfoFragment.ClearBackStackFragmentsListener
					,jp.jalvedor.android.station.StationInfoFragment.DispStopFragmentListener
					,jp.jalvedor.android.station.StationInfoFragment.LoadLineInfoListener
					,jp.jalvedor.android.station.StationInfoFragment.LoadPhotoInfoListener
					,jp.jalvedor.android.station.StationInfoFragment.LoadSpotInfoListener
					,jp.jalvedor.android.station.StationInfoFragment.LoadSpotListListener
					,jp.jalvedor.android.station.StationInfoFragment.LoadStationInfoListener
					,jp.jalvedor.android.station.StationInfoFragment.LoadStationListListener
					,jp.jalvedor.android.station.StationInfoFragment.LoadWeatherInfoListener
					,jp.jalvedor.android.station.StationInfoFragment.OpenMapFragmentListener
					,jp.jalvedor.android.station.StationInfoFragment.ToastListener
					,jp.jalvedor.android.stop.StopFragment.LoadStationInfoListener
					,jp.jalvedor.android.stop.StopFragment.LoadStopInfoListener
					,jp.jalvedor.android.stop.StopFragment.OpenStopFragmentListener
					,jp.jalvedor.android.stop.StopFragment.SetToolBarTitleListener
					,jp.jalvedor.android.stop.StopFragment.ToastListener
					,jp.jalvedor.android.surface.ImageSurfaceView.LoadNextSurfaceInfoListener
					,jp.jalvedor.android.surface.ImageSurfaceView.LoadStationInfoByPositionListener
					,jp.jalvedor.android.surface.ImageSurfaceView.PlotSurfaceListener
					,jp.jalvedor.android.surface.ImageSurfaceView.ToastListener
					,jp.jalvedor.android.surface.SurfaceFragment.CurrentLocationListener
					,jp.jalvedor.android.surface.SurfaceFragment.DispInstallListener
					,jp.jalvedor.android.surface.SurfaceFragment.LoadMapInfoListener
					,jp.jalvedor.android.surface.SurfaceFragment.SetToolBarTitleListener
					,jp.jalvedor.android.surface.SurfaceFragment.ToastListener
					,jp.jalvedor.android.twitter.TwitterFragment.GetTwitterLoginListener
					,jp.jalvedor.android.twitter.TwitterFragment.LoadStaionNameByStationLister
					,jp.jalvedor.android.twitter.TwitterFragment.ToggleDisplayLoadingDialogLister
					,jp.jalvedor.android.weather.WeatherFragment.LoadWeatherInfoByLocationListener

{

	private CommonSurface commonSurface;
	private ListView drawerList;
	private CommonListAdapter drawerAdapter;

	Handler handler = new Handler();
	Handler toastHandler = new Handler();
	public Timer timer = null;
	public Timer locationTimeoutTimer = null;
	// Milliseconds, as Timer.schedule expects: 20000 gives a 20 s wait for a GPS fix.
	private static final int LOCATION_TIMEOUT = 20000;
	ConnectivityManager connectivityManager;
	private DrawerLayout drawerLayout;
	private c_2 drawerToggle;
	public SearchView searchView;
	private LocationManager locationManager;
	private AsyncFileDownload fileDownload;

	Timer installTimer2 = null;
	private TwitterLoginButton loginButton;


	// Returns null when the station content fragment is absent. The child field itself may also be
	// null.
	public StationInfoFragment getStationInfoFragment(){
		StationContentFragment stationContentFragment = (StationContentFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));

		if(stationContentFragment != null){
			StationInfoFragment stationInfoFragment = stationContentFragment.stationInfoFragment;

			return stationInfoFragment;
		}

		return null;
	}

	public PhotoGridFragment getPhotoGridFragment(){
		StationContentFragment stationContentFragment = (StationContentFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));

		if(stationContentFragment != null) {
			PhotoGridFragment photoGridFragment = stationContentFragment.photoGridFragment;

			return photoGridFragment;
		}

		return null;

	}

	public TwitterFragment getTwitterFragment(){
		StationContentFragment stationContentFragment = (StationContentFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));

		if(stationContentFragment != null) {
			TwitterFragment twitterFragment = stationContentFragment.twitterFragment;

			return twitterFragment;
		}

		return null;
	}

	public WeatherFragment getWeatherFragment(){
		StationContentFragment stationContentFragment = (StationContentFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_station_content_tag));

		if(stationContentFragment != null) {
			WeatherFragment weatherFragment = stationContentFragment.weatherFragment;

			return weatherFragment;
		}else
			return null;
	}

	public float getSurfaceZoom(){
		float zoom = CommonSurface.getDefaultZoom(this);

		// prefer the zoom of the visible surface view
		if((SurfaceFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_surface_tag)) != null
				&& SurfaceFragment.imageSurfaceView != null && SurfaceFragment.imageSurfaceView.getVisibility() == View.VISIBLE){
			// A non-zero zoom target takes precedence over the current zoom.
			if(SurfaceFragment.imageSurfaceView.getZoomTo() != 0.0F)
				zoom = SurfaceFragment.imageSurfaceView.getZoomTo();
			else
				zoom = SurfaceFragment.imageSurfaceView.getZoom();
		}

		String.format("getSurfaceZoom z=%.2f", zoom);

		return zoom;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		String.format("onActivityResult requestCode=%d resultCode=%d", new Object[]{requestCode, resultCode});


		// Request 140 is routed to the Twitter login button's auth client.
		if(requestCode == 140){
			TwitterLoginButton loginButton = this.loginButton;
			loginButton.getTwitterAuthClient();

			if (requestCode == TwitterAuthConfig.a()) {
				i authClient = loginButton.getTwitterAuthClient();
				b.a.a.a.c_2.b();
				new StringBuilder("onActivityResult called with ").append(requestCode).append(" ").append(resultCode);
				if (!authClient.a.a()) {
					b.a.a.a.c_2.b();
				} else {
					com.twitter.sdk.android.core.identity.a_2 callback = authClient.a.a.get();
					// The stored callback is cleared only after it accepts the result, so a
					// handled login result is not delivered twice.
					if (callback != null && callback.a(requestCode, resultCode, intent)) {
						authClient.a.a.set(null);
					}

				}
			}

		}else if(requestCode == 101 && resultCode == RESULT_OK){

			// Request 101 with RESULT_OK wipes the saved surface state and restarts the activity.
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

			// commit writes synchronously, so the removed keys are gone before the new instance
			// reads preferences.
			editor.commit();

			// The current instance finishes first, then a fresh MainActivity is started.
			finish();
			Intent intent2 = new Intent(this, MainActivity.class);
			startActivity(intent2);
		}

	}

	@Override
	public boolean getTwitterLogin(){
		String.format("getTwitterLogin");

		j session = (s) com.twitter.sdk.android.a_2.f().a();

		String.format("getTwitterLogin TwitterSession=%s", (session != null) ? "Y":"N");

		if(session != null){
			TwitterAuthToken token = (TwitterAuthToken) session.a;

			String.format("getTwitterLogin twitter authorized token=%s secret=%s", new Object[]{token.b, token.c});
		}

		// True only when the Twitter SDK reports an active session.
		if(session != null)
			return true;
		else
			return false;
	}

	@Override
	public void onBackPressed() {

		// Back first closes an open station search list and restores the main layout, then closes
		// an open drawer. Only after both may an interstitial be shown before normal back
		// handling.
		ListView listView = (ListView)findViewById(R.id.station_list);
		if(listView.getVisibility() == View.VISIBLE) {
			searchView.onActionViewCollapsed();

			findViewById(R.id.layout_parent).setVisibility(View.VISIBLE);
			return;
		}

		if (DrawerLayout.g(drawerList)) {
			drawerLayout.f(drawerList);
			return;
		}

		String.format("onBackPressed iBackStackCount=%d", getSupportFragmentManager().getBackStackEntryCount());

		if (getResources().getBoolean(R.bool.func_ad_admob))
			CommonAd.showInterstitial(getResources().getInteger(R.integer.ad_interstitial_odds), this);

		super.onBackPressed();
	}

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
			// Counts '#' separators rather than splitting. For example, "x#y#" gives 4 - 2 = 2
			// pending downloads. An empty preference counts as 0.
			download_count = str_downloads.length() - str_downloads.replaceAll("#", "").length();
		}


		// With nothing pending, a full update only reports that all surfaces are current. No
		// network check is made.
		if(actionCode.equals("updateSurfaceAll") && download_count == 0) {
			showToast(getResources().getString(R.string.mes_all_surface_latest));
			return;
		}

		// check connecting
		boolean isConnected = false;
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// A null active network is treated as disconnected.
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

			// Only these two actions show a toast when offline. Every action still receives a
			// false result.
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

		boolean isMes = false;

		// check wifi status
		if(download_auto.equals("N"))
			isMes = true;
		else if(download_auto.equals("W") && !networkType.equals("WIFI"))
			isMes = true;

		if(isMes) {
			// These two actions never show the dialog. They get false silently when confirmation
			// would be needed.
			switch (actionCode) {
				case "updateSurfaceInfos":
				case "stationListByMapLocation":
					checkDownloadStatusResult(actionCode, false);
					return;
			}

			// Not cancelable, so the result is delivered only through Yes (true) or No (false).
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


	// Only one location request runs at a time. A non-null timeout timer marks a request in
	// flight, and further calls are ignored until cancelLocationTimeout clears it.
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
				if(gpsProvider == null) {
					getCurrentLocationFailure();
					return;
				}

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				int FC = settings.getInt("FC", 0);

				String.format("getCurrentLocation load preferences FC=%d", FC);

				// The progress message comes before the permission check. A positive FC gives a
				// toast; otherwise the install view is shown.
				if(FC > 0)
					showToast(getResources().getString(R.string.mes_find_location));
				else
					showInstall(getResources().getString(R.string.mes_find_location), "");

				// Either fine or coarse permission is enough. Without both, the permission is
				// requested with code 1001 and the method returns before any update or timeout is
				// set.
				boolean isGranted = (android.support.v4.app.a_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || android.support.v4.app.a_2.a(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

				if(!isGranted){
					commonSurface.requestLocationPermission(this, 1001);
					return;
				}
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {

					public void onLocationChanged(Location location) {
						MainActivity.this.handleLocation(location);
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
			}

			// The timeout is armed only after the request is issued. The provider-missing and
			// permission paths return earlier, so they never leave a timer behind that would block
			// later calls.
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

	public void getCurrentLocationFailure(){

		// Clearing the timeout here also resets the single-request guard, so a new location
		// request can start after a failure.
		if(locationTimeoutTimer != null)
			cancelLocationTimeout();

		// タイマーがあったら停止
		if(timer!=null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int FC = settings.getInt("FC", 0);
		String FILES = settings.getString("FILES", "");

		String.format("getCurrentLocationFailure load preferences FC=%d FILES=%s", new Object[]{FC, FILES});

		// FILES is counted by '#' characters. For example, "a#b#" gives 4 - 2 = 2, which is enough
		// to offer the install list. Fewer fall through to an empty surface list.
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
		c_2 drawerToggle = this.drawerToggle;
		if(!drawerToggle.e)
			drawerToggle.c = drawerToggle.e();
		drawerToggle.c();
	}

	public final boolean hasDrawerAppList(){
		// An empty adapter is reported as true.
		int count = drawerAdapter.getCount();

		if(count == 0)
			return true;

		// The pattern is anchored at both ends, so find() matches only whole codes such as
		// "app_12". Entries without a "code" value are skipped.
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

	public final void cancelLocationTimeout(){
		// Timer cancellation is followed by purge to drop cancelled tasks. Nulling the field
		// re-enables getCurrentLocation.
		if(locationTimeoutTimer != null){
			locationTimeoutTimer.cancel();
			locationTimeoutTimer.purge();
			locationTimeoutTimer = null;
		}
	}

}
