// Stand-in for Google Analytics v4's GoogleAnalytics (under the name the app's code uses):
// it makes the trackers the app asks for and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class c_2 {
	private static c_2 instance;
	private static final Logger logger = new Logger();

	public static synchronized c_2 a(Context context) {
		if (instance == null) instance = new c_2();
		return instance;
	}

	/** getLogger() */
	public static Logger b() {
		return logger;
	}

	/** newTracker(propertyId) */
	public Tracker a(String propertyId) {
		return new Tracker();
	}

	/** newTracker(configResId) */
	public Tracker a(int configResId) {
		return new Tracker();
	}

	public static class Logger {
		/** setLogLevel(VERBOSE) */
		public void a() {
		}
	}
}
