package jp.jalvedor.android.surface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.t;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.c_2;
import android.support.v7.widget.SearchView;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.g;
import java.io.File;
import java.util.ArrayList;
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
import jp.jalvedor.android.station.StationContentFragment;
import jp.jalvedor.android.station.StationHandleFragment;
import jp.jalvedor.android.station.StationInfoFragment;
import jp.jalvedor.android.stop.StopFragment;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

//================================================================================
//  アプリケーションメインアクティビティ
//================================================================================
public class MainActivity extends android.support.v7.a.b_2
	implements
		FragmentManager.OnBackStackChangedListener,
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
		WeatherFragment.LoadWeatherInfoByLocationListener
{
	private ListView drawerList;									//	ドロワー リストビュー
	private DrawerLayout drawerLayout;								//	ドロワー レイアウト
	private CommonListAdapter drawerAdapter;						//	ドロワー リストアダプタ
	private c_2 drawerToggle;						//	アクションバー ドロワートグル

    ConnectivityManager connectivityManager;
	ArrayAdapter<String> adapter = null;
	private AsyncFileDownload fileDownload;							//	路線画像ダウンロード
	public Timer timer = null;									//	ダイアログ消去タイマー
	Timer installTimer = null;									//	アプリインストールタイマー
	public Timer locationTimeoutTimer = null;					//	現在位置タイムアウトタイマー
	// Created during construction, so it posts to the thread that builds the activity.
	Handler downloadHandler = new Handler();					//	画像DLハンドラー
	
//--------------------------------------------------------------------------------
//	ツールバー
//--------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_map: {
				// Nothing happens unless the surface fragment exists. Its current position is
				// saved first so that the X, Y and Z read just below are up to date.
				SurfaceFragment surface = (SurfaceFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fr_surface_tag));
				if (surface != null) {
					surface.saveSurfacePreferences();

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					int x = settings.getInt("X", 0);
					int y = settings.getInt("Y", 0);
					// If no zoom has been saved yet, the current surface zoom is used as the
					// default.
					float zm = settings.getFloat("Z", CommonSurface.getSurfaceZoom(this));
					String msg = String.format("onClick load preference X=%d Y=%d Z=%.2f", x, y, zm);
					String.format("loadMapInfoByPosition x=%d y=%d z=%.2f", x, y, zm);

					settings = PreferenceManager.getDefaultSharedPreferences(this);
			        String rc_files = settings.getString("FILES", "");
			        int file_count = settings.getInt("FC", 0);
					String lang_c = settings.getString("lang", getResources().getString(R.string.def_lang_cd));
					String lang_a = settings.getString("lang_a", getResources().getString(R.string.def_lang_cd));
					msg = String.format("loadMapInfoByPosition load preferences FC=%d LC=%s LA=%s", file_count, lang_c, lang_a);

					// Both an empty FILES string and a file count of zero count as "no record" and
					// get the same toast as a failed match.
					if (rc_files.length() > 0 && file_count > 0) {
						// With FC=3 and lang "ja" the pattern is "3ja_([0-9]+)"; in a FILES string
						// holding "3ja_12" the first match gives fv "12". FC and the language code
						// must match what was stored, or the detail-failure toast is shown.
						String pt_str = file_count+lang_c+"_([0-9]+)";				//	FC=設定ファイル数 + LC=言語コード + 正規表現(ファイル ID)
						Pattern pt = Pattern.compile(pt_str);
						String.format("loadMapInfoByPosition pt_str=%s", pt_str);
						Matcher mt = pt.matcher(rc_files);
						if (mt.find()) {
							String fv = mt.group(1);

							int df = -1;	//	Density(マップ密度) は非表示に設定
							// Converts the stored surface zoom into the map zoom sent to the
							// server. For example, with map_zoom_base 20 and map_zoom_scale 4, a
							// stored Z of 1.5 becomes 20 - 1.5 * 4 = 14.0.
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
							timer = new Timer(true);
						    timer.schedule(new TimerTask() {
								@Override
								public void run() {
									CommonDialogFragment loadingDialog = (CommonDialogFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.loading_dialog_tag));
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
									MainActivity.this.timer = null;
								}
							}, 10000);
		
						    // The request is sent only after the timer is scheduled, so the dialog
						    // is always dismissed in the end even if no response arrives.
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

				// action_map is always consumed, even when nothing was requested, so it never
				// reaches super.
				return true;
			}

			default:
				//	ドロワートグル (ホームボタン)
				if (drawerToggle.d) {
					if (item != null && item.getItemId() == android.R.id.home && drawerToggle.d) {
						drawerToggle.d();
						return true;
					}
				}
		}
		// Items not handled above go to the default handling.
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
			// The running download is cancelled and its progress dialog removed. The dataset name
			// is read from its args so the matching cancel handling runs with no file.
			fileDownload.cancel(true);
			fileDownload.dismissProgress();
			cancelSurfaceFileDownload((File)null, fileDownload.args.getString("dataset"));
		}

		FragmentManager fManager = getSupportFragmentManager();
		String tag = getResources().getString(R.string.fr_query_tag);
		// Leaving while search results are shown clears the back stack, so the search overlay is
		// gone on return.
		if (fManager.findFragmentByTag(tag) != null) {
			new StringBuilder("onPause ").append(tag).append(" is existing");
			clearBackStackFragments();
		}

		//	リリースノートダイアログ
		if (fManager.findFragmentByTag(getResources().getString(R.string.version_dialog_tag)) != null) {
			CommonDialogFragment dialog = (CommonDialogFragment)fManager.findFragmentByTag(getResources().getString(R.string.version_dialog_tag));
			dialog.a(false);
		}

		//	現在地
		if (locationTimeoutTimer != null) {
			getCurrentLocationFailure();
		}

		//	アプリインストールタイマー
		if (installTimer != null) {
			// Cancelled, purged and nulled so later null checks see no active install timer.
			installTimer.cancel();
			installTimer.purge();
			installTimer = null;
		}

		// super is called last, after all cleanup.
		super.onPause();
	}

	//------------------------------------------------------------------------------
	//	ライフサイクル：ポストクリエイト
	//------------------------------------------------------------------------------
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//	ドロワー同期
		drawerToggle.c();
	}

	//------------------------------------------------------------------------------
	//	サーチボックス
	//------------------------------------------------------------------------------
	@Override
	public boolean onQueryTextChange(String query) {
		String.format("onQueryTextChange query=%s", query);

		FragmentManager fManager = getSupportFragmentManager();

		// An empty query clears the back stack. A non-empty one either reloads the existing
		// results or opens a new results fragment.
		if (!query.isEmpty()) {
			//	ドロワーを隠す
			drawerLayout.f(drawerList);
			{
				//	リストを再読み込み
				String tag = getResources().getString(R.string.fr_query_tag);
				QueryFragment fragment = (QueryFragment)fManager.findFragmentByTag(tag);
				if (fragment != null) {
					fragment.loadStationList(query);
				}
				else {
					// The stack is cleared first so the new results fragment sits on a fresh
					// stack.
					clearBackStackFragments();

					Bundle args = new Bundle();
					args.putString("q", query);
					fragment = new QueryFragment();
					fragment.setArguments(args);
	
					FragmentTransaction transaction = fManager.a();
					transaction.a(tag);					//	バックスタック
	
					// Slide transitions exist only from API 21.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Slide slide = new Slide();
						slide.setSlideEdge(Gravity.TOP);
						fragment.setEnterTransition(slide);
						fragment.setReturnTransition(slide);
					}
	
					// Uses the same tag looked up above, so later keystrokes find this fragment
					// and only reload its list.
					transaction.b(R.id.layout_float, fragment, tag);
					transaction.b();
				}
			}
		}
		else {
			clearBackStackFragments();
		}

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		String.format("onQueryTextSubmit query=%s", query);
		// Submit is handled like a text change. Returning false lets SearchView also run its
		// default action.
		onQueryTextChange(query);
		return false;
	}

