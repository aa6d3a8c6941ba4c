/*
 * Settings screen: a PreferenceFragment loaded from setting_pref.xml, plus a button that clears
 * the downloaded data files. onCreate sets the result to RESULT_CANCELED. Two paths replace it
 * with RESULT_OK and finish: confirming a language change, or confirming the clear. PrefFragment
 * keeps each list preference's summary equal to its chosen entry through a change listener that
 * lives only between onResume and onPause. For "lang", a change must be confirmed in a dialog, and
 * onPause always writes originalLang back.
 */
package jp.jalvedor.android.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.regex.Matcher;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class SettingPrefActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
	private Button clearSurfaceButton;

	/*----------------------------------------------------
	 * 設定画面を表す Fragment です
	 =================================================== */
	public static class PrefFragment extends PreferenceFragment {
		/**
		 * The language code in force when the screen last resumed, or the one just confirmed in
		 * the dialog. onPause writes it back to "lang", so an unconfirmed choice never outlives
		 * the screen.
		 */
		private String originalLang;

		/**
		 * The five update methods work the same way: each sets its ListPreference's summary to the
		 * display entry for its current stored value.
		 */
		private void updateLangSummary() {
			ListPreference ltpref = (ListPreference) this.findPreference("lang");
			CharSequence v = ltpref.getEntry();
			ltpref.setSummary(v);
		}
		private void updateLangASummary() {
			ListPreference ltpref = (ListPreference)findPreference("lang_a");
			CharSequence v = ltpref.getEntry();
			ltpref.setSummary(v);
		}
		private void updateUnitTempSummary() {
			ListPreference ltpref = (ListPreference)findPreference("unit_temp");
			CharSequence v = ltpref.getEntry();
			ltpref.setSummary(v);
		}
		private void updateDownloadAutoSummary() {
			ListPreference ltpref = (ListPreference)findPreference("download_auto");
			CharSequence v = ltpref.getEntry();
			ltpref.setSummary(v);
		}
		private void updateExtAppTwitterSummary() {
			ListPreference ltpref = (ListPreference)findPreference("ext_app_twitter");
			CharSequence v = ltpref.getEntry();
			ltpref.setSummary(v);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The XML must be loaded before the summary updates, because each update looks up its
			// preference by key and casts it to ListPreference.
			this.addPreferencesFromResource(R.xml.setting_pref);
			this.updateLangSummary();
			this.updateLangASummary();
			this.updateUnitTempSummary();
			this.updateDownloadAutoSummary();
			this.updateExtAppTwitterSummary();
		}

		@Override
		public void onPause() {
			super.onPause();
			// The listener is unregistered first so that the commit below does not trigger
			// onSharedPreferenceChanged and open the language dialog again.
			this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
			// 言語設定のみ元に戻す
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
			SharedPreferences.Editor mEditor = pref.edit();
			mEditor.putString("lang", originalLang);
			// The write is synchronous with commit. After a confirmed change, originalLang already
			// holds the new code, so the new choice is the one kept.
			mEditor.commit();
			String.format("onPause save prerefences LC=%s", originalLang);
		}

		@Override
		public void onResume() {
			super.onResume();
			this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);
			((ListPreference)this.findPreference("lang")).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						return true;
					}
				}
			);
			// 言語コード取得
			SharedPreferences tPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
			// Read after the listener is registered, so this is the baseline for comparing a later
			// "lang" change. def_lang_cd is used when nothing is stored.
			originalLang = tPref.getString("lang", this.getActivity().getResources().getString(R.string.def_lang_cd));
			String.format("onResume load prerefences LC=%s", originalLang);
		}

		@Override
		public void onStart() {
			super.onStart();
			// The same Analytics screen-view hit as elsewhere, gated on func_ga, with the screen
			// name "PrefFragment".
			if (this.getResources().getBoolean(R.bool.func_ga)) {
				// Google Analytics
				Tracker t = ((App)this.getActivity().getApplication()).getTracker(
					App.TrackerName.APP_TRACKER,
					this.getResources().getString(R.string.ga_property_id)
				);
				t.enableAdvertisingIdCollection(true);
				// 画面ビュー計測
				t.set("&cd", this.getClass().getSimpleName());
				t.send(new HitBuilders.AppViewBuilder().build());
			}
		}

		private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
				if(key.equals("lang")) {
					SharedPreferences tPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
					final String lang = tPref.getString("lang", getActivity().getResources().getString(R.string.def_lang_cd));
					String.format("onSharedPreferenceChanged load prerefences LC=%s(lang_org=%s)", lang, originalLang);

					// Writing originalLang back after "No" fires this listener once more, but lang
					// then equals originalLang, so no second dialog appears. For example: "ja" is
					// picked from "en", No is tapped, "en" is written, and the listener sees "en"
					// equals "en".
					if (!lang.equals(originalLang)) {
						AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
						ad.setMessage(getResources().getString(R.string.mes_confirm_finish));
						ad.setCancelable(false);
						ad.setPositiveButton(getResources().getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// 言語 preference のサマリを更新
										updateLangSummary();
										// 言語コード更新
										originalLang = lang;
										SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
										SharedPreferences.Editor mEditor = pref.edit();
										// The secondary-language setting "lang_a" is removed
										// whenever the main language changes.
										mEditor.remove("lang_a");
										mEditor.commit();

										Intent i = new Intent();
										getActivity().setResult(Activity.RESULT_OK, i);
										// finish leads to onPause, which commits originalLang, by
										// now the new code, into "lang".
										getActivity().finish();
									}
								});
						ad.setNegativeButton(getResources().getString(R.string.bt_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// キャンセルの場合は元に戻す
								dialog.cancel();
								// 言語設定のみ元に戻す
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
								SharedPreferences.Editor mEditor = pref.edit();
								// Restores only the stored value, not the summary.
								// updateLangSummary is not called on this path.
								mEditor.putString("lang", originalLang);
								mEditor.commit();
								String.format("onSharedPreferenceChanged save prerefences LC=%s", originalLang);
							}
						});
						ad.show();
					}
				}
				else if(key.equals("lang_a")) {
					updateLangASummary();
				}
				else if(key.equals("unit_temp")) {
					updateUnitTempSummary();
				}
				else if(key.equals("download_auto")) {
					updateDownloadAutoSummary();
				}
				else if(key.equals("ext_app_twitter")) {
					updateExtAppTwitterSummary();
				}
			}
		};
	}

	/*----------------------------------------------------
	 * オーバーライド
	 =================================================== */
	@Override
	public void onClick(View v) {
		String.format("onClick");

		// The clear button is the only view that registers this activity as its click listener, so
		// other views never reach the dialog.
		if (v == clearSurfaceButton) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(getResources().getString(R.string.mes_confirm_finish));
			ad.setCancelable(false);
			ad.setPositiveButton(
				getResources().getString(R.string.bt_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Activity activity = SettingPrefActivity.this;
						String.format("clearSurfaceFilesFromSetting");

						String fileName[] = activity.fileList();
						for (int i = 0; i < fileName.length; i++) {
							// Each file in the app's private storage is tested with find against
							// MainActivity's pattern, and only matching files are deleted. A false
							// return only leads to the not-found path.
							Matcher matcher = MainActivity.stationCodePattern.matcher(fileName[i]);
							if(matcher.find()) {
								boolean ret = activity.deleteFile(fileName[i]);
								if (ret) {
									String.format("ClearSurfaceFiles delete file from data area(%s)", fileName[i]);
								} else {
									String.format("ClearSurfaceFiles not exists file in data area(%s)", fileName[i]);
								}
							}
						}

						// preference を削除
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor mEditor = pref.edit();
						// Along with the files, this removes the preferences FILES and DOWNLOADS
						// and resets lang_a and unit_temp. The stored "lang" and the other
						// settings stay.
						mEditor.remove("FILES");
						mEditor.remove("DOWNLOADS");
						mEditor.remove("lang_a");
						mEditor.remove("unit_temp");
						mEditor.commit();
						String.format("clearSurfaceFilesFromSetting clear preferences　FILES, DOWNLOADS");

						Intent i = new Intent();
						// RESULT_OK tells the calling activity that stored data changed,
						// overriding the RESULT_CANCELED set in onCreate.
						activity.setResult(Activity.RESULT_OK, i);
						activity.finish();

					}
				});
			ad.setNegativeButton(
				getResources().getString(R.string.bt_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			ad.show();


		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.setting_pref);
		Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
		if(toolbar!=null) {
			// The action bar comes from the layout's toolbar when there is one. The calls below
			// use whatever getSupportActionBar returns.
			this.setSupportActionBar(toolbar);
		}

		android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		android.app.FragmentManager fragmentManager = getFragmentManager();
		android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Uses the framework FragmentManager, not the support one, because PrefFragment extends
		// android.preference.PreferenceFragment.
		fragmentTransaction.replace(R.id.layout_container, new SettingPrefActivity.PrefFragment());
		fragmentTransaction.commit();

		this.clearSurfaceButton = (Button)this.findViewById(R.id.bt_clear_surface);
		this.clearSurfaceButton.setOnClickListener(this);

		Intent i = new Intent();
		// The default result, so leaving by Back or by the home button reports cancel unless a
		// confirmation dialog has set RESULT_OK.
		this.setResult(Activity.RESULT_CANCELED, i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// The home/up button closes this screen directly and returns true, leaving the result
			// as last set.
			this.finish();
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

}
