/*
 * Base class for the Robolectric app tests. Before each test it starts the local web API server
 * and reports a connected Wi-Fi network, and after each test it stops the server. Subclasses call
 * launch or openArea, drive views with click or direct event dispatch, and then wait in one of two
 * ways: settle runs the main looper for a fixed time, while waitFor polls a condition. texts and
 * count read the view tree for assertions. openArea and createSurface reach the map through the
 * static SurfaceFragment.surfaceView.
 */
package jp.jalvedor.android.surface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import jp.jalvedor.android.railwaymap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import webapi.WebApiServer;

/** Starts the web API replacement and MainActivity as Android starts the launcher activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Set by launch; it stays null until a subclass launches.
     */
    protected MainActivity activity;

    @Before
    public void startServer() {
        WebApiServer.start(RuntimeEnvironment.getApplication());
        // Tests can switch networks by calling network again after this.
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
    }

    /** The host's network, as a device reports it (Robolectric's default has no type name). */
    protected static void network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // The field is written by reflection because newInstance takes no type name.
        ReflectionHelpers.setField(info, "mTypeName", name);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @After
    public void stopServer() {
        WebApiServer.stop();
    }

    protected MainActivity launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // With null extras the intent carries only the launcher action, category and class.
        if (extras != null) intent.putExtras(extras);
        // setup() runs create, start, postCreate, resume and visible, as Android does for a
        // launched activity.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** A new install: launch, tap Start, wait for the default area and give its surface a size. */
    protected MainActivity openArea() {
        launch(null);
        click(R.id.bt_install_start);
        // createSurface dereferences both the view and its scene, so both must exist first.
        waitFor(() -> SurfaceFragment.surfaceView != null && SurfaceFragment.surfaceView.scene != null);
        createSurface();
        return activity;
    }

    /** The host's part of a SurfaceView: the surface is created and sized, as Android does. */
    protected void createSurface() {
        ImageSurfaceView view = SurfaceFragment.surfaceView;
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        // Passes the view's current laid-out size as the surface size, with format 0.
        view.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        settle();
    }

    protected void click(int id) {
        View v = activity.findViewById(id);
        // On failure the message gives the numeric id, e.g. "no view 0" when a name did not
        // resolve.
        assertTrue("no view " + id, v != null);
        v.performClick();
        settle();
    }

    /** Runs the main looper while background work (loaders, timers, downloads) finishes. */
    protected void settle() {
        // Twenty rounds of idle plus a 50 ms sleep, about one second, let background threads post
        // their results; the final idle runs whatever they posted during the last sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(BooleanSupplier condition) {
        // At most 200 polls of 50 ms, about ten seconds, and the loop stops as soon as the
        // condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked once more after the loop, so a condition that became true during the last sleep
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** How many children of parent have this id. */
    protected static int count(View parent, int id) {
        int n = 0;
        // Only direct children are counted, not deeper descendants; parent must be a ViewGroup or
        // the cast fails.
        for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) if (((ViewGroup) parent).getChildAt(i).getId() == id) n++;
        return n;
    }

    /** The texts that the screen shows, one a line. */
    public static String texts(View v) {
        // A hidden view or one with no visible area yields nothing, and neither does its subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return "";
        StringBuilder sb = new StringBuilder();
        // Texts come in depth-first order, parent before children; empty texts are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
