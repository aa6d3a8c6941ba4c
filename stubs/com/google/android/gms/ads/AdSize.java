// Stand-in for AdMob's AdSize.
package com.google.android.gms.ads;

public class AdSize {
	public static final int FULL_WIDTH = -1;
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}

	/** No ad is shown, so the size is not kept. */
	public AdSize(int width, int height) {
	}
}
