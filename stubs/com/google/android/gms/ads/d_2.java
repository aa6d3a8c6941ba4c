// Stand-in for AdMob's AdSize (under the name the app's code uses).
package com.google.android.gms.ads;

public class d_2 {
	/** BANNER */
	public static final d_2 a = new d_2();
	/** SMART_BANNER */
	public static final d_2 g = new d_2();

	private d_2() {
	}

	/** AdSize(width, height): no ad is shown, so the size is not kept. */
	public d_2(int width, int height) {
	}
}
