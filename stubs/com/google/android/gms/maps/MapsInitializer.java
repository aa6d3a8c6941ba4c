// Stand-in for Google Maps' MapsInitializer: there is nothing to initialize here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	/** Returns ConnectionResult.SUCCESS. */
	public static synchronized int initialize(Context context) {
		return 0;
	}
}
