package jp.jalvedor.android.station;

import com.google.android.gms.maps.GoogleMap;

/**
 * Sends the map callback to the fragment, using the same handler as a marker click.
 */
final class OnMapCallback implements GoogleMap.c_3 {
    final StationInfoFragment fragment;

    OnMapCallback(StationInfoFragment fragment) { this.fragment = fragment; }

    @Override
    public final void a() {
        this.fragment.openMapByStationInfo();
    }
}
