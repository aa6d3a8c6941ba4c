// Stand-in for Google Maps' GoogleMap: keeps the app's markers and camera position and calls its listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The camera-change listener hears of camera moves; clickMap, clickMarker and clickInfoWindow stand for
 * the user's taps.
 */
public class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/** The app's implementation is empty, and nothing here long-clicks. */
	public interface OnMapLongClickListener {
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CameraChange cameraChange = new CameraChange();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f);
	private int nextMarkerId;
	private boolean myLocationEnabled;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnMapClickListener mapClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;

	GoogleMap() {
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void clear() {
		for (Marker marker : markers) {
			marker.hideInfoWindow();
		}
		markers.clear();
	}

	/** A setter whose argument was folded away; it changes nothing here. */
	public void c() {
	}

	/** The camera-change listener hears of it on the main looper. */
	public void moveCamera(CameraUpdate update) {
		CameraPosition target = update.position != null ? update.position
				: new CameraPosition(cameraPosition.target, cameraPosition.zoom + update.zoomBy);
		cameraPosition = new CameraPosition(target.target, Math.max(2.0f, Math.min(21.0f, target.zoom)));
		if (!cameraChange.pending) {
			cameraChange.pending = true;
			handler.post(cameraChange);
		}
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, markers);
		markers.add(marker);
		return marker;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** A tap on the map away from markers. */
	public void clickMap(LatLng latLng) {
		if (mapClickListener != null) mapClickListener.onMapClick(latLng);
	}

	/** A tap on a marker: unless the listener consumes it, the marker shows its info window. */
	public boolean clickMarker(Marker marker) {
		boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
		if (!consumed) marker.showInfoWindow();
		return consumed;
	}

	/** A tap on a marker's info window. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
	}

	private final class CameraChange implements Runnable {
		boolean pending;

		@Override
		public void run() {
			pending = false;
			if (cameraChangeListener != null) cameraChangeListener.onCameraChange(cameraPosition);
		}
	}
}
