// Stand-in for AdMob's BaseAdView: a plain, empty view whose requests never fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
	private String adUnitId;
	private d_2 adSize;
	private a_2 adListener;

	BaseAdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(d_2 adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(a_2 adListener) {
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

	/** resume() */
	public void a() {
	}
}
