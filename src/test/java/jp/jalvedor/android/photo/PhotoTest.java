/*
 * Drives a station's photo tab through the UI against the local web API server: the station is
 * opened by search, and then the grid's thumbnails are awaited. The wait ends only once each
 * visible grid cell holds a bitmap of the expected size. A tap then opens the pager at that photo,
 * with its caption and owner link. The second test stops the server before each load so that the
 * grid, and later the pager, shows the retry button. It restarts the server before tapping retry,
 * then waits for the content and checks that the button is gone.
 */
package jp.jalvedor.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.ContentTabTest;
import jp.jalvedor.android.station.StationContentFragment;

import org.junit.Test;

import webapi.WebApiServer;

public class PhotoTest extends ContentTabTest {
    /** True once the image view shows a bitmap of the web API's size (not the 48 px stub). */
    private static boolean loaded(ImageView v, int w, int h) {
        // Anything that is not a BitmapDrawable, including no drawable at all, counts as not
        // loaded, so the caller keeps polling.
        Drawable d = v.getDrawable();
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getWidth() == w && b.getHeight() == h;
    }

    private boolean thumbnailsShown(GridView grid) {
        // An absent or still empty grid must return false, or the loop below would pass with
        // nothing checked.
        if (grid == null || grid.getChildCount() == 0) return false;
        // Only laid-out children are checked, not every adapter item; each must hold a 160x120
        // bitmap.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (!loaded((ImageView) grid.getChildAt(i).findViewById(R.id.image), 160, 120)) return false;
        return true;
    }

    @Test
    public void gridShowsThumbnailsAndTapOpensPagerAtThatPhoto() {
        openStation("Kobe");
        tab(StationContentFragment.photoTabIndex);
        waitFor(() -> thumbnailsShown((GridView) shown(R.id.grid)));
        // The view is looked up again after the wait because shown returns whatever matching view
        // is visible at the time of the call.
        GridView grid = (GridView) shown(R.id.grid);
        assertEquals(2, grid.getCount());

        // Position 1 is the second photo; the pager should open on the same index, as checked
        // below.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The pager must hold both pages as children, and both pages must have their full 320x240
        // bitmaps before the assertions read the screen.
        waitFor(() -> shown(R.id.pager) != null && ((ViewPager) shown(R.id.pager)).getChildCount() == 2
                && loaded((ImageView) ((ViewPager) shown(R.id.pager)).getChildAt(0).findViewById(R.id.image), 320, 240)
                && loaded((ImageView) ((ViewPager) shown(R.id.pager)).getChildAt(1).findViewById(R.id.image), 320, 240));
        assertEquals(1, ((ViewPager) shown(R.id.pager)).getCurrentItem());
        assertTrue(screen(), screen().contains("Old station roof\nby taro\n"));
        // Takes the URL spans that overlap the first 8 characters of the owner text; the first
        // span must link to the owner's page.
        URLSpan[] owner = ((Spanned) ((TextView) shown(R.id.photo_owner)).getText()).getSpans(0, 8, URLSpan.class);
        assertEquals("https://www.flickr.com/photos/u02", owner[0].getURL());
    }

    @Test
    public void failedLoadsOfGridAndPagerShowRetryWhoseButtonLoadsAgain() throws InterruptedException {
        openStation("Kobe");
        // The server is stopped only after the station is open, so only the photo tab's own load
        // fails.
        WebApiServer.stop();
        tab(StationContentFragment.photoTabIndex);
        // waitLong is used because the retry button appears only after the app's load timeout.
        waitLong(() -> shown(R.id.bt_not_found_retry) != null);
        assertTrue(screen().contains(activity.getString(R.string.mes_not_found)));
        WebApiServer.start(activity);
        // The server must be running again before the tap, or the retry would fail the same way.
        shown(R.id.bt_not_found_retry).performClick();
        waitFor(() -> thumbnailsShown((GridView) shown(R.id.grid)));
        assertTrue(shown(R.id.bt_not_found_retry) == null);

        WebApiServer.stop();
        GridView grid = (GridView) shown(R.id.grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The search is scoped to the pager's outer view so that the retry found is the pager's;
        // the grid's button is already gone.
        waitLong(() -> shown(shown(R.id.photo_pager_outer), R.id.bt_not_found_retry) != null);
        WebApiServer.start(activity);
        shown(R.id.bt_not_found_retry).performClick();
        // Item 0, tapped above, is the dusk photo, so its caption proves that the pager's retry
        // loaded it.
        waitFor(() -> screen().contains("Kobe Station at dusk\nby hanako\n"));
        assertTrue(shown(R.id.bt_not_found_retry) == null);
    }
}
