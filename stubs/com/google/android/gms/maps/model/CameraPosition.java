// Stand-in for Google Maps' CameraPosition: where the camera looks and at which zoom.
package com.google.android.gms.maps.model;

public class CameraPosition {
	/** target */
	public final LatLng b;
	/** zoom */
	public final float c;

	public CameraPosition(LatLng target, float zoom) {
		this.b = target;
		this.c = zoom;
	}

	public static class Builder {
		/** target */
		public LatLng a;
		/** zoom */
		public float b;

		/** build() */
		public CameraPosition a() {
			return build();
		}

		public CameraPosition build() {
			return new CameraPosition(a, b);
		}
	}
}
