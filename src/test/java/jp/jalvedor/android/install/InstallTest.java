/*
 * Checks the install screen's catalog download and its retry, and a launch whose intent carries
 * language and coordinates. Results are read from the default SharedPreferences the app writes
 * (FILES, FC, lang) and from the screen texts.
 */
package jp.jalvedor.android.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import webapi.WebApiServer;

/** Install modes "retry" and "location"; launch from another app. */
public class InstallTest extends AppTest {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private String screen() {
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void failedCatalogLoadOffersRetryThenStart() {
        // With the server stopped before launch, the catalog request cannot succeed and the retry
        // button must appear.
        WebApiServer.stop();
        launch(null);
        for (int i = 0; i < 5; i++) settle(); // the catalog request's 10 s time-out
        waitFor(() -> activity.findViewById(R.id.bt_install_retry).isShown());
        assertTrue(screen().contains("Could not download the area map."));
        // FILES stays empty while no catalog has arrived.
        assertEquals("", prefs().getString("FILES", ""));

        // With the server started again, the retry leads to the Start button.
        WebApiServer.start(RuntimeEnvironment.getApplication());
        click(R.id.bt_install_retry);
        waitFor(() -> activity.findViewById(R.id.bt_install_start).isShown());
        assertTrue(screen().contains("Tap Start"));
        // After the retry FILES holds entries such as "2en_2.png|Higashinada", a file name and an
        // area name joined by |.
        assertTrue(prefs().getString("FILES", "").contains("2en_2.png|Higashinada"));
    }

    @Test
    public void launchWithLanguageAndCoordinatesOpensNearestAreaInThatLanguage() {
        // Sumiyoshi, in area 2 (Higashinada)
        launch(new Intent().putExtra("LANG", "ja").putExtra("LONGITUDE", "135.263").putExtra("LATITUDE", "34.72").putExtra("TM", "1"));
        // FC above 0 shows that an area was chosen. It must be 2, and the file and area names are
        // in Japanese because of LANG.
        waitFor(() -> prefs().getInt("FC", 0) > 0);
        assertEquals("ja", prefs().getString("lang", ""));
        assertEquals(2, prefs().getInt("FC", 0));
        assertTrue(prefs().getString("FILES", "").contains("2ja_2.png|東灘"));
        assertTrue(screen().contains("東灘"));
    }
}
