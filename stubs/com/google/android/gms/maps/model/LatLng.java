// Stand-in for Google Maps' LatLng: a latitude and a longitude in degrees.
package com.google.android.gms.maps.model;

public class LatLng {
	/** latitude */
	public final double b;
	/** longitude */
	public final double c;

	public LatLng(double latitude, double longitude) {
		this.b = latitude;
		this.c = longitude;
	}
}
