/*
 * Launches the app, optionally performs one action, and for each screen prints its visible texts
 * and those of any dialog that is showing, then saves a PNG. The map has to be painted separately
 * because a SurfaceView's content is not drawn by View.draw. show therefore draws the decor view,
 * paints the viewport bitmap at the surface's window position, then redraws the views stacked
 * after the surface so they appear above the map.
 */
package jp.jalvedor.android.surface;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import jp.jalvedor.android.railwaymap.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches the app as Android starts its launcher activity, prints
 * what the screen shows and writes its picture to target/screen-N.png. -Daction=click:ID_NAME or
 * -Daction=search:TEXT does a first action on that screen and shows the next one too.
 */
@Config(qualifiers = "w360dp-h640dp")
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        launch(null);
        show(1);
        String action = System.getProperty("action", "");
        if (action.startsWith("click:")) {
            // getIdentifier returns 0 for an unknown name, and click then fails with "no view 0".
            click(activity.getResources().getIdentifier(action.substring(6), "id", activity.getPackageName()));
        } else if (action.startsWith("search:")) {
            SearchView search = (SearchView) activity.findViewById(R.id.search_view);
            // The search view is expanded first; setQuery with true also submits the text.
            search.setIconified(false);
            search.setQuery(action.substring(7), true);
            settle();
        } else {
            // With no action, only the first screen is shown.
            return;
        }
        show(2);
    }

    private void show(int n) throws Exception {
        ImageSurfaceView surface = SurfaceFragment.surfaceView;
        if (surface != null && surface.scene != null && surface.isShown()) {
            createSurface();
            final Scene.Viewport vp = surface.scene.viewport;
            // A pixel of 0, transparent black, means the viewport has not yet been painted.
            waitFor(() -> { surface.scene.cache.update(vp); return vp.bitmap != null && vp.bitmap.getPixel(0, 0) != 0; });
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + n + "\n" + texts(root));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("-- dialog\n" + texts(dialog.getWindow().getDecorView()));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (surface != null && surface.isShown()) {
            int[] at = new int[2];
            surface.getLocationInWindow(at);
            // Any other code that also synchronizes on the viewport is held off while its bitmap
            // is painted.
            synchronized (surface.scene.viewport) {
                canvas.drawBitmap(surface.scene.viewport.bitmap, at[0], at[1], null);
            }
            ViewGroup parent = (ViewGroup) surface.getParent();
            // Views that come after the surface in its parent are drawn again, on top of the map
            // bitmap. Each is translated to its window position because draw paints at the view's
            // own origin.
            for (int i = parent.indexOfChild(surface) + 1; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).getLocationInWindow(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                parent.getChildAt(i).draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File file = new File("target/screen-" + n + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
