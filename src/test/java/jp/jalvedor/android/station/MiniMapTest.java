/*
 * Checks the station info tab's mini map. The full map is opened and Kobe's marker tapped, then
 * the station content is opened from its handle. The test waits until the info fragment's
 * GoogleMap holds the spot marker, then checks the camera target, the station's info window, the
 * marker order and the nearby-spot list. Tapping a marker must replace the map fragment with a new
 * one centred on the station at zoom 16. The marker and titles helpers scan the map's markers by
 * title, keeping their order.
 */
package jp.jalvedor.android.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.jalvedor.android.map.MapFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.AppTest;

import org.junit.Test;

public class MiniMapTest extends AppTest {
    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker whose title matches, or null when there is none, so waitFor can
        // poll for it.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals(title)) return m;
        return null;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    private MapFragment mapFragment() {
        return (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fr_map_tag));
    }

    @Test
    public void infoTabMiniMapShowsTheStationAndNearbySpotsAndOpensTheFullMapThere() {
        // Kobe's handle from the full map, then its content (info tab first)
        openArea();
        click(R.id.action_map);
        // The first fragment is kept so that the wait below can tell when a new map fragment
        // replaces it.
        MapFragment first = mapFragment();
        GoogleMap full = first.mapView.getMap();
        waitFor(() -> marker(full, "Kobe") != null);
        full.clickMarker(marker(full, "Kobe"));
        settle();
        click(R.id.st_handle);
        StationInfoFragment info = activity.getStationInfoFragment();
        // The spot marker is awaited, not just the map, because it arrives after the station's
        // marker.
        waitFor(() -> info.googleMap != null && marker(info.googleMap, "Harborland Wi-Fi") != null);

        GoogleMap mini = info.googleMap;
        assertEquals(34.678, mini.getCameraPosition().target.latitude, 1e-6);
        assertEquals(135.162, mini.getCameraPosition().target.longitude, 1e-6);
        assertTrue(marker(mini, "Kobe").isInfoWindowShown());
        // The nearby station's marker must have been added before the spot's marker.
        assertTrue(titles(mini).indexOf("Shin-Kobe") < titles(mini).indexOf("Harborland Wi-Fi"));
        // below it, the spots within st_info_spot_distance (1000 m): Harborland (~800 m), not Sannomiya (~3 km)
        ListAdapter spots = ((ListView) info.getView().findViewById(R.id.st_info_spot_list)).getAdapter();
        // Only one spot falls inside the distance limit.
        assertEquals(1, spots.getCount());
        assertEquals("Harborland Wi-Fi", ((Map<?, ?>) spots.getItem(0)).get("spot_name"));

        // a tap on one of its markers opens the full map on the station, with its handle
        assertTrue(mini.clickMarker(marker(mini, "Harborland Wi-Fi")));
        // The wait needs a different fragment instance whose map already has markers; the old
        // fragment would pass on its own.
        waitFor(() -> mapFragment() != null && mapFragment() != first && mapFragment().mapView.getMap().getMarkers().size() > 0);
        GoogleMap map = mapFragment().mapView.getMap();
        // The new map's centre is checked with a looser 1e-4 tolerance, and its zoom must be
        // exactly 16.
        assertEquals(34.678, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        waitFor(() -> marker(map, "Kobe") != null && marker(map, "Kobe").isInfoWindowShown());
        // The full map's handle shows the station name and its Japanese name on separate lines.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Kobe\n神戸"));
    }
}
