// Stand-in for Google Maps' UiSettings: keeps which controls and gestures the app turns on.
package com.google.android.gms.maps;

public final class UiSettings {
	public boolean compass = true, scrollGestures = true, zoomGestures = true, tiltGestures = true, rotateGestures = true;
	public boolean zoomControls, myLocationButton = true;

	/** setCompassEnabled */
	public void a(boolean enabled) {
		compass = enabled;
	}

	/** setScrollGesturesEnabled */
	public void b(boolean enabled) {
		scrollGestures = enabled;
	}

	/** setZoomGesturesEnabled */
	public void c(boolean enabled) {
		zoomGestures = enabled;
	}

	/** setTiltGesturesEnabled */
	public void d(boolean enabled) {
		tiltGestures = enabled;
	}

	/** setRotateGesturesEnabled */
	public void e(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		scrollGestures = zoomGestures = tiltGestures = rotateGestures = enabled;
	}
}
