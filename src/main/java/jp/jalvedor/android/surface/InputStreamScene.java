package jp.jalvedor.android.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * A scene over one image read once from a stream (the base asset followed by the area file,
 * together one PNG). The stream may be closed once the constructor returns.
 */
public class InputStreamScene extends Scene {
    private final BitmapRegionDecoder decoder;
    private final BitmapFactory.Options options = new BitmapFactory.Options();

    public InputStreamScene(InputStream inputStream) throws IOException {
        this(BitmapRegionDecoder.newInstance(inputStream, false));
    }

    private InputStreamScene(BitmapRegionDecoder decoder) {
        super(decoder.getWidth(), decoder.getHeight());
        this.decoder = decoder;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * The last position of the scene, its width and height: compared with the stored one to tell
     * whether the map's size changed.
     */
    public void getLastPosition(Point p) {
        getSceneSize(p);
    }

    @Override
    protected Bitmap decodeRegion(Rect rect, int sampleSize) {
        options.inSampleSize = sampleSize;
        return decoder.decodeRegion(rect, options);
    }
}