//--------------------------------------------------------------------------------
//	オーバーライド
//--------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		String.format("onRequestPermissionsResult requestCode=%d", requestCode);
		switch (requestCode) {
			//--------------------------------------------------------------------------------
			//	位置情報へのアクセスの許可を要求
			//--------------------------------------------------------------------------------
			case 1001: {
				// Only a single granted result counts as success. An empty array, which a
				// cancelled request returns, is handled as a failure.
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
				// A denial leaves the map unchanged. Only a grant turns on its my-location layer.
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

	@Override
	protected void onRestart() {
		super.onRestart();

		//	Google アナリティクス レポート 収集開始
		if (getResources().getBoolean(R.bool.func_ga)) {
			g t = ((App)getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
			t.a = true;
			t.a("&cd", getClass().getSimpleName());
			t.a(new d_2.a_2().a());
		}
	}//onRestart

	@Override
	protected void onResume() {
		super.onResume();

		// When a station list adapter exists, the list is hidden and emptied on every resume.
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

	@Override
	protected void onStart() {
		super.onStart();

		//	AdMob のインタースティシャル広告が有効な場合
		if (	getResources().getBoolean(R.bool.func_ad_admob)
			&&	getResources().getBoolean(R.bool.func_ad_interstitial)) {
			// The interstitial is loaded only when both the AdMob flag and the interstitial flag
			// are on.
			CommonAd.loadInterstitial();
		}

		openBottomSheetTwitter(false);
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
		// An empty list, or a hidden app list, adds nothing, not even the heading. The heading is
		// still added even if every row below is skipped.
		if (list.size() != 0 && !isAppListHidden()) {
			//	グループ見出し
			HashMap<String, String> group = new HashMap<>();
			group.put("type", "group");
			group.put("label", getResources().getString(R.string.app_list));
			group.put("class", "");
			drawerAdapter.addItem(group);
			for (int i = 0; i < list.size(); i++) {
				// Every entry must contain app_address, app_icon_url, app_cd and app_name; a
				// missing key fails on toString().
				String packageName = list.get(i).get("app_address").toString();
				//	自アプリは除外
				if (packageName.length() > 0 && !getPackageName().equals(packageName)) {
					HashMap<String, String> row = new HashMap<>();
					row.put("type", "body");
					row.put("icon", list.get(i).get("app_icon_url").toString());
					// For example, app_cd "12" becomes code "app_12".
					row.put("code", "app_" + list.get(i).get("app_cd").toString());
					row.put("label", list.get(i).get("app_name").toString());
					row.put("info", packageName);
					// Installed apps get a forward arrow; others get a download icon.
					if (CommonSurface.isInstalledApp(getApplicationContext(), packageName)) {
						row.put("accessory", "drawable/ic_menu_forward");
					}
					else {
						row.put("accessory", "drawable/ic_app_list_download");
					}
					drawerAdapter.addItem(row);
				}
			}
			// The adapter is notified once, after all rows are added.
			drawerAdapter.notifyDataSetChanged();
		}
	}
}
