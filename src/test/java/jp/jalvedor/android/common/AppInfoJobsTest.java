/*
 * Drives the about, app-list, version-notes, rate and ad flows through the real activity under
 * Robolectric, and checks both what the screen shows and which analytics hits the tracker holds.
 * Each test starts from openArea() or launch() from AppTest, acts through the drawer or views, and
 * reads results back through small helpers: screen() gives the window's texts, hit() searches the
 * tracker's hits, startedUri() takes the next started activity, and versionDialog() finds the
 * version fragment's dialog. The rate test clears AppRate's static singleton before and after it
 * runs, so the library rebuilds its state from the preferences the test seeds.
 */
package jp.jalvedor.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import hotchemi.android.rate.AppRate;

import java.util.Map;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.AppTest;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import webapi.WebApiServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class AppInfoJobsTest extends AppTest {

    private Tracker tracker() {
        // The tracker is looked up by the APP_TRACKER name and the ga_property_id string; hit()
        // reads its hits list.
        return ((App) activity.getApplication()).getTracker(App.TrackerName.APP_TRACKER, activity.getString(R.string.ga_property_id));
    }

    /** Taps the drawer row with this code, as a person does. */
    private void drawer(String code) {
        // Rows are found by the "code" value of their adapter item, which is read as a Map, rather
        // than by position. getView builds a row only to pass to performItemClick.
        ListView lv = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (code.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("code"))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                // The click is settled here, so callers can check the screen right after drawer()
                // returns.
                settle();
                return;
            }
        }
        // Reached only when no row matched, so a wrong or renamed code fails the test instead of
        // clicking nothing.
        fail("no drawer item " + code);
    }

    private String screen() {
        // Tests match substrings of this text, including a title and its subtitle separated by a
        // line break, e.g. "Station Clock\nA station-style clock".
        return texts(activity.getWindow().getDecorView());
    }

    private Dialog versionDialog() {
        // The fragment is looked up by the version_dialog_tag string; null means no version dialog
        // fragment is present, which versionNotes relies on after the second launch.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.version_dialog_tag));
        return f == null ? null : f.getDialog();
    }

    /** Whether the tracker holds a hit with all these field/value pairs. */
    private boolean hit(String... kv) {
        // kv is read in pairs of field and expected value, and one hit must match every pair. For
        // example hit("&ec", "about_app", "&ea", "about_from_menu") needs the category and the
        // action on the same hit, not on two different hits. kv must have an even length.
        for (Map<String, String> h : tracker().hits) {
            boolean all = true;
            // The expected value is on the left of equals, so a hit without the field compares
            // against null and simply does not match.
            for (int i = 0; i < kv.length; i += 2) all &= kv[i + 1].equals(h.get(kv[i]));
            if (all) return true;
        }
        return false;
    }

    private static String startedUri() {
        // getNextStartedActivity removes the intent it returns, so two calls in a row see two
        // different starts. The result is null when nothing was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getAction() + " " + next.getDataString() + " " + next.getPackage();
    }

    /** A package the host has installed, with a launcher activity. */
    private static void install(String pkg) {
        // Registers the package and also a pkg + ".Main" activity with an
        // ACTION_MAIN/CATEGORY_LAUNCHER filter, so a launch lookup for the package resolves to
        // that activity.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void aboutShowsAppInfoFromServer() {
        // The about texts come from the server, hence waitFor on the first line; the hit shows the
        // opening was recorded as about_from_menu.
        openArea();
        drawer("about_this_app");
        waitFor(() -> screen().contains("Area maps of stations and lines"));
        assertTrue(screen().contains("Version 1.0"));
        assertTrue(screen().contains("Scroll the area map, tap a station"));
        assertTrue(screen().contains("Map data: sample data set."));
        assertTrue(hit("&ec", "about_app", "&ea", "about_from_menu"));
    }

    @Test
    public void appListShowsIconsAndOpensInstalledAppElseMarket() {
        // busmap is installed before the area opens, while stationclock is left uninstalled, so
        // the two rows take different paths when tapped.
        install("jp.jalvedor.android.busmap");
        openArea();
        drawer("app_list");
        AppListFragment f = (AppListFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fr_app_list_tag));
        waitFor(() -> screen().contains("Bus Map"));
        assertTrue(screen().contains("Station Clock\nA station-style clock"));
        ListView lv = f.listView;
        // Waits until exactly three rows exist and every visible row's icon has a drawable, so the
        // clicks below land on loaded rows.
        waitFor(() -> {
            for (int i = 0; i < lv.getChildCount(); i++)
                if (((ImageView) lv.getChildAt(i).findViewById(R.id.app_list_icon)).getDrawable() == null) return false;
            return lv.getChildCount() == 3;
        });
        // busmap is installed: it is launched; stationclock is not: its market page opens
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Either a component or a package naming busmap is accepted, since a launch intent may
        // carry either one.
        assertEquals("jp.jalvedor.android.busmap", launched.getComponent() != null ? launched.getComponent().getPackageName() : launched.getPackage());
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        // stationclock is not installed, so its row opens the market details URI with this app's
        // id as referrer and no package.
        assertEquals("android.intent.action.VIEW market://details?id=jp.jalvedor.android.stationclock&referrer=jp.jalvedor.android.railwaymap null", startedUri());
        // Open and download taps are told apart by their action, and the app is named in the
        // label.
        assertTrue(hit("&ec", "app_list", "&ea", "app_list_open", "&el", "busmap"));
        assertTrue(hit("&ec", "app_list", "&ea", "app_list_download", "&el", "stationclock"));
        // back from another app: the list loads again in place of the old one
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // The new listView must be a different object from lv, and it must hold the three rows
        // again.
        waitFor(() -> f.listView != lv && f.listView.getChildCount() == 3);
        // count of 1 shows the reload replaced the inner layout instead of stacking a second one
        // under outerLayout.
        assertEquals(1, count(f.outerLayout, R.id.app_list_inner));
        // this app's own row goes back
        f.listView.performItemClick(f.listView.getChildAt(0), 0, 0);
        settle();
        // After tapping row 0 and settling, the app-list fragment is gone.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fr_app_list_tag)));
    }

    /** No answer within 10 s: the retry view; retry with the server back: the list. */
    @Test
    public void appListRetriesAfterTimeout() {
        openArea();
        // With the server stopped the request gets no answer, so the loop settles up to 30 times
        // until the retry button exists.
        WebApiServer.stop();
        drawer("app_list");
        for (int i = 0; i < 30 && activity.findViewById(R.id.bt_not_found_retry) == null; i++) settle();
        assertFalse(screen().contains("Bus Map"));
        // a retry that times out again shows one retry view, not two
        View first = activity.findViewById(R.id.bt_not_found_retry);
        first.performClick();
        for (int i = 0; i < 30 && activity.findViewById(R.id.bt_not_found_retry) == first; i++) settle();
        AppListFragment f = (AppListFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fr_app_list_tag));
        // A retry that fails again must leave one not_found_retry view in outerLayout, not the old
        // one and a new one.
        assertEquals(1, count(f.outerLayout, R.id.not_found_retry));
        // With the server back, the retry loads the list and removes the retry button.
        WebApiServer.start(RuntimeEnvironment.getApplication());
        click(R.id.bt_not_found_retry);
        waitFor(() -> screen().contains("Bus Map"));
        assertNull(activity.findViewById(R.id.bt_not_found_retry));
    }

    @Test
    public void versionNotesShowOncePerVersionAndFromDrawer() {
        openArea();
        // The first openArea shows the version notes and stores "1.0" under DISP_VER. A later
        // launch with that value stored shows no dialog.
        Dialog d = versionDialog();
        assertNotNull(d);
        assertEquals("Version 1.0\n\nFirst release.\nThree areas around Kobe.\nStation search.",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(activity).getString("DISP_VER", ""));
        d.dismiss();
        // This launch checks that the notes are shown only once for the version.
        launch(null);
        assertNull(versionDialog());
        // version_info in the drawer shows the same notes on request, whatever DISP_VER holds.
        drawer("version_info");
        waitFor(() -> versionDialog() != null);
        assertTrue(((TextView) versionDialog().findViewById(android.R.id.message)).getText().toString().contains("Station search."));
    }

    @Test
    public void rateThisAppOpensMarketElseWebPage() {
        openArea();
        drawer("rate_this_app");
        // Without activity checks the market URI is started directly, with no package.
        assertEquals("android.intent.action.VIEW market://details?id=jp.jalvedor.android.railwaymap null", startedUri());
        assertTrue(hit("&ec", "rate_app", "&ea", "rate_from_menu"));
        // no market app: the web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=jp.jalvedor.android.railwaymap")), new android.content.pm.ResolveInfo());
        drawer("rate_this_app");
        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/details?id=jp.jalvedor.android.railwaymap null", startedUri());
    }

    /** Android-Rate's prompt: after 10 launches over 10 days, and only when the version notes are not shown. */
    @Test
    public void ratePromptAfterTenLaunchesAndTenDaysUnlessVersionNotesShow() {
        // Seeds Android-Rate's own preferences: install date 11 days ago (11 × 24 × 3600 × 1000
        // ms) and 9 launches, so the next launch makes 10 and both thresholds are met.
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0);
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 11L * 24 * 3600 * 1000).putInt("android_rate_launch_times", 9).commit();
        // Clearing the static singleton makes AppRate read the seeded preferences again instead of
        // keeping state from an earlier test.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        launch(null);
        // The first launch shows the version notes, and the rate prompt stays hidden although its
        // thresholds are met.
        assertNotNull(versionDialog());
        assertFalse(rateShown());
        // The second launch has no version notes to show, so the prompt appears.
        launch(null);
        assertTrue(rateShown());
        ShadowDialog.getLatestDialog().dismiss();
        // Cleared again after the dialog is dismissed, so later launches build a fresh AppRate.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
    }

    private static boolean rateShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The rate prompt is recognised by the opening words of its message, so a showing version
        // dialog does not count as the prompt.
        return d != null && d.isShowing() && ((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("If you enjoy");
    }

    @Test
    public void adSlotsNeverFillAndScreensReachTracker() {
        openArea();
        // The banner slot holds exactly one AdView, and that view has no children because no ad
        // ever fills.
        ViewGroup slot = activity.findViewById(R.id.layout_ad_banner_main);
        assertEquals(1, slot.getChildCount());
        assertTrue(slot.getChildAt(0) instanceof AdView);
        assertEquals(0, ((ViewGroup) slot.getChildAt(0)).getChildCount());
        // Screen views carry the fragment name in &cd. Ad no-fill errors for the banner and the
        // interstitial are reported as load_ad_failure.
        assertTrue(hit("&t", "screenview", "&cd", "InstallFragment"));
        assertTrue(hit("&t", "screenview", "&cd", "SurfaceFragment"));
        assertTrue(hit("&ec", "load_ad_failure", "&ea", "banner ERROR_CODE_NO_FILL"));
        assertTrue(hit("&ec", "load_ad_failure", "&ea", "interstitial ERROR_CODE_NO_FILL"));
        assertTrue(hit("&ec", "download_file_success", "&ea", "dispSurfaceListResult"));
        // back from the app list draws for the interstitial, which never loads: back just goes on
        drawer("app_list");
        activity.onBackPressed();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fr_app_list_tag)));
        // No activity was started on the way back.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
