/*
 * Exercises the toolbar station search through the Searching helpers. A query is typed and the
 * result list awaited, then the matches are counted and a row is tapped. The station handle that
 * appears is then checked. Empty and unmatched queries are also covered, as is a jump to a station
 * of another area, which is checked through default preferences and the pin icon.
 */
package jp.jalvedor.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import jp.jalvedor.android.railwaymap.R;

import org.junit.Test;

public class SearchTest extends Searching {
    @Test
    public void typingListsMatchingStationsAndTapShowsItsHandle() {
        openArea();
        View decor = activity.getWindow().getDecorView();
        type(decor, "sannomiya");
        waitFor(() -> texts(decor).contains("Sannomiya Bus Terminal"));
        // "sannomiya" must match exactly four stations.
        assertEquals(4, results(decor).getAdapter().getCount());
        jump(decor, "sannomiya", 0, "Sannomiya");
        // After the tap the result list is hidden, so results returns null.
        assertNull(results(decor));
        String shown = texts(decor.findViewById(R.id.st_handle));
        assertTrue(shown, shown.contains("Hyogo") && shown.contains("A03"));
    }

    @Test
    public void emptyOrUnmatchedTextListsNone() {
        openArea();
        View decor = activity.getWindow().getDecorView();
        type(decor, "kobe");
        // The wait for the five "kobe" results makes the later null come from clearing the text,
        // not from a list that never appeared.
        waitFor(() -> results(decor) != null && results(decor).getAdapter().getCount() == 5);
        type(decor, "");
        // Nothing is awaited here, so settle just runs pending work before the check.
        settle();
        assertNull(results(decor));
        type(decor, "xyz");
        settle();
        // No match may either hide the list or show it empty; both are accepted.
        assertTrue(results(decor) == null || results(decor).getAdapter().getCount() == 0);
    }

    /** Jump to a station by code: a station of another area opens that area at the station, pin on. */
    @Test
    public void jumpToStationOfAnotherAreaMovesMapThere() {
        openArea();
        View decor = activity.getWindow().getDecorView();
        jump(decor, "rokko", 0, "Rokkomichi");
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
        // X and Y are read only after FC has become 2, so they are not read before the area change
        // is stored.
        waitFor(() -> p.getInt("FC", 0) == 2);
        assertEquals(160, p.getInt("X", 0));
        assertEquals(260, p.getInt("Y", 0));
        assertTrue(p.getBoolean("PLOT", false));
        waitFor(() -> decor.findViewById(R.id.ic_plot) != null && decor.findViewById(R.id.ic_plot).getVisibility() == View.VISIBLE);
        assertFalse(texts(decor.findViewById(R.id.st_handle)).isEmpty());
    }
}
