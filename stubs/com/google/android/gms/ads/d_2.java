// Stand-in for AdMob's AdSize (under the name the app's code uses).
package com.google.android.gms.ads;

public class d_2 {
	/** BANNER */
	public static final d_2 a = new d_2(320, 50);
	/** SMART_BANNER */
	public static final d_2 g = new d_2(-1, -2);
	public static final int FULL_WIDTH = -1;

	public final int width;
	public final int height;

	public d_2(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
