// Stand-in for AdMob's NativeExpressAdView (under the name the app's code uses): a plain view that never fills.
package com.google.android.gms.ads;

import android.content.Context;

public class i extends BaseAdView {
	public i(Context context) {
		super(context);
	}
}
