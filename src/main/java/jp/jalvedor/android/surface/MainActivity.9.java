package jp.jalvedor.android.surface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.n;
import android.support.v4.app.t;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.jalvedor.android.common.AboutFragment;
import jp.jalvedor.android.common.AppListFragment;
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

public class MainActivity extends android.support.v7.a.b_2
		implements WeatherFragment.LoadWeatherInfoByLocationListener
		, PhotoGridFragment.LoadPhotoInfoByLocationListener
		, PhotoGridFragment.OpenPhotoPagerFragmentListener
		, PhotoPagerFragment.LoadPhotoInfoByLocationListener
		, PhotoPagerFragment.SetToolBarTitleListener
		, AppListFragment.LoadAppListListener
		, AboutFragment.LoadAppInfoListener
		, SearchView.OnQueryTextListener
		, n.b_2
		, t.a_2
		, StationContentFragment.OpenBottomSheetTwitterListener
		, StationContentFragment.CloseBottomSheetTwitterListener
		, StationContentFragment.SetToolBarTitleListener
		, QueryFragment.LoadStationListListener
		, QueryFragment.LoadStationInfoListener
		, QueryFragment.ToastListener
		, StationInfoFragment.OpenMapFragmentListener
		, StationInfoFragment.LoadWeatherInfoListener
		, StationInfoFragment.LoadLineInfoListener
		, StationInfoFragment.LoadPhotoInfoListener
		, StationInfoFragment.LoadSpotListListener
		, StationInfoFragment.LoadSpotInfoListener
		, StationInfoFragment.LoadStationListListener
		, StationInfoFragment.LoadStationInfoListener
		, StationInfoFragment.ClearBackStackFragmentsListener
		, StationInfoFragment.DispStopFragmentListener
		, StationInfoFragment.ToastListener
		, StationHandleFragment.ClearBackStackFragmentsListener
		, StationHandleFragment.DispStationContentListener
		, StationHandleFragment.LoadStationInfoListener
		, StationHandleFragment.ToastListener
		, ImageSurfaceView.LoadStationInfoByPositionListener
		, ImageSurfaceView.LoadNextSurfaceInfoListener
		, ImageSurfaceView.PlotSurfaceListener
		, ImageSurfaceView.ToastListener
		, CommonDialogFragment.CommonDialogInterface.onItemClickListener
		, SurfaceFragment.CurrentLocationListener
		, SurfaceFragment.LoadMapInfoListener
		, SurfaceFragment.SetToolBarTitleListener
		, SurfaceFragment.DispInstallListener
		, SurfaceFragment.ToastListener
		, InstallFragment.CurrentLocationListener
		, InstallFragment.LoadStationListListener
		, InstallFragment.UpdateSurfaceInfosListener
		, InstallFragment.CheckDownloadStatusListener
		, InstallFragment.JudgeSurfaceDrawableListener
		, TwitterFragment.LoadStaionNameByStationLister
		, TwitterFragment.GetTwitterLoginListener
		, AsyncFileDownloadCallbacks
		, ProgressDialogFragment.CancelListener
		, TwitterFragment.ToggleDisplayLoadingDialogLister
		, MapFragment.LoadStationListListener
		, MapFragment.JudgeSurfaceDrawableListener
		, MapFragment.ToastListener
		, MapFragment.dispStationHandleListener
		, MapFragment.LoadSpotListListener
		, MapFragment.SetToolBarTitleListener
		, StopFragment.LoadStationInfoListener
		, StopFragment.ToastListener
		, StopFragment.LoadStopInfoListener
		, StopFragment.OpenStopFragmentListener
		, StopFragment.SetToolBarTitleListener
        , LoadingDialogFragment.CancelListener {

	private Toast toast;
	private AsyncFileDownload fileDownload;
	public SearchView searchView;

	public final static Pattern stationCodePattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

	final Handler mainHandler = new Handler();
	ArrayAdapter<String> adapter = null;

	private int loaderId = 0;

	Timer installTimer2 = null;
	public Timer timer = null;
	public Timer stationListTimer = null;
	public Timer stationContentTimerA = null;
	Timer installTimer = null;

	Handler installHandler = new Handler();
	Handler stationListHandler = new Handler();
	Handler photoHandler = new Handler();
	Handler surfaceInfoHandler = new Handler();
	Handler loaderHandler = new Handler();

	private BottomSheetBehavior bottomSheetBehavior;

	// Stored as "Y" or "N" under "ext_app_twitter"; commit() writes synchronously.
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

    @Override
    public final boolean handleBack() {
        n frman = getSupportFragmentManager();
        frman.b();
        return true;
    }

    @Override
	public final void refreshSurfaces() {
		dismissProgressDialog();
	}

    @Override
	public final void loadStationInfoByQueryStation(final String station_cd) {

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
		installTimer = new Timer(true);
		// TimerTask runs on the timer's own thread, so the work is posted to loaderHandler, which
		// was created with the activity on the main thread.
		installTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				loaderHandler.post(new Runnable() {
					public void run() {
						loadStationInfoByStation(station_cd, "stationInfoByQueryStation");
					}
				});
			}
		}, 1000);
	}

    @Override
	public final void loadStationNameByStation(final String station_cd, final String dataset) {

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

		// Each call replaces the previous timer, so only the newest request can show the retry
		// view.
		if (stationContentTimerA != null) {
			stationContentTimerA.cancel();
			stationContentTimerA.purge();
			stationContentTimerA = null;
		}

		destroyLoader(loaderId);

		// The timer thread is a daemon, so it never keeps the process alive.
		stationContentTimerA = new Timer(true);
		// After 10 seconds this adds the not-found view with a retry button; retrying calls this
		// method again and starts a new timer.
		stationContentTimerA.schedule(new TimerTask() {
			@Override
			public void run() {

				photoHandler.post(new Runnable() {
					public void run() {

						final TwitterFragment twitter_fragment = getTwitterFragment();
						if (twitter_fragment != null) {

							String.format("loadStationNameFailure dataset=%s", dataset);

							try {

								LayoutInflater lf = twitter_fragment.getActivity().getLayoutInflater();
								View vw = lf.inflate(R.layout.not_found_retry, null);

								twitter_fragment.rootLayout.addView(vw);
								twitter_fragment.notFoundMessage = (TextView) twitter_fragment.rootLayout.findViewById(R.id.mes_not_found);
								twitter_fragment.notFoundRetryButton = (Button) twitter_fragment.rootLayout.findViewById(R.id.bt_not_found_retry);
								twitter_fragment.notFoundRetryButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										loadStationNameByStation(station_cd, dataset);
									}
								});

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

    public final void updateSurfaceInfosOnLoad(ArrayList<HashMap<String, String>> data_list, String dataset) {

		String.format("updateSurfaceInfosOnLoad dataset=%s", dataset);

		if (dataset.equals("installSurfaceInfos")) {
			// An install response is handled only while installTimer2 is set; cancelling it here
			// also stops the 10-second failure toast.
			if (installTimer2 == null) return;
			installTimer2.cancel();
			installTimer2.purge();
			installTimer2 = null;
		}

		// An empty list keeps FILES and DOWNLOADS unchanged but still runs the cleanup and
		// refreshes the drawer.
		if (data_list.size() > 0) {

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			String TARGET_FILE_EXT = getResources().getString(R.string.surface_ext);

			String FILES_str = "";
			String DOWNLOADS_str = "";
			String pattern_str = "";

			// すでにダウンロード済みのファイルリストを取得する
			String[] data_files = this.fileList();
			String data_files_str = "";

			for (int files = 0; files < data_files.length; files++) {
				// Each name ends in '#' so the patterns below, which end in "#", match a whole
				// file name and its extension, e.g. "10ja_2.png#x#".
				data_files_str += data_files[files] + "#";
			}
			String.format("updateSurfaceInfosOnLoad data_files_str=%s", data_files_str);

			for (int seq = 0; seq < data_list.size(); seq++) {

				String surface_cd = data_list.get(seq).get("surface_cd");
				String lang_cd = data_list.get(seq).get("lang_cd");
				String surface_version = data_list.get(seq).get("surface_version");
				String file_ext = data_list.get(seq).get("file_ext");
				String surface_name = data_list.get(seq).get("surface_name");
				String surface_summary = data_list.get(seq).get("surface_summary");
				// A missing or non-numeric value throws NumberFormatException and aborts the whole
				// update before anything is saved.
				int pos_x_center = Integer.parseInt(data_list.get(seq).get("pos_x_center"));
				int pos_y_center = Integer.parseInt(data_list.get(seq).get("pos_y_center"));
				long file_size = Long.parseLong(data_list.get(seq).get("file_size"));

				String file_name = surface_cd + lang_cd + "_" + surface_version;
				// The record is name.ext|name|summary|x|y|size followed by '#', e.g.
				// "10ja_3.png|Name|Text|120|80|2048#"; FILES and DOWNLOADS are chains of such
				// records.
				String file_str = surface_cd + lang_cd + "_" + surface_version + "." + file_ext + "|" + surface_name + "|" + surface_summary + "|" + pos_x_center + "|" + pos_y_center + "|" + Long.toString(file_size) + "#";

				// find() is unanchored and searches everything added so far, so if data_list
				// repeats a code and language, only the first entry is placed.
				pattern_str = surface_cd + lang_cd + "_([0-9]+)";
				Pattern p = Pattern.compile(pattern_str);
				Matcher m1 = p.matcher(DOWNLOADS_str);
				Matcher m2 = p.matcher(FILES_str);
				// Anchored at the start only, so "123AB_5.png" also matches, giving groups "123",
				// "AB" and "5"; asset files whose names do not start this way are never copied.
				if (!m1.find() && !m2.find()) {
					// DOWNLOADSにもFILESにも未登録の場合のみ処理する
					pattern_str = surface_cd + lang_cd + "_([0-9]+)\\.(" + TARGET_FILE_EXT + ")#";
					Pattern p2 = Pattern.compile(pattern_str);
					Matcher m2_2 = p2.matcher(data_files_str);
					if (m2_2.find()) {
						// 保存済みのバージョンと異なればDOWNLOADSに追加する
						if (!surface_version.equals(m2_2.group(1))) {
							//DOWNLOADS
							DOWNLOADS_str += file_str;

							String.format("updateSurfaceInfosOnLoad content[%d] file(%s) is added to DOWNLOADS", seq, file_name);
						}

					}
				}

				// A stored file with an older version matches neither branch below, so that
				// surface ends up only in DOWNLOADS, never in FILES.
				Matcher m4 = p.matcher(FILES_str);
				if (!m4.find()) {
					pattern_str = surface_cd + lang_cd + "_" + surface_version + "\\.(" + TARGET_FILE_EXT + ")#";
					Pattern p3 = Pattern.compile(pattern_str);
					Matcher m3_1 = p3.matcher(data_files_str);
					// The stored file already has the server version, so it is listed as present.
					if (m3_1.find()) {

						//FILES
						FILES_str += file_str;

						String.format("updateSurfaceInfosOnLoad content[%d] file(%s) is added to FILES (exists)", seq, file_name);
					} else {
						pattern_str = surface_cd + lang_cd + "_([0-9]+)\\.(" + TARGET_FILE_EXT + ")#";
						Pattern p3_2 = Pattern.compile(pattern_str);
						Matcher m3_2 = p3_2.matcher(data_files_str);
						// No version of this surface is stored at all; it is listed with the
						// server version.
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

			// While a download object exists, the stored DOWNLOADS list is left as it is and only
			// FILES is rewritten.
			if (fileDownload == null) {
				editor.putString("DOWNLOADS", DOWNLOADS_str);
				String.format("updateSurfaceInfosOnLoad save preferences DOWNLOADS=%s", DOWNLOADS_str);
			}
			editor.commit();

		}

		cleanUpDataFiles();

		setDrawerList();

		// Datasets other than these two get neither the resume nor the update callback.
		if (dataset.equals("installSurfaceInfos")) {
			resumeSurface();
		} else {
			if (dataset.equals("updateSurfaceInfos")) {
				onSurfaceInfosUpdated(dataset);
			}
		}

	}

    @Override
	public final void updateSurfaceInfos() {

		// While this status is positive, no surface info is requested at all.
		if (getLayoutFloatStatus() > 0) {
			return;
		}

		String country_cd = getResources().getString(R.string.country_cd);
		String pref_cd = "";

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String FILES = pref.getString("FILES", "");
		String lang = pref.getString("lang", getResources().getString(R.string.def_lang_cd));
		String dataset;

		// Empty FILES means nothing is installed yet: bundled surface files are copied from the
		// assets first and the install dataset is requested.
		if (FILES.length() > 0) {
			dataset = "updateSurfaceInfos";
		} else {
			dataset = "installSurfaceInfos";

			String mes = getResources().getString(R.string.mes_installing);
			showInstall(mes, "");

			// アセットバンドルから駅舎データ画像ファイルをコピーする
			AssetManager assetMng = getResources().getAssets();
			try {
				// An IOException stops copying at that file; the rest are skipped, but the request
				// below still goes out.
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
		// Any earlier download list is dropped before the new response rebuilds it.
		editor.putString("DOWNLOADS", "");
		editor.commit();
		String.format("updateSurfaceInfos save preferences DOWNLOADS=%s", "");

		setDrawerList();

		String ex = "";
		// The extension is sent only when surface_ext names a single one; with several, "ex" is
		// sent empty.
		if (getResources().getString(R.string.surface_ext).indexOf("|") < 0) {
			ex = getResources().getString(R.string.surface_ext);
		}

		Bundle args = new Bundle();
		args.putString("dataset", dataset);
		args.putString("fc", pref_cd);
		args.putString("cc", country_cd);
		args.putString("lc", lang);
		args.putString("ex", ex);
		args.putString("script", "surface_version.php");

		String.format("updateSurfaceInfos cc=%s lc=%s ex=%s dataset=%s", country_cd, pref_cd, ex, dataset);

		// Only the install path has a failure toast; it fires after 10 seconds unless the response
		// handler cancels it first.
		if (dataset.equals("installSurfaceInfos")) {
			installTimer2 = new Timer(true);
			installTimer2.schedule(new TimerTask() {
				@Override
				public void run() {

					installHandler.post(new Runnable() {
						public void run() {
							String str = getResources().getString(R.string.mes_surface_download_failure);
							showToast(str);

						}
					});
				}

			}
					, 10 * 1000);
		}

		loadHttpJson(args);

		// On update the surface resumes at once with the files already present; on install it
		// resumes only after the response.
		if (dataset.equals("updateSurfaceInfos")) {
			resumeSurface();
		}

	}

    @Override
	public final void loadStationListByName(String station_name) {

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

		// Cancelling before creating keeps at most one pending station-list timeout.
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

    @Override
	public final void closeBottomSheetTwitter() {
		String.format("closeBottomSheetTwitter");
		bottomSheetBehavior.a(BottomSheetBehavior.STATE_HIDDEN);
	}

	// ToastにMessageを表示するメソッド
	public final void showToast(final String message) {
		// One Toast is reused, so a new message replaces the visible text instead of queueing
		// behind it.
		if (toast == null)
			// Toastが空の時初期化処理
			toast = Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_SHORT);
		else
			toast.setText(message);

		toast.show();

	}

    @Override
	public final void clearBackStackFragments() {

		n frman = getSupportFragmentManager();
		frman.a();

		String.format("clearBackStackFragments before iBackStackCount=%d", frman.d());

		// バックスタックに積まれているフラグメントトランザクションをクリアする
		frman.b(null);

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
			if (frman.a(base_fragment_names[num]) != null) {
				String.format("clearBackStackFragments %s is existing, so remove it", base_fragment_names[num]);
			}
		}

		String.format("clearBackStackFragments after iBackStackCount=%d", frman.d());

	}

}
