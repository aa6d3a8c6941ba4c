/*
 * Sends each marker tap to the fragment's openMapByStationInfo.
 */
package jp.jalvedor.android.station;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class OnMarkerClickCallback implements GoogleMap.OnMarkerClickListener {
    final StationInfoFragment fragment;

    OnMarkerClickCallback(StationInfoFragment fragment) { this.fragment = fragment; }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        this.fragment.openMapByStationInfo();
        // Returning true consumes the tap, so the map skips its default marker handling of
        // centring and opening the info window.
        return true;
    }
}
