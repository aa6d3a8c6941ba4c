// Stand-in for AdMob's InterstitialAd (under the name the app's code uses): it never loads, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h {
	private String adUnitId;
	private a_2 adListener;

	public h(Context context) {
	}

	/** setAdUnitId(adUnitId) */
	public void a(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** setAdListener(listener) */
	public void a(a_2 adListener) {
		this.adListener = adListener;
	}

	/** loadAd(request): no ad is ever served here, so the listener hears ERROR_CODE_NO_FILL. */
	public void a(c_2 request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.a(c_2.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	/** show(): nothing is loaded, so there is nothing to show. */
	public void a() {
	}
}
