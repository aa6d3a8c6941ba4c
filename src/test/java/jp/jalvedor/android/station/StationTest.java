/*
 * Uses Searching.openStation to reach a station's content through search and its handle. The tests
 * check the handle text and the four tabs. They also check the train and bus line sections, and
 * that rows in those lists jump the handle to another station. Nearby spots must be listed by type
 * within the distance limit, and a spot opens its own untabbed info. Each check waits on the view
 * text, since the sections fill in after the content opens.
 */
package jp.jalvedor.android.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.search.Searching;

import org.junit.Test;

public class StationTest extends Searching {
    @Test
    public void handleShowsStationAndOpensContentWithFourTabs() {
        // Result 0 of "sannomiya" is Sannomiya station itself.
        View decor = openStation("sannomiya", 0, "Sannomiya");
        String handle = texts(decor.findViewById(R.id.st_handle));
        assertTrue(handle, handle.contains("Sannomiya") && handle.contains("Hyogo") && handle.contains("A03"));
        assertEquals(4, ((TabLayout) decor.findViewById(R.id.tab_layout)).getTabCount());
    }

    @Test
    public void linesAtStationFillTrainAndBusSectionsAndOtherStationJumps() {
        View decor = openStation("sannomiya", 0, "Sannomiya");
        // Waits on the whole window for the bus route, one of the last texts to fill in, before
        // reading the sections.
        waitFor(() -> all(decor).contains("City Bus Route 2"));
        // all() also collects text from rows not scrolled into view, so the whole body can be
        // checked at once.
        String shown = all(decor.findViewById(R.id.st_info_body_outer));
        assertTrue(shown, shown.contains("JR Kobe Line") && shown.contains("Port Liner") && shown.contains("Airport Bus"));
        ListView train = (ListView) decor.findViewById(R.id.st_info_line_train_list);
        // Five train lines with the load-more row gone means that no further page remains.
        assertEquals(5, train.getAdapter().getCount());
        assertEquals(View.GONE, decor.findViewById(R.id.st_info_line_train_load_more).getVisibility());
        // Tapping the first row of other stations moves the handle to a station whose handle text
        // contains "Subway".
        tapRow(decor.findViewById(R.id.st_info_line_train_other_list), 0);
        waitFor(() -> decor.findViewById(R.id.st_handle) != null && texts(decor.findViewById(R.id.st_handle)).contains("Subway"));
    }

    @Test
    public void sectionWithoutLinesShowsNotFoundAndNextStationJumps() {
        // For "kobe airport", result 1 is the terminal entry.
        View decor = openStation("kobe airport", 1, "Terminal");
        waitFor(() -> decor.findViewById(R.id.st_info_line_air_dom_mes_not_found) != null
                && decor.findViewById(R.id.st_info_line_air_dom_mes_not_found).isShown());
        // the train kind is paged by the page size, so its other row comes in with its line row
        waitFor(() -> decor.findViewById(R.id.st_info_line_train_other_list) != null
                && ((ListView) decor.findViewById(R.id.st_info_line_train_other_list)).getAdapter() != null);
        // Here too the load-more row is hidden, so the tap below hits a loaded line row.
        assertEquals(View.GONE, decor.findViewById(R.id.st_info_line_train_load_more).getVisibility());
        // Tapping the first train line row jumps the handle to the next station, Shimin-Hiroba.
        tapRow(decor.findViewById(R.id.st_info_line_train_list), 0);
        waitFor(() -> decor.findViewById(R.id.st_handle) != null && texts(decor.findViewById(R.id.st_handle)).contains("Shimin-Hiroba"));
    }

    @Test
    public void nearbySpotsAreListedByTypeWithinDistanceAndTapShowsSpotInfo() {
        View decor = openStation("sannomiya", 0, "Sannomiya");
        waitFor(() -> decor.findViewById(R.id.st_info_spot_list) != null);
        String shown = all(decor.findViewById(R.id.st_info_body_outer));
        assertTrue(shown, shown.contains("Wi-Fi spots\nSannomiya Center Street Wi-Fi\nFree Wi-Fi"));
        // Harborland lies outside the distance limit from Sannomiya, so it must not be listed.
        assertFalse(shown, shown.contains("Harborland"));
        tapRow(decor.findViewById(R.id.st_info_spot_list), 0);
        waitFor(() -> decor.findViewById(R.id.st_handle) != null && texts(decor.findViewById(R.id.st_handle)).contains("Sannomiya Center Street Wi-Fi"));
        // Tapping the spot's handle opens the spot's info, not a station's content.
        decor.findViewById(R.id.st_handle).performClick();
        waitFor(() -> all(decor).contains("KOBE_FREE_WIFI"));
        // Spot info has no tab layout, unlike a station's content.
        assertNull(decor.findViewById(R.id.tab_layout));
    }
}
