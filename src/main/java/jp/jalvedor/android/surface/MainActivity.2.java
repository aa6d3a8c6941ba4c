package jp.jalvedor.android.surface;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.jalvedor.android.common.AboutFragment;
import jp.jalvedor.android.common.AppListFragment;
import jp.jalvedor.android.common.CommonListAdapter;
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
 * This activity is the single callback target for the listener interfaces of its fragments and the
 * surface view.
 */
public class MainActivity extends android.support.v7.a.b_2
		implements FragmentManager.OnBackStackChangedListener
		, LoaderManager.LoaderCallbacks
		, SearchView.OnQueryTextListener
		, AboutFragment.LoadAppInfoListener
		, AppListFragment.LoadAppListListener
		, AsyncFileDownloadCallbacks
		, CommonDialogFragment.CommonDialogInterface.onItemClickListener
		, LoadingDialogFragment.CancelListener 
		, ProgressDialogFragment.CancelListener 
		, InstallFragment.CheckDownloadStatusListener
		, InstallFragment.CurrentLocationListener
		, InstallFragment.JudgeSurfaceDrawableListener
		, InstallFragment.LoadStationListListener 
		, InstallFragment.UpdateSurfaceInfosListener 
		, MapFragment.JudgeSurfaceDrawableListener
		, MapFragment.LoadSpotListListener
		, MapFragment.LoadStationListListener
		, MapFragment.SetToolBarTitleListener
		, MapFragment.ToastListener
		, MapFragment.dispStationHandleListener
		, PhotoGridFragment.LoadPhotoInfoByLocationListener
		, PhotoGridFragment.OpenPhotoPagerFragmentListener
		, PhotoPagerFragment.LoadPhotoInfoByLocationListener
		, PhotoPagerFragment.SetToolBarTitleListener
		, QueryFragment.LoadStationInfoListener
		, QueryFragment.LoadStationListListener
		, QueryFragment.ToastListener
		, StationContentFragment.CloseBottomSheetTwitterListener
		, StationContentFragment.OpenBottomSheetTwitterListener
		, StationContentFragment.SetToolBarTitleListener
		, StationHandleFragment.ClearBackStackFragmentsListener
		, StationHandleFragment.DispStationContentListener 
		, StationHandleFragment.LoadStationInfoListener
		, StationHandleFragment.ToastListener 
		, StationInfoFragment.ClearBackStackFragmentsListener
		, StationInfoFragment.DispStopFragmentListener
		, StationInfoFragment.LoadLineInfoListener
		, StationInfoFragment.LoadPhotoInfoListener
		, StationInfoFragment.LoadSpotInfoListener
		, StationInfoFragment.LoadSpotListListener
		, StationInfoFragment.LoadStationInfoListener
		, StationInfoFragment.LoadStationListListener
		, StationInfoFragment.LoadWeatherInfoListener 
		, StationInfoFragment.OpenMapFragmentListener
		, StationInfoFragment.ToastListener 
		, StopFragment.LoadStationInfoListener
		, StopFragment.LoadStopInfoListener
		, StopFragment.OpenStopFragmentListener
		, StopFragment.SetToolBarTitleListener
		, StopFragment.ToastListener
		, ImageSurfaceView.LoadNextSurfaceInfoListener
		, ImageSurfaceView.LoadStationInfoByPositionListener 
		, ImageSurfaceView.PlotSurfaceListener
		, ImageSurfaceView.ToastListener
		, SurfaceFragment.CurrentLocationListener 
		, SurfaceFragment.DispInstallListener 
		, SurfaceFragment.LoadMapInfoListener
		, SurfaceFragment.SetToolBarTitleListener
		, SurfaceFragment.ToastListener
		, TwitterFragment.GetTwitterLoginListener
		, TwitterFragment.LoadStaionNameByStationLister
		, TwitterFragment.ToggleDisplayLoadingDialogLister 
		, WeatherFragment.LoadWeatherInfoByLocationListener {

	// 変数宣言
	ConnectivityManager connectivityManager;

	// Handlers created at field initialisation bind to the looper of the thread constructing the
	// activity, normally the main thread. This lets timer tasks post UI work through them.
	final Handler mainHandler = new Handler();
	ArrayAdapter<String> adapter = null;

	// タイマー
	public Timer timer = null;
	public Timer retryTimer = null;

	Handler installHandler = new Handler();
	Handler downloadHandler = new Handler();

	// ActionBar
	private ListView mDrawerList;
	private CommonListAdapter mDrawerAdapter;
	private ActionBarDrawerToggle mDrawerToggle;

	private boolean saveSurfaceFile(File file, String dataset) {

		String.format("saveSurfaceFile dataset=%s", dataset);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String datasStr = prefs.getString("FILES", "");
		String downloadStr = prefs.getString("DOWNLOADS", "");
		String.format("saveSurfaceFile load preferences FILES=%s DOWNLOADS=%s", datasStr, downloadStr);
		String.format("saveSurfaceFile outputfile name=%s", file != null ? file.getName() : null);

		if (file != null) {
			String[] files = fileList();
			String datas_str = "";
			for (int i = 0; i < files.length; i++) {
				datas_str = datas_str + files[i] + "#";
			}
			String.format("saveSurfaceFile data_files_str=%s", datas_str);

			String tmpName = file.getName();
			long fileSize = file.length();
			String path = file.getPath();
			String.format("saveSurfaceFile file_name_tmp=%s(%d bytes) path=%s", tmpName, fileSize, path);

			// 一時ファイル名 識別コード+言語コード_枝番.拡張子x
			String pt_str = "([0-9]+)([-A-Za-z]+)_([0-9]+)\\.("
					+ getResources().getString(R.string.surface_ext) + ")x";
			Pattern pattern = Pattern.compile(pt_str);

			String.format("saveSurfaceFile pt_str=%s", pt_str);

			Matcher matcher = pattern.matcher(tmpName);
			if (matcher.find()) {
				String uFc = matcher.group(1);
				String langCd = matcher.group(2);
				String baseName = uFc + langCd + "_" + matcher.group(3);
				String extension = matcher.group(4);

				// ダウンロード一覧から該当ファイルの情報を検索 (表示位置情報は任意)
				String ptStrDl = "(" + baseName + "\\." + extension
						+ "\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+))(\\|([0-9]+)\\|([0-9]+)\\|([.0-9]+))?#";
				Pattern patternDl = Pattern.compile(ptStrDl);

				String.format("saveSurfaceFile pt_str=%s", ptStrDl);

				Matcher matcherDl = patternDl.matcher(downloadStr);
				if (matcherDl.find()) {
					// The stored FILES entry is rebuilt from group 1 only, so any display position
					// never reaches FILES. It goes to the TMP_* keys below instead.
					String fileEntry = matcherDl.group(1) + "#";
					long expectedSize = Long.parseLong(matcherDl.group(6));

					// A temp file whose length differs from the recorded size is not copied, and
					// it is not deleted. The DOWNLOADS entry also stays, and false is returned.
					if (fileSize == expectedSize) {
						String.format("saveSurfaceFile file(%s; %d bytes) collect surface file", tmpName,
								expectedSize);

						// 一時ファイルを正式なファイル名へコピー
						try {
							copyToFile(openFileInput(tmpName), baseName + "." + extension);
							String.format("saveSurfaceFile copy from tmp file(%s) to file(%s)", tmpName,
									baseName + "." + extension);
						} catch (FileNotFoundException e) {
							String.format("saveSurfaceFile failed open tmp file(%s) from data area", tmpName);
							e.printStackTrace();
							return false;
						} catch (IOException e) {
							String.format("saveSurfaceFile failed copy from tmp file(%s) to file(%s)", tmpName,
									baseName + "." + extension);
							e.printStackTrace();
							return false;
						}

						if (deleteFile(tmpName)) {
							String.format("saveSurfaceFile delete tmp file(%s) from data area", tmpName);
						} else {
							String.format("saveSurfaceFile failed delete tmp file(%s) from data area", tmpName);
						}

						// 既存の同一千切図エントリを置換、なければ追加
						String ptStr2 = uFc + langCd + "_([0-9]+)(\\.("
								+ getResources().getString(R.string.surface_ext)
								+ "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)#";
						Pattern pattern2 = Pattern.compile(ptStr2);

						String.format("saveSurfaceFile pt2_str=%s", ptStr2);

						Matcher matcher2 = pattern2.matcher(datasStr);
						String newDatasStr;
						if (matcher2.find()) {
							newDatasStr = datasStr.replace(matcher2.group(), fileEntry);
							String.format("saveSurfaceFile files_str replaced");
						} else {
							newDatasStr = datasStr + fileEntry;
							String.format("saveSurfaceFile files_str added");
						}

						// The finished download's whole entry, including any position part, is
						// removed from DOWNLOADS. It goes in the same commit as the FILES change.
						String newDownloadStr = downloadStr.replace(matcherDl.group(), "");
						String.format("saveSurfaceFile downloads_str replaced");

						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("FILES", newDatasStr);
						editor.putString("DOWNLOADS", newDownloadStr);
						String.format("saveSurfaceFile save preferences FILES=%s DOWNLOADS=%s", newDatasStr,
								newDownloadStr);

						// 表示位置情報があれば一時保存
						if (matcherDl.group(7) != null) {
							int tmpFc = Integer.parseInt(uFc);
							int tmpX = Integer.parseInt(matcherDl.group(8));
							int tmpY = Integer.parseInt(matcherDl.group(9));
							float tmpZ = Float.parseFloat(matcherDl.group(10));
							editor.putInt("TMP_FC", tmpFc);
							editor.putInt("TMP_X", tmpX);
							editor.putInt("TMP_Y", tmpY);
							editor.putFloat("TMP_Z", tmpZ);
							String.format("saveSurfaceFile save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f",
									tmpFc, tmpX, tmpY, tmpZ);
						}
						// commit() writes synchronously, so refreshSurfaceList sees the new FILES
						// and DOWNLOADS values.
						editor.commit();

						refreshSurfaceList();
						return true;
					}

					String.format("saveSurfaceFile file(%s; %d bytes) should have size %d bytes", baseName,
							fileSize, expectedSize);
					return false;
				}
			}
		} else {
			String.format("saveSurfaceFile downloaded file is null");
		}
		return false;
	}

	private void destroyLoader(int loaderId) {
		// The progress dialog is dismissed together with the loader so it does not outlive the
		// loader it reports on.
		getSupportLoaderManager().a(loaderId);
		dismissProgressDialog();
	}

	final boolean isFuncEnabled(String funcCode) {

		String packageName = getPackageName();
		Resources resources = getResources();
		// getIdentifier returns 0 for a missing func_<code> bool. getBoolean then throws
		// Resources.NotFoundException, so every code passed here needs a matching bool resource.
		int funcResId = resources.getIdentifier("func_" + funcCode, "bool", packageName);
		boolean func_flg = resources.getBoolean(funcResId);

		String.format("getFunc code=%s func_flg=%s", funcCode, func_flg ? "Y" : "N");
		return func_flg;
	}

	private void loadAppVersionInfo(String dataset) {

		String.format("loadAppVersionInfo  dataset=%s", dataset);

		// SharedPreferences
		PreferenceManager.getDefaultSharedPreferences(this);
		String langCd2 = getResources().getString(R.string.def_lang_cd);
		String.format("loadAppVersionInfo  load preferences l2=%s", langCd2);

		String appCode = getResources().getString(R.string.app_cd);
		String applVersion = CommonSurface.getVersionName(this, true);
		String.format("loadAppVersionInfo  app_cd=%s version_name=%s", appCode, applVersion);

		Bundle bundle = new Bundle();
		bundle.putString("dataset", dataset);
		bundle.putString("script", "app_version.php");
		bundle.putString("ac", appCode);
		bundle.putString("av", applVersion);
		bundle.putString("cc", getResources().getString(R.string.country_cd));
		bundle.putString("ld", CommonSurface.getLanguageCodeFromLocale());
		bundle.putString("l2", langCd2);

		// 受信確認タイマー
		retryTimer = new Timer(true);
		TimerTask task = new TimerTask() {
			public void run() {
				downloadHandler.post(new Runnable() {
					public void run() {
						String inputError = getString(R.string.mes_load_detail_failure);
						showToast(inputError);
					}
				});
			}
		};
		retryTimer.schedule(task, 10000);		// 1/1000s
		loadHttpJson(bundle);
	}

	private void setDrawerList() {

		String.format("setDrawerList");

		getPackageName();
		Resources r = getResources();

		mDrawerAdapter =  new CommonListAdapter(this);
		mDrawerList.setAdapter(mDrawerAdapter);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String datas_key = "FILES";
		String datasStr = prefs.getString(datas_key, "");
		String download_key = "DOWNLOADS";
		String downloadStr = prefs.getString(download_key, "");
		// 言語コード別
		String lang_key = prefs.getString("lang", "en");
		int iFc = prefs.getInt("FC", 0);

		String.format("setDrawerSurfaceList load preference FILES=%s DOWNLOADS=%s LC=%s FC=%d", datasStr, downloadStr,lang_key, iFc);

		// Counts the '#' terminators, which is the number of FILES entries in every language.
		// Surface rows are shown only when there are at least two.
		int iFile = datasStr.length() - datasStr.replaceAll("#", "").length();

		String[] files = fileList();
		String datas_str = "";
		for(int i = 0; i < files.length; i++) {
			datas_str = datas_str + files[i] + "#";
		}

		String.format("setDrawerSurfaceList data_files_str=%s", datas_str);

		// Only FILES entries in the current language (default "en") match. The extension group is
		// optional because entries may be stored without it.
		String pt_str = "([0-9]+)" + lang_key + "_([0-9]+)(\\.(" + r.getString(R.string.surface_ext) + "))?"
				+ "\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)" + "#";
		Pattern pattern = Pattern.compile(pt_str);

		String.format("setSurfaceList pt_str=%s", pt_str);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "group");
		map.put("label", r.getString(R.string.disp_surface));
		map.put("class", "");
		mDrawerAdapter.addItem(map);

		//----------------------------------------------------------------------------------
		// 千切図一覧
		//----------------------------------------------------------------------------------
		Matcher matcher = pattern.matcher(datasStr);

		int iCnt = 0;
		int iUpdate = 0;
		while (matcher.find()) {

			map = new HashMap<String, String>();
			String uFc = matcher.group(1);
			String branch_no = matcher.group(2);
			String stations = matcher.group(5);
			String version = matcher.group(6);
			String extension = matcher.group(4);

			// surface_ext may hold several alternatives separated by '|'. Without an explicit
			// extension, the first alternative is used.
			if (extension == null) {
				int indexOfDot = r.getString(R.string.surface_ext).indexOf("|");
				if (indexOfDot >= 0) {
					extension = r.getString(R.string.surface_ext).substring(0, indexOfDot); // 拡張子
				} else {
					extension = r.getString(R.string.surface_ext);
				}
			}

			//----------------------------------------------------------------------------
			// ダウンロード中
			//----------------------------------------------------------------------------
			String ptStr2 = uFc + lang_key + "_([0-9]+)";
			Pattern pattern2 = Pattern.compile(ptStr2);

			String.format("setDrawerSurfaceList pt2_str=%s", ptStr2);

			Matcher matcher2 = pattern2.matcher(downloadStr);

			// A DOWNLOADS entry with this surface's code and language counts it as pending for the
			// bulk update item.
			if (matcher2.find()) {
				iUpdate = iUpdate + 1;
			}
			// The index counts every matched entry, including those not added to the drawer when
			// iFile is below 2.
			String code = "surface" + "_" + iCnt;

			map.put("type", "body");
			map.put("icon", "drawable/ic_surface_" + uFc);
			map.put("code", code);
			map.put("label", stations);
			map.put("summary", version);
			map.put("update", "0");
			// FC defaults to 0 when unset, so no surface shows as selected until one is chosen.
			if (uFc.equals(Integer.toString(iFc))) {
				map.put("class", "selected");
			} else {
				map.put("class", "unselected");
			}
			iCnt = iCnt + 1;

			String ptStr3 = uFc + lang_key + "_" + branch_no + "\\." + extension + "#";

			Pattern pattern3 = Pattern.compile(ptStr3);

			String.format("setDrawerSurfaceList pt2_str=%s", ptStr3);

			// The file is checked against the actual files in the app data area, not against
			// preferences. A missing file shows the download icon. A present file shows the
			// forward icon, except for the surface currently selected by FC.
			Matcher matcher3 = pattern3.matcher(datas_str);
			if (matcher3.find()) {
				if (uFc.equals(Integer.toString(iFc))) {
					map.put("accessory", "");
				} else {
					map.put("accessory", "drawable/ic_menu_forward");
				}
			} else {
				map.put("accessory", "drawable/ic_app_list_download");
			}

			if (iFile >= 2) {
				mDrawerAdapter.addItem(map);
			}
		}

		String.format("setDrawerSurfaceList iUpdate=%d", iUpdate);

		if (isFuncEnabled("update_file")) {
			//----------------------------------------------------------------------------------
			// 一括アップデート
			//----------------------------------------------------------------------------------

			String label = "";
			if (iFile >= 2) {
				label = r.getString(R.string.bt_update_surfaces);
			} else {
				label = r.getString(R.string.bt_update_surface);
			}

			map = new HashMap<String, String>();
			map.put("type", "body");
			map.put("icon", "drawable/ic_drawer_update_file");
			map.put("code", "update_file");
			map.put("label", label);
			map.put("update", Integer.toString(iUpdate));
			map.put("accessory", "");
			// 更新対象がなければ無効表示
			if (iUpdate > 0) {
				map.put("class", "");
			} else {
				map.put("class", "invalid");
			}
			mDrawerAdapter.addItem(map);
		}

		//----------------------------------------------------------------------------------
		// その他アプリケーション
		//----------------------------------------------------------------------------------
		map = new HashMap<String, String>();
		map.put("type", "group");
		map.put("label", r.getString(R.string.others));
		map.put("class", "");
		mDrawerAdapter.addItem(map);

		String[] drawItems = getResources().getStringArray(R.array.drawer_item);
		for (int i = 0; i < drawItems.length; i++) {
			String drawItem = drawItems[i];

			if (isFuncEnabled(drawItem)) {

				int resId = getResources().getIdentifier(drawItem, "string",
						getPackageName());
				String label = getResources().getString(resId);
				String icon = "drawable/ic_drawer_" + drawItem;
				// getIdentifier returns 0 when no drawable exists, and the item is then listed
				// without an icon.
				int iconResId = getResources().getIdentifier(icon, "drawable", getPackageName());
				if (iconResId == 0) {
					icon = "";
				}
				map = new HashMap<String, String>();
				map.put("type", "body");
				map.put("icon", icon);
				map.put("code", drawItem);
				map.put("label", label);
				map.put("update", "0");
				map.put("accessory", "");
				map.put("class", "");
				mDrawerAdapter.addItem(map);
			}
		}

		mDrawerAdapter.notifyDataSetChanged();
	}

	private void showInstallList(String message) {

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction ft = fragManager.a();
		// If an install fragment with this tag already exists, it is refreshed in list mode
		// instead of creating a second one under the same tag.
		InstallFragment frag = (InstallFragment) fragManager.a(getResources().getString(R.string.fr_install_tag));

		if (frag != null) {
			frag.refresh(message, "list");
		} else {
			Bundle args = new Bundle();
			args.putString("mes", message);
			args.putString("mode", "list");

			String tag = getResources().getString(R.string.fr_install_tag);
			InstallFragment installFrag = new InstallFragment();
			installFrag.setArguments(args);

			ft.a(tag);
			ft.b(R.id.layout_container, installFrag, tag);
			ft.b();
		}
	}

	private void updateDisplayHomeUp() {

		FragmentManager fm = getSupportFragmentManager();
		int iBackStack = fm.d();
		String.format("shouldDisplayHomeUp iBackStack=%d", iBackStack);
		// Up navigation applies when the count is above zero, and the drawer indicator when it is
		// zero.
		boolean bDisplay = (iBackStack > 0);

		updateMenuVisibility();

		toggleLayoutFloat();

		// バックスタックが空のときのみドロワーインジケーターを表示
		boolean bIndicator = !bDisplay;
		// The indicator is changed only when the requested state differs from the stored flag.
		// Repeated calls with the same count then leave the toggle untouched.
		if (bIndicator != mDrawerToggle.d) {

			if (bIndicator) {
				mDrawerToggle.a(mDrawerToggle.b, mDrawerToggle.a.c() ? mDrawerToggle.g : mDrawerToggle.f);
			} else {
				mDrawerToggle.a(mDrawerToggle.c, 0);
			}
			mDrawerToggle.d = bIndicator;
		}
	}

}
