/*
 * Robolectric tests of a station's Twitter tab, driven through ContentTabTest's helpers
 * (openStation, tab, shown, screen, settle, waitFor, waitLong, frames) against the local
 * WebApiServer. The first test logs in from the bottom sheet and checks the search query built
 * from the station's names and the tweets listed. It then pulls to refresh until a new adapter
 * appears, and finally sets the "ext_app_twitter" preference to "N" and checks that the login
 * prompt returns. The second test stops the server to get the retry view, then restarts it and
 * taps retry.
 */
package jp.jalvedor.android.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.ContentTabTest;
import jp.jalvedor.android.station.StationContentFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import webapi.WebApiServer;

public class TwitterTest extends ContentTabTest {
    private static final String LOGIN = "Log in with Twitter";

    private ListView list() {
        return (ListView) shown(R.id.twitter_list);
    }

    /**
     * Goes to the info tab and back so the Twitter tab is shown again; the tests call it after
     * each change of login, server or preference.
     */
    private void revisitTwitterTab() {
        tab(StationContentFragment.infoTabIndex);
        tab(StationContentFragment.twitterTabIndex);
    }

    /**
     * A finger's pull down the list, as the host delivers its touches. Robolectric runs the
     * spinner's animation to its end but not View.onAnimationEnd, where SwipeRefreshLayout's
     * spinner (its second child) calls the refresh listener: that part of Android is done here.
     */
    private void pull() {
        ViewGroup refresh = (ViewGroup) shown(R.id.swipe_refresh_list);
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // Fifteen moves at y = 40, 80 … 600, each 40 ms after the last, then the finger lifts at
        // 640 ms, far enough down for the layout to start refreshing.
        for (int y = 40; y <= 600; y += 40) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 640, MotionEvent.ACTION_UP, 100, 600, 0));
        frames();
        ReflectionHelpers.callInstanceMethod(refresh.getChildAt(1), "onAnimationEnd");
    }

    @Test
    public void loginThenStationNamesSearchTweetsRefreshAndSettingNLogsOut() {
        openStation("Sannomiya");
        tab(StationContentFragment.twitterTabIndex);
        assertTrue(screen(), screen().contains("Sign in to Twitter\n"));
        shown(R.id.bottom_sheet_login_twitter).performClick();
        settle();
        assertFalse(screen().contains(LOGIN));

        revisitTwitterTab();
        waitFor(() -> screen().contains("Changed trains"));
        // The English and Japanese station names are each put in parentheses and joined with OR.
        assertEquals("((Sannomiya Station) OR (三ノ宮駅))", content.twitterFragment.query);
        assertTrue(screen(), screen().contains("Taro @taro_rail: Changed trains at Sannomiya Station, the platforms are busy this morning.\n"
                + "はなこ @hanako_k: 三ノ宮駅で乗り換え。今朝も混んでる\n"));
        assertFalse(screen().contains("I'm at"));

        // A refresh is detected by the list getting a different adapter, so the current one is
        // kept for the comparison.
        ListAdapter before = list().getAdapter();
        pull();
        waitFor(() -> list() != null && list().getAdapter() != before && list().getCount() == 2);

        // commit writes synchronously, so the preference holds before the tab is shown again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ext_app_twitter", "N").commit();
        revisitTwitterTab();
        // After the first revisit the activity no longer counts as logged in; the second revisit
        // must show the login prompt again.
        assertFalse(activity.getTwitterLogin());
        revisitTwitterTab();
        assertTrue(screen().contains(LOGIN));
    }

    @Test
    public void failedStationNameLoadShowsRetryWhoseButtonLoadsAgain() throws InterruptedException {
        openStation("Sannomiya");
        tab(StationContentFragment.twitterTabIndex);
        shown(R.id.bottom_sheet_login_twitter).performClick();
        // With the server down, showing the tab again makes the load fail.
        WebApiServer.stop();
        revisitTwitterTab();
        // The retry button is looked for inside twitter_outer only.
        waitLong(() -> shown(shown(R.id.twitter_outer), R.id.bt_not_found_retry) != null);
        assertTrue(screen().contains(activity.getString(R.string.bt_retry)));

        WebApiServer.start(activity);
        shown(shown(R.id.twitter_outer), R.id.bt_not_found_retry).performClick();
        waitFor(() -> list() != null && list().getCount() == 2);
        // A successful retry removes the retry button.
        assertTrue(shown(shown(R.id.twitter_outer), R.id.bt_not_found_retry) == null);
    }
}
