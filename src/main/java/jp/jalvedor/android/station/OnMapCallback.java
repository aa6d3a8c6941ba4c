/*
 * Forwards every tap on the map to the fragment's openMapByStationInfo, wherever it lands; the
 * tapped coordinates are not used.
 */
package jp.jalvedor.android.station;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class OnMapCallback implements GoogleMap.OnMapClickListener {
    final StationInfoFragment fragment;

    OnMapCallback(StationInfoFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onMapClick(LatLng latLng) {
        this.fragment.openMapByStationInfo();
    }
}
