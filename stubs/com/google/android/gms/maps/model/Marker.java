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

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}

	/** Hides the info window of the map's other markers. */
	public void showInfoWindow() {
		for (Marker marker : mapMarkers) {
			marker.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}
}
