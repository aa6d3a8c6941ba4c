/*
 * Robolectric tests of a station's weather tab. Each opens a station, shows the tab and compares
 * each temperature, hour label and icon on screen with what the local web API's weather_info.php
 * returns for the station's lon and lat, read again in the test with Jackson. The first test
 * checks Celsius. The second sets unit_temp to F and stops the server to get the not-found message
 * and retry button, then restarts the server, retries and checks Fahrenheit.
 */
package jp.jalvedor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.ContentTabTest;
import jp.jalvedor.android.station.StationContentFragment;

import org.junit.Test;

import webapi.WebApiServer;

public class WeatherTest extends ContentTabTest {
    /**
     * The view is found by its id name at run time, so numbered ids such as weather_h_time_3 can
     * be built in a loop.
     */
    private String text(String id) {
        return ((TextView) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()))).getText().toString();
    }

    private void assertIcon(String id, JsonNode slot) {
        ImageView v = (ImageView) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        // The expected drawable is "weather_" plus the slot's weather_icon, and the two bitmaps
        // are compared pixel by pixel.
        int icon = activity.getResources().getIdentifier("weather_" + slot.path("weather_icon").asText(), "drawable", activity.getPackageName());
        assertTrue(id, ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(activity.getResources(), icon)));
    }

    /** Kelvin to the unit, each step truncated (WeatherFragment's documented rule). */
    private static String temp(JsonNode slot, String key, String unit) {
        // asInt truncates first, then the Celsius value is truncated: 300 K gives 26.85, so 26 °C;
        // for F, 26 × 1.8 + 32 = 78.8, so 78.
        int c = (int) (slot.path(key).asInt() - 273.15);
        return String.valueOf(unit.equals("F") ? (int) (c * 1.8 + 32) : c);
    }

    /** The screen against weather_info.php for the station: the current slot, 8 hourly, 8 daily. */
    private void assertWeather(String unit) throws Exception {
        // The current temperature is followed on screen by a line break, "°", the unit and another
        // line break.
        assertTrue(screen().contains(text("weather_t_temp") + "\n°" + unit + "\n"));
        // lon and lat come from the fragment's arguments, so the request is for the station that
        // was opened.
        String where = "lon=" + content.getArguments().get("lon") + "&lat=" + content.getArguments().get("lat");
        JsonNode data = new ObjectMapper().readTree(new URL(activity.getString(R.string.web_api_url) + "weather_info.php?" + where)).path("data");
        List<JsonNode> hours = new ArrayList<>(), days = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        for (JsonNode n : data) {
            Date dt = new Date(n.path("dt").asLong() * 1000);
            // dt is in seconds. An hourly slot is kept if it began at most three hours (10800 s)
            // ago. A daily slot is kept if its yyyyMMdd date in the default zone is today or
            // later; fixed-width digits let the strings compare like dates.
            if (n.path("type").asText().equals("h")) {
                if (dt.getTime() + 10800 * 1000 >= new Date().getTime()) hours.add(n);
            } else if (day.format(dt).compareTo(day.format(new Date())) >= 0) days.add(n);
        }
        // The current reading is the first hourly slot kept, shown by its temp_min.
        assertEquals(temp(hours.get(0), "temp_min", unit), text("weather_t_temp"));
        assertIcon("weather_t_icon", hours.get(0));
        SimpleDateFormat hour = new SimpleDateFormat("H");
        // Hour labels use the timezone named by the first data entry, not the device's zone.
        hour.setTimeZone(TimeZone.getTimeZone(data.path(0).path("timezone").asText()));
        // Eight hourly and eight daily slots are checked, so the data must hold at least eight of
        // each kind kept, or get throws.
        for (int i = 1; i <= 8; i++) {
            assertEquals(hour.format(new Date(hours.get(i - 1).path("dt").asLong() * 1000)), text("weather_h_time_" + i));
            assertIcon("weather_h_icon_" + i, hours.get(i - 1));
            // A day reads maximum over minimum, for example "26°\n18°".
            assertEquals(temp(days.get(i - 1), "temp_max", unit) + "°\n" + temp(days.get(i - 1), "temp_min", unit) + "°", text("weather_d_temp_" + i));
            assertIcon("weather_d_icon_" + i, days.get(i - 1));
        }
    }

    @Test
    public void showsCurrentHourlyAndDailyInCelsius() throws Exception {
        openStation("Kobe");
        tab(StationContentFragment.weatherTabIndex);
        waitFor(() -> shown(R.id.weather_t) != null);
        assertWeather("C");
    }

    @Test
    public void failedLoadRetriesAndFahrenheitSettingConverts() throws Exception {
        openStation("Sumiyoshi");
        // The unit is set before the tab opens, so its first load converts to Fahrenheit.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("unit_temp", "F").commit();
        WebApiServer.stop();
        tab(StationContentFragment.weatherTabIndex);
        waitLong(() -> shown(R.id.bt_not_found_retry) != null);
        assertTrue(screen().contains(activity.getString(R.string.mes_not_found)));

        WebApiServer.start(activity);
        shown(R.id.bt_not_found_retry).performClick();
        waitFor(() -> shown(R.id.weather_t) != null);
        // Once the load succeeds the retry button is gone.
        assertTrue(shown(R.id.bt_not_found_retry) == null);
        assertWeather("F");
    }
}
