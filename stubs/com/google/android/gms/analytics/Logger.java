// Stand-in for Google Analytics v4's Logger: nothing is logged here.
package com.google.android.gms.analytics;

public interface Logger {
	void setLogLevel(int level);

	class LogLevel {
		public static final int VERBOSE = 0;
	}
}
