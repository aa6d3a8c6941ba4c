// Stand-in for Google Maps' LatLng: a latitude and a longitude in degrees.
package com.google.android.gms.maps.model;

public class LatLng {
	/** latitude */
	public final double b;
	/** longitude */
	public final double c;

	public LatLng(double latitude, double longitude) {
		this.b = Math.max(-90.0, Math.min(90.0, latitude));
		this.c = (-180.0 <= longitude && longitude < 180.0) ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + b + "," + c + ")";
	}
}
