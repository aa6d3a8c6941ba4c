package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;

import jp.jalvedor.android.railwaymap.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import webapi.WebApiServer;

/** The area map: open, move and zoom, tap a station, pan into the next area. */
@Config(qualifiers = "w360dp-h640dp")
public class AreaMapTest extends AppTest {
    private long time, down;

    /** As the install flow leaves them: the catalog in FILES, files 1 and 2, area 1 open at (x, y, z); then launch. */
    private ImageSurfaceView openStored(int x, int y, float z) throws Exception {
        store("", x, y, z);
        return open(null);
    }

    /** FILES lists listedFirst, then the catalog; files 1 and 2 are stored, area 1 is open at (x, y, z). */
    private void store(String listedFirst, int x, int y, float z) throws Exception {
        StringBuilder files = new StringBuilder(listedFirst);
        String[] names = {"Kobe Central", "Higashinada", "Bay Area"};
        for (int cd = 1; cd <= 3; cd++) {
            String name = cd + "en_" + (4 - cd);
            byte[] file = fetch("load_surface_file.php?fn=" + name);
            if (cd < 3) {
                try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name + ".png", 0)) {
                    out.write(file);
                }
            }
            files.append(name).append(".png|").append(names[cd - 1]).append("|s|600|450|").append(file.length).append('#');
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("FILES", files.toString()).putString("lang", "en")
                .putInt("FC", 1).putInt("X", x).putInt("Y", y).putFloat("Z", z).commit();
    }

    private ImageSurfaceView open(Intent extras) {
        launch(extras);
        waitFor(() -> SurfaceFragment.surfaceView != null && SurfaceFragment.surfaceView.scene != null);
        createSurface();
        return drawn();
    }

    /** What the draw thread does each frame, until the viewport bitmap holds the decoded image. */
    private ImageSurfaceView drawn() {
        ImageSurfaceView view = SurfaceFragment.surfaceView;
        Scene.Viewport vp = view.scene.viewport;
        // Before the decoded image is painted, the bitmap is black (new) or white (erased).
        waitFor(() -> { view.scene.cache.update(vp); int c = vp.bitmap == null ? 0xFF000000 : vp.bitmap.getPixel(0, 0); return c != 0xFF000000 && c != 0xFFFFFFFF; });
        return view;
    }

    private byte[] fetch(String path) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.web_api_url) + path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = url.openStream()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    /** The image the app shows for area cd: its base asset followed by the area file. */
    private Bitmap image(int cd) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try (InputStream base = RuntimeEnvironment.getApplication().getAssets().open("base.png")) {
            base.transferTo(png);
        }
        png.write(fetch("load_surface_file.php?fn=" + cd + "en_" + (4 - cd)));
        return BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
    }

    private static void assertColour(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8)
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 8);
    }

    private static Point origin(ImageSurfaceView view) {
        Point p = new Point();
        view.fillViewportOrigin(p);
        return p;
    }

    private void assertInScene(ImageSurfaceView view) {
        Point o = origin(view), s = new Point(), size = new Point();
        view.scene.getViewport().getSize(s);
        view.scene.getSceneSize(size);
        assertTrue(o + " " + s, o.x >= 0 && o.y >= 0 && o.x + s.x <= Math.max(size.x, s.x) && o.y + s.y <= Math.max(size.y, s.y));
    }

    /** Sends one event (pointers at xy pairs) to the view as Android would. */
    private void touch(ImageSurfaceView view, int action, long stepMs, float... xy) {
        time += stepMs;
        if (action == MotionEvent.ACTION_DOWN) down = time;
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    /** A slow drag by (dx, dy) screen pixels from the view's centre. */
    private void drag(ImageSurfaceView view, float dx, float dy) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 0, x, y);
        for (int i = 1; i <= 10; i++) touch(view, MotionEvent.ACTION_MOVE, 1000, x + dx * i / 10, y + dy * i / 10);
        touch(view, MotionEvent.ACTION_UP, 1000, x + dx, y + dy);
        settle();
    }

    @Test
    public void opensStoredAreaAtStoredPositionAndZoom() throws Exception {
        ImageSurfaceView view = openStored(900, 470, 1.25f);
        assertEquals(1.25f, view.getZoom(), 0.001f);
        Bitmap shown = view.scene.viewport.bitmap, image = image(1);
        Point o = origin(view);
        assertEquals(900 - Math.round(shown.getWidth() / 2 * 1.25f), o.x, 1);
        assertEquals(470 - Math.round(shown.getHeight() / 2 * 1.25f), o.y, 1);
        // Sannomiya's dot is at the centre of the view; the pixels around it are the image's.
        for (int[] p : new int[][]{{0, 0}, {shown.getWidth() / 2, shown.getHeight() / 2}, {40, 60}})
            assertColour(image.getPixel(o.x + Math.round(p[0] * 1.25f), o.y + Math.round(p[1] * 1.25f)), shown.getPixel(p[0], p[1]));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Kobe Central"));
    }

    /** Area 11 listed before area 1, and no catalog to rewrite the list; the launch names the stored language. */
    @Test
    public void areaOpensFromItsOwnEntryWhenAnotherCodeEndsInItsCode() throws Exception {
        store("11en_1.png|Far Away|s|100|100|3#", 600, 450, 1.0f);
        WebApiServer.stop();
        open(new Intent().putExtra("LANG", "en"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Railway Map [Kobe Central]"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("FILES", "").startsWith("11en_1.png|Far Away"));
    }

    @Test
    public void scrollFlingPinchAndZoomButtonsStayWithinTheImage() throws Exception {
        ImageSurfaceView view = openStored(600, 450, 1.0f);
        Point o = origin(view);
        drag(view, -40, -30);
        assertEquals(new Point(o.x + 40, o.y + 30), origin(view));

        // Past the top-left corner by less than a third of the view: held at the corner.
        drag(view, o.x + 40 + 50, o.y + 30 + 50);
        assertEquals(new Point(0, 0), origin(view));

        time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 0, 200, 200);
        touch(view, MotionEvent.ACTION_MOVE, 25, 175, 175);
        touch(view, MotionEvent.ACTION_UP, 25, 150, 150);
        Object controller = ReflectionHelpers.getField(view, "touchController");
        waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ReflectionHelpers.getField(controller, "state") == ImageSurfaceView.TouchState.UNTOUCHED; });
        Point flung = origin(view);
        assertTrue(flung.toString(), flung.x > 50 && flung.y > 50);
        assertInScene(view);

        float z = view.getZoom();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 0, cx - 100, cy);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1000, cx - 100, cy, cx + 100, cy);
        // The pinch begins at a span of 240 and spreads to 400: the view magnifies 400/240 times.
        for (int i = 1; i <= 5; i++) touch(view, MotionEvent.ACTION_MOVE, 1000, cx - 100 - 20 * i, cy, cx + 100 + 20 * i, cy);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1000, cx - 200, cy, cx + 200, cy);
        touch(view, MotionEvent.ACTION_UP, 1000, cx - 200, cy);
        assertEquals(z * 240 / 400, view.getZoom(), 0.01f);
        assertInScene(view);

        z = view.getZoom();
        click(R.id.bt_surface_minus);
        assertEquals(z + 0.5f, view.getZoom(), 0.001f);
        for (int i = 0; i < 10; i++) activity.findViewById(R.id.bt_surface_minus).performClick();
        assertEquals(4.0f, view.getZoom(), 0.001f);
        assertInScene(view);
        click(R.id.bt_surface_plus);
        assertEquals(3.5f, view.getZoom(), 0.001f);
        assertInScene(view);
    }

    @Test
    public void tapOnStationPlacesPinAndOpensItsHandle() throws Exception {
        ImageSurfaceView view = openStored(620, 620, 1.0f);
        Point o = origin(view);
        // Kobe station (1002) is at scene (620, 620); the tap lands a few pixels from it.
        float x = 620 - o.x + 5, y = 620 - o.y - 3;
        time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(view, MotionEvent.ACTION_UP, 50, x, y);
        waitFor(() -> activity.findViewById(R.id.st_handle) != null && activity.findViewById(R.id.st_handle).isShown());
        String shown = texts(activity.findViewById(R.id.st_handle));
        assertTrue(shown, shown.contains("Kobe") && !shown.contains("Shin-Kobe"));
        View pin = SurfaceFragment.plotIcon;
        assertEquals(View.VISIBLE, pin.getVisibility());
        assertEquals(620 - o.x, pin.getTranslationX() + pin.getWidth() / 2, 1);
        assertEquals(620 - o.y, pin.getTranslationY() + pin.getHeight(), 1);

        // No station near the point: the handle closes.
        touch(view, MotionEvent.ACTION_DOWN, 1000, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 50, 10, 10);
        waitFor(() -> activity.findViewById(R.id.st_handle) == null);
        assertEquals(View.INVISIBLE, pin.getVisibility());
    }

    @Test
    public void panPastRightEdgeOpensTheNeighbouringArea() throws Exception {
        ImageSurfaceView view = openStored(1200, 450, 1.0f);
        InputStreamScene first = view.scene;
        drag(view, -view.getWidth() / 2f, 0);
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("FC", 0) == 2 && view.scene != first);
        // The new scene is set while the view is GONE; on VISIBLE the host gives it a surface again.
        createSurface();
        drawn();
        assertEquals(new Point(0, 450 - view.getHeight() / 2), origin(view));
        assertColour(image(2).getPixel(100, 450), view.scene.viewport.bitmap.getPixel(100, view.getHeight() / 2));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Higashinada"));
    }
}
