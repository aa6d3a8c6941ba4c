// Stand-in for Google Maps' MarkerOptions: where a marker goes, its title and icon.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	/** position */
	public LatLng b;
	/** title */
	public String c;
	/** icon */
	public BitmapDescriptor e;

	/** A builder call whose argument was folded away; it changes nothing here. */
	public MarkerOptions a() {
		return this;
	}
}
