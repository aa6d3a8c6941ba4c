/*
 * Checks a new install: the first launch shows the install prompt with the catalog already saved
 * in FILES, and after openArea taps Start, area 1, Kobe Central, is open and recorded in FC.
 */
package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void newInstallShowsInstallScreenThenDownloadsAndOpensDefaultArea() {
        launch(null);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Tap Start"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("FILES", "").contains("1en_3.png|Kobe Central"));

        openArea();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("FC", 0));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Kobe Central"));
    }
}
