// Stand-in for Google Maps' UiSettings: the plain map view draws no controls and takes no gestures,
// so the settings the app makes are not kept.
package com.google.android.gms.maps;

public final class UiSettings {
	/** setCompassEnabled */
	public void a(boolean enabled) {
	}

	/** setScrollGesturesEnabled */
	public void b(boolean enabled) {
	}

	/** setZoomGesturesEnabled */
	public void c(boolean enabled) {
	}

	/** setTiltGesturesEnabled */
	public void d(boolean enabled) {
	}

	/** setRotateGesturesEnabled */
	public void e(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
