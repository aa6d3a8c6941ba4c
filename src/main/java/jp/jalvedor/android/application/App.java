/*
 * Sets up the process-wide Application: on creation it registers the Twitter kit with Fabric, and
 * it lazily builds analytics trackers, caching one per TrackerName. Fragments reach the trackers
 * through getTracker on the Application object.
 */
package jp.jalvedor.android.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import jp.jalvedor.android.railwaymap.R;

public class App extends Application {
	public static int instanceCount = 0;

	public enum TrackerName {
		APP_TRACKER, // トラッカー
		GLOBAL_TRACKER, // すべてのアプリケーションレベルデータを含むトラッカーです。
		ECOMMERCE_TRACKER, // Ecommerce設定で強化されたトラッカー
	}

	/**
	 * Holds at most one tracker per TrackerName; each entry is filled on first request and reused
	 * afterwards.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so the check-then-put below runs as one step. Only APP_TRACKER uses propertyID,
	 * and only on the first call: a first call with "A" and a later call with "B" both return the
	 * tracker built for "A".
	 */
	public final synchronized Tracker getTracker(TrackerName trackerId,
			String propertyID) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = null;
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// Verbose logging is set each time a new tracker is built.
			analytics.getLogger()
			.setLogLevel(Logger.LogLevel.VERBOSE);
			if (trackerId == TrackerName.APP_TRACKER) {
				/*
                 * Product tracker.
                 */
				t = analytics
						.newTracker(propertyID);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				/*
                 * All application level data tracker.
                 */
				t = analytics
						.newTracker(R.xml.global_tracker);
			} else {
				/*
                 * Tracker with Ecommerce configuration enhanced.
                 */
				t = analytics
						.newTracker(R.xml.ecommerce_tracker);
			}
			t.enableAdvertisingIdCollection(true);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The key and secret come from string resources and are handed to Fabric once, when the
		// process starts.
		String key = this.getResources().getString(R.string.twitter_key);
		String secret = getResources().getString(R.string.twitter_secret);
		TwitterAuthConfig authConfig = new TwitterAuthConfig(key, secret);
		Fabric.with(this, new Twitter(authConfig));
	}
}
