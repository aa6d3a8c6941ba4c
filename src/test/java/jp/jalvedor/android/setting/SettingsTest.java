/*
 * Walks the settings screen under Robolectric. The drawer's setting entry is opened, and the
 * activity it starts for a result is built from the recorded intent. Values are picked in four
 * list preferences and the language dialog is confirmed. The result is then handed back to
 * MainActivity, which restarts itself. The test checks the stored values and that the reinstalled
 * area shows Japanese names. Then it clears the area files and checks that no file name with an
 * underscore remains and that the install button is back. returnToMain must follow each
 * openSettings, because it consumes the intent that openSettings only peeked at.
 */
package jp.jalvedor.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;


import java.util.Arrays;
import java.util.Map;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.AppTest;
import jp.jalvedor.android.surface.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings: the five preferences, a changed language applied on return, clearing the area files. */
public class SettingsTest extends AppTest {
    /**
     * The application's default preferences stay readable after the activities are replaced.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Drawer "setting", then the settings screen that MainActivity starts for its result. */
    private SettingPrefActivity openSettings() {
        ListView list = activity.findViewById(R.id.left_drawer);
        // The drawer rows are maps; any row whose "code" is "setting" is clicked, with a null
        // view.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("setting".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("code"))) list.performItemClick(null, i, i);
        settle();
        // Robolectric records the started intent rather than launching anything. Peeking leaves it
        // queued for returnToMain's getNextStartedActivityForResult.
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // setup drives the activity through its create, start and resume callbacks before it is
        // used.
        SettingPrefActivity settings = Robolectric.buildActivity(SettingPrefActivity.class, started).setup().get();
        settle();
        return settings;
    }

    /** A tap on the preference and on the entry with this value in its list dialog. */
    private void choose(SettingPrefActivity settings, String key, String value) {
        ListPreference pref = (ListPreference) ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.layout_container)).findPreference(key);
        // The preference's onClick is called by reflection, which opens its list dialog.
        ReflectionHelpers.callInstanceMethod(pref, "onClick");
        // Clicks the dialog row whose index findIndexOfValue gives for the wanted value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pref.findIndexOfValue(value));
        pref.getDialog().dismiss(); // the list dialog closes on the chosen item (not under Robolectric's window manager)
        settle();
    }

    /** MainActivity gets the settings result and starts itself again, as Android delivers it. */
    private void returnToMain(SettingPrefActivity settings) {
        settle();
        // The settings activity must already be finishing with RESULT_OK before its result is
        // handed on.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Takes the start-for-result intent off the queue and delivers RESULT_OK to MainActivity,
        // as the system would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // MainActivity reacts by starting a fresh copy of itself and finishing. The test builds
        // that copy and stores it in activity, so later helpers act on it.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        settle();
    }

    @Test
    public void changedSettingsAreStoredAndLanguageAppliedOnReturnThenClearDeletesAreaFiles() {
        openArea();
        SettingPrefActivity settings = openSettings();
        String screen = texts(settings.getWindow().getDecorView());
        for (int id : new int[] {R.string.pref_lang, R.string.pref_lang_a, R.string.pref_unit_temp, R.string.pref_download_auto, R.string.pref_ext_app_twitter})
            assertTrue(screen, screen.contains(settings.getString(id)));

        choose(settings, "unit_temp", "F");
        choose(settings, "download_auto", "N");
        choose(settings, "ext_app_twitter", "N");
        choose(settings, "lang", "ja");
        // Choosing a language brings up a confirmation dialog; its positive button must be clicked
        // before the return.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnToMain(settings);
        assertEquals("F", prefs().getString("unit_temp", ""));
        assertEquals("N", prefs().getString("download_auto", ""));
        assertEquals("N", prefs().getString("ext_app_twitter", ""));
        assertEquals("ja", prefs().getString("lang", ""));
        // the area opens again in the new language
        click(R.id.bt_install_start);
        // FC becoming 1 marks the reinstall as done, so the Japanese text check follows it.
        waitFor(() -> prefs().getInt("FC", 0) == 1);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("神戸中央"));

        settings = openSettings();
        settings.findViewById(R.id.bt_clear_surface).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The file list is also the failure message; after clearing, no file name may contain an
        // underscore.
        assertFalse(Arrays.toString(RuntimeEnvironment.getApplication().fileList()), Arrays.toString(RuntimeEnvironment.getApplication().fileList()).contains("_"));
        returnToMain(settings);
        // With the area files gone, MainActivity shows the install button again.
        assertTrue(activity.findViewById(R.id.bt_install_start).isShown());
    }
}
