// Stand-in for AdMob's AdRequest and AdRequest.Builder (under the names the app's code uses).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
	public static final int ERROR_CODE_NO_FILL = 3;
	public final List<String> testDevices;

	c_2(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	/** AdRequest.Builder */
	public static class a_2 {
		private final List<String> testDevices = new ArrayList<String>();

		/** addTestDevice(deviceId) */
		public a_2 a(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		/** build() */
		public c_2 a() {
			return new c_2(new ArrayList<String>(testDevices));
		}
	}
}
