// Stand-in for Google Maps' Marker: a marker on a map; one marker of a map shows its info window at a time.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
	private final String id;
	private final MarkerOptions options;
	private final List<Marker> mapMarkers;
	private boolean infoWindowShown;

	public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
		this.id = id;
		this.options = options;
		this.mapMarkers = mapMarkers;
	}

	/** getId() */
	public String a() {
		return id;
	}

	public LatLng getPosition() {
		return options.b;
	}

	public String getTitle() {
		return options.c;
	}

	public BitmapDescriptor getIcon() {
		return options.e;
	}

	/** showInfoWindow(): hides the info window of the map's other markers. */
	public void b() {
		for (Marker marker : mapMarkers) {
			marker.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	/** isInfoWindowShown() */
	public boolean c() {
		return infoWindowShown;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}
}
