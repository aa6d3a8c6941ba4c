// Stand-in for AdMob's AdView (banner): a plain view that never fills.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
	public AdView(Context context) {
		super(context);
	}
}
