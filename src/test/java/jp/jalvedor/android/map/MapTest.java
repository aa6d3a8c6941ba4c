/*
 * Exercises the map screen, marker taps, the location button and the distance helper through the
 * real activity under Robolectric. openMap() opens an area, taps the toolbar map button and waits
 * until a spot marker is on, and the first test checks that stations come before spots. titles()
 * and marker() read markers back by title, and moveCamera() stands in for a user's drag or zoom.
 * The location tests use a ShadowLocationManager from gps() and fixes from fix(), answer the
 * permission request themselves, and check toasts, the stored X and Y, and the pin. One test swaps
 * WebApiServer for a local server answering an empty data array, and stops that server in finally.
 */
package jp.jalvedor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.AppTest;
import jp.jalvedor.android.surface.SurfaceFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import webapi.WebApiServer;

public class MapTest extends AppTest {
    /** The full map after the toolbar's map button, once its station and spot markers are on. */
    private GoogleMap openMap() {
        openArea();
        click(R.id.action_map);
        MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fr_map_tag));
        GoogleMap map = fragment.mapView.getMap();
        // The wait is on a spot title because the first test shows spots come after stations, so
        // once one is present both sets are on.
        waitFor(() -> titles(map).contains("Harborland Wi-Fi"));
        return map;
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Titles are kept in marker order; tests rely on it through get(0) and indexOf.
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        // A title with no marker fails the test at once instead of returning null.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals(title)) return m;
        throw new AssertionError("no marker " + title);
    }

    /** The user drags or zooms the map to that place. */
    private static void moveCamera(GoogleMap map, double lat, double lon, float zoom) {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lon), zoom)));
    }

    private String screen() {
        return texts(activity.getWindow().getDecorView());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void mapButtonOpensMapWhoseCameraLoadsStationsThenSpotsAndTheSurfaceFollows() {
        GoogleMap map = openMap();
        assertTrue(screen().contains("Railway Map [Map]"));
        // the camera opens on the surface's centre (Kobe Central 600,450) at zoom 20 - 1.0 * 4
        assertEquals(34.695, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(135.16, map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        List<String> titles = titles(map);
        // Stations precede spots in the marker list.
        assertTrue(titles.indexOf("Ashiya") < titles.indexOf("Harborland Wi-Fi"));
        // the my-location layer waits for the permission the map asked for
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(map.isMyLocationEnabled());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(map.isMyLocationEnabled());

        // The move to 34.72, 135.26 at zoom 15 reloads markers for that view. Sumiyoshi (JR) first
        // and its Wi-Fi spot present show that both loads ran.
        moveCamera(map, 34.72, 135.26, 15f);
        waitFor(() -> titles(map).get(0).equals("Sumiyoshi (JR)") && titles(map).contains("Sumiyoshi Station Wi-Fi"));
        // the surface behind takes the stations' area (downloaded on the way)
        waitFor(() -> prefs().getInt("FC", 0) == 2);
        activity.onBackPressed();
        waitFor(() -> screen().contains("Railway Map [Higashinada]"));
        // After back, the surface shows Higashinada with the stored X at 430.
        assertEquals(430, prefs().getInt("X", 0));
    }

    @Test
    public void markerTapOpensItsHandleMapTapClosesItAndOverlappingMarkersOfferAChooser() {
        GoogleMap map = openMap();
        // At zoom 12 around Sannomiya, several markers lie close enough to overlap a tapped one.
        moveCamera(map, 34.693, 135.19, 12f);
        waitFor(() -> titles(map).get(0).equals("Sannomiya"));

        // Shin-Kobe has no close neighbour, so a tap opens its handle (name and Japanese name) and
        // no chooser fragment appears.
        map.clickMarker(marker(map, "Shin-Kobe"));
        settle();
        assertTrue(screen().contains("Shin-Kobe\n新神戸"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.overlay_marker_dialog_tag)));
        // A tap on the map itself closes the open handle.
        map.clickMap(new LatLng(34.7, 135.2));
        settle();
        assertFalse(screen().contains("Shin-Kobe"));

        // at zoom 12 markers within 1220 / 2^11 km of the tapped one overlap
        map.clickMarker(marker(map, "Sannomiya"));
        settle();
        // Each chooser item is a Map whose "text" is the name of one overlapping marker.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = chooser.getListView().getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) shown.add(((Map<?, ?>) items.getItem(i)).get("text").toString());
        assertTrue(shown.toString(), shown.contains("Sannomiya Bus Terminal") && shown.contains("Sannomiya (Subway)"));
        // Shin-Kobe lies outside the overlap distance, so it is not offered.
        assertFalse(shown.contains("Shin-Kobe"));
        // Picking the bus terminal opens its handle.
        shadowOf(chooser).clickOnItem(shown.indexOf("Sannomiya Bus Terminal"));
        settle();
        assertTrue(screen().contains("Sannomiya Bus Terminal\n三宮バスターミナル"));
    }

    @Test
    public void locationButtonAsksPermissionTakesAFixAndShowsTheNearestStationWithThePin() {
        openArea();
        // gps() switches the provider on before the button is tapped.
        ShadowLocationManager gps = gps();
        click(R.id.bt_surface_location);
        // The first tap only asks for ACCESS_FINE_LOCATION. The grant is then replayed with
        // request code 1001 and result 0.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the user allows it
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        // A fix at 34.7148, 135.1883 leads to Shin-Kobe's handle and a success toast.
        gps.simulateLocation(fix(34.7148, 135.1883));
        waitFor(() -> screen().contains("Shin-Kobe\n新神戸"));
        assertEquals(activity.getString(R.string.mes_success_location), ShadowToast.getTextOfLatestToast());
        // the surface is centred on Shin-Kobe (880,250) with the pin on it
        assertEquals(880, prefs().getInt("X", 0));
        assertEquals(250, prefs().getInt("Y", 0));
        View pin = activity.findViewById(R.id.ic_plot);
        assertEquals(View.VISIBLE, pin.getVisibility());
        // The pin's centre must be within 1 px of the surface view's horizontal centre, since the
        // surface is centred on the station.
        assertEquals(SurfaceFragment.surfaceView.getWidth() / 2f, pin.getTranslationX() + pin.getWidth() / 2f, 1f);
        // the fix is done with: no timeout is left to report a failure later
        assertNull(activity.locationTimeoutTimer);
    }

    @Test
    public void locationFailsWhenPermissionIsDeniedOrNoFixComesInTime() {
        openArea();
        ShadowLocationManager gps = gps();
        click(R.id.bt_surface_location);
        // A denied result (-1) ends the attempt at once with the mes_no_location toast.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals(activity.getString(R.string.mes_no_location), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.bt_surface_location);
        // With the permission granted, the tap starts a fix and says so. No location is ever
        // simulated here.
        assertEquals(activity.getString(R.string.mes_find_location), ShadowToast.getTextOfLatestToast());
        // no fix: the 20 s timeout reports the failure
        for (int i = 0; i < 60 && activity.locationTimeoutTimer != null; i++) settle();
        assertEquals(activity.getString(R.string.mes_no_location), ShadowToast.getTextOfLatestToast());
        // The title still names Kobe Central, so the failure left the surface where it was.
        assertEquals("Railway Map [Kobe Central]", screen().split("\n")[0]);
        // and the GPS request it gave up on is withdrawn
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    /** The server finds no station near the fix and answers 200 with an empty data array. */
    @Test
    public void locationWithNoStationFoundIsReportedAsFailure() throws Exception {
        openArea();
        WebApiServer.stop();
        // The replacement server binds the same host and port as web_api_url, so the app's
        // requests reach it unchanged. Every path answers 200 with an empty data array.
        URL api = new URL(activity.getString(R.string.web_api_url));
        HttpServer empty = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        empty.createContext("/", exchange -> {
            byte[] body = "{\"status\":200,\"dataset\":\"stationInfoByCurrentLocation\",\"data\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        try {
            ShadowLocationManager gps = gps();
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            click(R.id.bt_surface_location);
            gps.simulateLocation(fix(34.7148, 135.1883));
            // A 200 answer with no station still ends in the no-location toast, and the area stays
            // Kobe Central.
            waitFor(() -> activity.getString(R.string.mes_no_location).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Railway Map [Kobe Central]", screen().split("\n")[0]);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            empty.stop(0);
        }
    }

    @Test
    public void leavingBeforeTheMapIsReadyKeepsTheMapForTheReturn() {
        openArea();
        activity.findViewById(R.id.action_map).performClick();
        // run the main looper one message at a time until the map screen has its view, before its map comes
        MapFragment[] fragment = new MapFragment[1];
        // Runs one main-looper task per step, sleeping 20 ms when idle, for at most 400 steps. The
        // loop stops as soon as the map fragment exists and has a view, before its map callback
        // has set map.
        for (int i = 0; i < 400 && (fragment[0] == null || fragment[0].getView() == null); i++) {
            fragment[0] = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fr_map_tag));
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // map is still null here, so the pause and resume below happen before the map is ready.
        assertNull(fragment[0].map);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // After the resume, the same fragment's map must still get its markers.
        waitFor(() -> titles(fragment[0].mapView.getMap()).contains("Harborland Wi-Fi"));
    }

    /** Markers at one place are 0 km apart (the overlap rule), however the cosines round. */
    @Test
    public void distanceBetweenOnePlaceAndItselfIsZero() {
        // Checks about 1000 latitudes from 30 to 40 in steps of 0.01 at one longitude. Each
        // distance must be within 1e-3 of 0, a check that a NaN result fails.
        for (double lat = 30; lat < 40; lat += 0.01) assertEquals(0, CommonSurface.getDistance(135.2, lat, 135.2, lat), 1e-3);
    }

    /** The device's location service, with GPS switched on. */
    private ShadowLocationManager gps() {
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The same shadow later simulates fixes and lists the GPS listeners that remain
        // registered.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return gps;
    }

    private static Location fix(double lat, double lon) {
        // Only the provider, coordinates and current time are set on the fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
