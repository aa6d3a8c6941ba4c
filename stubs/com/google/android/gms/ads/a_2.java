// Stand-in for AdMob's AdListener (under the name the app's code uses).
package com.google.android.gms.ads;

public abstract class a_2 {
	/** onAdLoaded() */
	public void a() {
	}

	/** onAdFailedToLoad(errorCode) */
	public void a(int errorCode) {
	}

	/** onAdOpened() */
	public void b() {
	}
}
