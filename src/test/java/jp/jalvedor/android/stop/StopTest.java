/*
 * Tests the stop list opened from a station's train line. Each test opens Sannomiya with the
 * inherited openStation, presses the stop button of the first train row and waits until the stop
 * list has an adapter. The first test checks the group count, that only one inner list is shown
 * and which texts are shown, then taps group 1 and expects a station handle naming Kobe. The
 * second expands group 0, taps its first child to load a connecting line's stops, then closes that
 * list with a rightward swipe.
 */
package jp.jalvedor.android.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.search.Searching;

import org.junit.Test;

public class StopTest extends Searching {
    /** Sannomiya's content, then the stop button of its first train line (JR Kobe Line for Ashiya). */
    private ExpandableListView openStops(View decor) {
        ListView train = (ListView) decor.findViewById(R.id.st_info_line_train_list);
        // The adapter builds row 0 with no view to reuse, so the click does not depend on the list
        // having laid out its children.
        View row = train.getAdapter().getView(0, null, train);
        row.findViewById(R.id.st_info_line_train_list_bt_stop).performClick();
        // Both checks are needed because the list can appear before its adapter is set, and
        // callers call getExpandableListAdapter on the result.
        waitFor(() -> decor.findViewById(R.id.stop_list) != null && ((ExpandableListView) decor.findViewById(R.id.stop_list)).getExpandableListAdapter() != null);
        return (ExpandableListView) decor.findViewById(R.id.stop_list);
    }

    @Test
    public void stopButtonListsStopsOfTheLineAndTapJumpsToStop() {
        View decor = openStation("sannomiya", 0, "Sannomiya");
        ExpandableListView stops = openStops(decor);
        assertEquals(6, stops.getExpandableListAdapter().getGroupCount());
        // Only direct children of the outer layout are counted, so a second inner list added
        // beside the first would fail here.
        assertEquals(1, count(decor.findViewById(R.id.stop_list_outer), R.id.stop_list_inner));
        settle();
        String shown = all(decor.findViewById(R.id.layout_container));
        assertTrue(shown, shown.contains("JR Kobe Line") && shown.contains("Shin-Nagata") && shown.contains("Ashiya"));
        // With no group expanded, flat position 1 is group 1.
        stops.performItemClick(stops.getExpandableListAdapter().getGroupView(1, false, null, stops), 1, 1);
        waitFor(() -> decor.findViewById(R.id.st_handle) != null && all(decor.findViewById(R.id.st_handle)).contains("Kobe"));
    }

    @Test
    public void connectingLineOpensItsStopsAndRightFlickGoesBack() {
        View decor = openStation("sannomiya", 0, "Sannomiya");
        ExpandableListView stops = openStops(decor);
        // Expanding group 0 gives its children flat positions in the list.
        stops.getExpandableListAdapter().getGroupView(0, false, null, stops).findViewById(R.id.stop_list_indicator).performClick();
        settle();
        // With group 0 at position 0 and expanded, its child 0 maps to flat position 1.
        int flat = stops.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        stops.performItemClick(stops.getExpandableListAdapter().getChildView(0, 0, false, null, stops), flat, flat);
        waitFor(() -> ((TextView) decor.findViewById(R.id.stop_line_name)).getText().toString().startsWith("Seishin-Yamate Line")
                && ((ExpandableListView) decor.findViewById(R.id.stop_list)).getExpandableListAdapter() != null);
        ExpandableListView line = (ExpandableListView) decor.findViewById(R.id.stop_list);
        assertEquals(3, line.getExpandableListAdapter().getGroupCount());
        // A 200-pixel rightward move at the same height within 100 ms, sent straight to the list.
        long t = SystemClock.uptimeMillis();
        line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 220, 40, 0));
        waitFor(() -> decor.findViewById(R.id.stop_list) == null);
    }
}
