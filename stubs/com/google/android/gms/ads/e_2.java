// Stand-in for AdMob's AdView (banner, under the name the app's code uses): a plain view that never fills.
package com.google.android.gms.ads;

import android.content.Context;

public class e_2 extends BaseAdView {
	public e_2(Context context) {
		super(context);
	}
}
