// Stand-in for Google Maps' BitmapDescriptor: the drawable resource of a marker's icon.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
