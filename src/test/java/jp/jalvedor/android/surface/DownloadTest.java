/*
 * Tests downloading and updating area files and changing area, driven through the drawer, dialogs
 * and toasts. olderInstall leaves placeholder files for areas 2 and 3 plus a FILES list that names
 * them, so a launch finds them out of date and records them in DOWNLOADS. The assertions read the
 * app's file list, the FILES, DOWNLOADS and FC preferences, and the latest dialog, toast or screen
 * text. The download_auto value and the reported network decide whether a download starts at
 * launch or waits for the user.
 */
package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.jalvedor.android.railwaymap.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Download / update of area files; change area. */
public class DownloadTest extends AppTest {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Names of the files in the application's private files directory.
     */
    private static List<String> files() {
        return Arrays.asList(RuntimeEnvironment.getApplication().fileList());
    }

    /** What an earlier install leaves: areas 2 and 3 stored at versions older than the catalog's. */
    private static void olderInstall(String downloadAuto) throws IOException {
        // Each file gets three bytes, which matches the final size field of 3 in the FILES entries
        // below.
        for (String name : new String[] {"2en_1.png", "3en_0.png"})
            try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
                out.write(new byte[] {1, 2, 3});
            }
        // Entries end with '#' and their fields are separated by '|'. download_auto is the
        // download rule tested below, for example "N", "W" or "Y".
        prefs().edit().putString("FILES", "2en_1.png|Higashinada|-|480|320|3#3en_0.png|Bay Area|-|480|320|3#")
                .putString("download_auto", downloadAuto).putString("DISP_VER", "1.0").commit();
    }

    /** A tap on the drawer row with this code or label. */
    private void drawer(String row) {
        ListView list = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Drawer rows are maps, matched on either their "code" or their "label" value; the
            // first match is clicked.
            Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(i);
            if (row.equals(item.get("code")) || row.equals(item.get("label"))) {
                // The view passed is null; only the position and id reach the list's item click
                // handling.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + row);
    }

    private String screen() {
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void bulkUpdateAsksFirstThenDownloadsEveryPendingArea() throws IOException {
        olderInstall("N");
        launch(null);
        // Two pending entries give "a#b#", and split drops the trailing empty string, leaving
        // length 2.
        assertEquals(2, prefs().getString("DOWNLOADS", "").split("#").length);

        drawer("update_file"); settle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download the area map now?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // DOWNLOADS empties once every pending area has been fetched.
        waitFor(() -> prefs().getString("DOWNLOADS", "").isEmpty());
        settle();

        assertEquals("The area map has been downloaded.", ShadowToast.getTextOfLatestToast());
        // The newer names 2en_2 and 3en_1 have taken the places of 2en_1 and 3en_0 in the list.
        assertTrue(files().containsAll(Arrays.asList("2en_2.png", "3en_1.png")));
        assertTrue(prefs().getString("FILES", "").contains("2en_2.png|Higashinada"));
        // Partial downloads carry a trailing x (see 3en_1.pngx below), so a file still ending in x
        // would be a leftover.
        for (String f : files()) assertFalse(f, f.endsWith("x"));
    }

    @Test
    public void downloadRuleWifiOrAskAndSizeCheck() throws IOException {
        // "W" on Wi-Fi: the pending areas are fetched at start without asking
        olderInstall("W");
        launch(null);
        waitFor(() -> files().contains("3en_1.png"));
        // Under "W" on Wi-Fi, no question was asked.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        drawer("update_file"); settle();
        assertEquals("All area maps are up to date.", ShadowToast.getTextOfLatestToast());

        // "W" off Wi-Fi asks; No leaves the area pending
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // Removing the new files and rewriting the older install makes both areas pending again
        // for the relaunch.
        RuntimeEnvironment.getApplication().deleteFile("2en_2.png");
        RuntimeEnvironment.getApplication().deleteFile("3en_1.png");
        olderInstall("W");
        launch(null);
        assertFalse(files().contains("3en_1.png"));
        drawer("update_file"); settle();
        // Pressing No should leave area 3 listed in DOWNLOADS.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("Could not download the area map.", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getString("DOWNLOADS", "").contains("3en_1.png"));

        // a file whose size is not the catalog's is refused with the retry message
        prefs().edit().putString("download_auto", "Y").putString("FILES",
                prefs().getString("FILES", "").replaceFirst("(1en_3\\.png\\|[^#]*\\|)([0-9]+)#", "$17#")).commit();
        click(R.id.bt_install_start);
        waitFor(() -> screen().contains("Could not download the area map."));
        // The install screen stays up, showing its retry button.
        assertTrue(activity.findViewById(R.id.bt_install_retry).isShown());
        assertFalse(files().contains("1en_3.png"));
    }

    @Test
    public void changeAreaOpensChosenAreaAfterDownloadWithProgress() {
        openArea();
        drawer("change_area"); settle();
        assertTrue(screen().contains("Select an area map."));
        // Kept so the wait below needs a newly shown dialog, not one left over from earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        drawer("Higashinada");
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // FC holds the open area's number; Higashinada's files start with 2.
        waitFor(() -> prefs().getInt("FC", 0) == 2);
        assertTrue(screen().contains("Higashinada"));
        assertTrue(files().contains("2en_2.png"));
    }

    @Test
    public void leavingDuringADownloadCancelsItAndLeavesNoTemporaryFile() {
        openArea();
        Dialog before = ShadowDialog.getLatestDialog();
        drawer("Bay Area");
        // run the main looper one message at a time until the download shows its progress dialog
        for (int i = 0; i < 400 && (ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The partial file proves the download is still in progress at the moment of the pause.
        assertTrue(files().contains("3en_1.pngx"));
        // the user leaves the app while the area downloads (the dialog's own cancel may come after the last byte)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        settle();
        assertFalse(files().contains("3en_1.pngx"));
        assertFalse(files().contains("3en_1.png"));
        // The area that was open before, 1, is still recorded.
        assertEquals(1, prefs().getInt("FC", 0));
    }
}
