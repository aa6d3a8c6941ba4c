package jp.jalvedor.android.station;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.AppTest;

/** Reaches a station's content screen as a person does: search, tap the result, tap the handle. */
public abstract class ContentTabTest extends AppTest {
    protected StationContentFragment content;

    protected void openStation(String name) {
        openArea();
        click(R.id.search_view);
        activity.searchView.setQuery(name, true);
        settle();
        ListView list = (ListView) shown(R.id.station_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> shown(R.id.st_handle) != null);
        shown(R.id.st_handle).performClick();
        settle();
        content = (StationContentFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fr_station_content_tag));
    }

    /** Taps the tab; the pager scrolls as frames are drawn. */
    protected void tab(int index) {
        ((ViewGroup) content.tabLayout.getChildAt(0)).getChildAt(index).performClick();
        frames();
        settle();
    }

    /** The host's part: one second of frames, drawn as a device draws them (the pager's scroll). */
    protected void frames() {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(canvas);
        }
    }

    protected String screen() {
        return texts(activity.getWindow().getDecorView());
    }

    /** The shown view with this id (several fragments may hold one); within v in the static form. */
    protected View shown(int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    protected static View shown(View v, int id) {
        if (v == null) return null;
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /** As waitFor, up to 30 s: for the app's 10 s load timeouts. */
    protected void waitLong(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
