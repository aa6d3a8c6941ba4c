// Stand-in for AdMob's AdRequest and AdRequest.Builder (under the names the app's code uses).
package com.google.android.gms.ads;

public class c_2 {
	public static final int ERROR_CODE_NO_FILL = 3;

	/** AdRequest.Builder */
	public static class a_2 {
		/** addTestDevice(deviceId) */
		public a_2 a(String deviceId) {
			return this;
		}

		/** build() */
		public c_2 a() {
			return new c_2();
		}
	}
}
