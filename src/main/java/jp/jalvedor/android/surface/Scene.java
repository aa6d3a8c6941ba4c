package jp.jalvedor.android.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A large image seen through a viewport. Scene coordinates are the image's pixels; the viewport
 * window is the scene area shown, its bitmap the screen pixels. zoom is scene units per screen
 * pixel, so the window is the bitmap size times zoom.
 */
public abstract class Scene {
    // シーン（画像全体）のサイズ
    private final Point size = new Point();

    public final Viewport viewport = new Viewport();
    public final Cache cache = new Cache();

    Scene(int width, int height) {
        size.set(width, height);
    }

    /**
     * Decodes rect (scene coordinates, within the scene) with the given inSampleSize.
     */
    protected abstract Bitmap decodeRegion(Rect rect, int sampleSize);

    public Viewport getViewport() {
        return viewport;
    }

    public void getSceneSize(Point p) {
        p.set(size.x, size.y);
    }

    /**
     * While suspended (during a fling) the cache thread decodes nothing; the last decoded area is
     * still painted at the moving window.
     */
    public void setSuspend(boolean suspend) {
        synchronized (cache) {
            cache.suspend = suspend;
            cache.notifyAll();
        }
    }

    // 表示領域
    public final class Viewport {
        // 画面サイズの描画用ビットマップ
        public Bitmap bitmap = null;
        // 表示中のシーン領域（シーン座標）
        public final Rect window = new Rect(0, 0, 0, 0);
        private float zoom = 1.0f;

        public synchronized Bitmap getBitmap() {
            return bitmap;
        }

        // Moves the window as given, even beyond the scene (drag, fling).
        public synchronized void setOrigin(int x, int y) {
            window.offsetTo(x, y);
        }

        /**
         * Moves the window and keeps it within the scene; a window larger than the scene on an
         * axis stays at 0 there. The caller reads the origin back to see how far it was pushed.
         * adjust is true for placements and false after a drag or fling; both are kept alike.
         */
        public synchronized void moveOrigin(int x, int y, boolean adjust) {
            window.offsetTo(x, y);
            keepInScene();
        }

        public synchronized void getOrigin(Point p) {
            p.set(window.left, window.top);
        }

        // シーン座標でのサイズ
        public synchronized void getSize(Point p) {
            p.set(window.width(), window.height());
        }

        // 画面（ビットマップ）のピクセルサイズ
        public synchronized void getPhysicalSize(Point p) {
            if (bitmap != null)
                p.set(bitmap.getWidth(), bitmap.getHeight());
            else
                p.set(0, 0);
        }

        public synchronized float getZoom() {
            return zoom;
        }

        /**
         * Sets zoom z, held within min and max, keeping the scene point under the screen point
         * anchor where it is.
         */
        public synchronized void setZoom(float z, float min, float max, Point anchor) {
            zoomAt(z, min, max, anchor.x, anchor.y);
        }

        // Multiplies the zoom by factor around the screen point focus.
        public synchronized void zoomBy(float factor, float min, float max, PointF focus) {
            zoomAt(zoom * factor, min, max, focus.x, focus.y);
        }

        private void zoomAt(float z, float min, float max, float ax, float ay) {
            z = Math.max(min, Math.min(max, z));
            float sx = window.left + ax * zoom;
            float sy = window.top + ay * zoom;
            zoom = z;
            int left = Math.round(sx - ax * z);
            int top = Math.round(sy - ay * z);
            int w = (bitmap != null) ? Math.round(bitmap.getWidth() * z) : 0;
            int h = (bitmap != null) ? Math.round(bitmap.getHeight() * z) : 0;
            window.set(left, top, left + w, top + h);
            keepInScene();
        }

        private void keepInScene() {
            int x = Math.max(0, Math.min(window.left, size.x - window.width()));
            int y = Math.max(0, Math.min(window.top, size.y - window.height()));
            window.offsetTo(x, y);
        }
    }

    // 表示領域のデコード結果を保持し、ビューポートのビットマップへ描く
    public final class Cache {
        public CacheThread cacheThread = null;

        private boolean suspend = false;
        private boolean requested = false;
        private Viewport target = null;

        // 最後にデコードした領域
        private Bitmap decoded = null;
        private final Rect decodedRect = new Rect();
        private int decodedSample = 0;

        // 最後にビューポートへ描いた状態
        private final Rect paintedWindow = new Rect();
        private float paintedZoom = 0.0f;
        private Bitmap paintedBitmap = null;
        private Bitmap paintedDecoded = null;

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        /**
         * Called for every frame: asks the cache thread for a decode when the last one does not
         * cover the window at the zoom's sample size, and paints the last decoded area into the
         * viewport's bitmap when the window has moved since.
         */
        public void update(Viewport viewport) {
            Rect region = new Rect();
            float z;
            synchronized (viewport) {
                region.set(viewport.window);
                z = viewport.zoom;
            }
            boolean inScene = region.intersect(0, 0, size.x, size.y);
            synchronized (this) {
                target = viewport;
                if (inScene && (decoded == null || decodedSample != sampleSize(z) || !decodedRect.contains(region))) {
                    requested = true;
                    notifyAll();
                }
            }
            paint(viewport);
        }

        // スレッドを止める
        public void stop() {
            CacheThread t = cacheThread;
            if (t == null)
                return;
            synchronized (this) {
                t.running = false;
                notifyAll();
            }
            t.interrupt();
            boolean retry = true;
            while (retry) {
                try {
                    t.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            cacheThread = null;
        }

        // The largest power of two not above zoom.
        private int sampleSize(float z) {
            int s = 1;
            while (s * 2 <= z)
                s *= 2;
            return s;
        }

        private void paint(Viewport vp) {
            Bitmap src;
            Rect srcRect = new Rect();
            synchronized (this) {
                src = decoded;
                srcRect.set(decodedRect);
            }
            synchronized (vp) {
                if (vp.bitmap == null)
                    return;
                if (vp.bitmap == paintedBitmap && src == paintedDecoded && vp.zoom == paintedZoom && vp.window.equals(paintedWindow))
                    return;
                vp.bitmap.eraseColor(Color.WHITE);
                if (src != null) {
                    float z = vp.zoom;
                    RectF dst = new RectF((srcRect.left - vp.window.left) / z, (srcRect.top - vp.window.top) / z,
                            (srcRect.right - vp.window.left) / z, (srcRect.bottom - vp.window.top) / z);
                    new Canvas(vp.bitmap).drawBitmap(src, null, dst, paint);
                }
                paintedBitmap = vp.bitmap;
                paintedDecoded = src;
                paintedZoom = vp.zoom;
                paintedWindow.set(vp.window);
            }
        }
    }

    // Decodes the scene area under the viewport whenever the cache asks for it.
    public final class CacheThread extends Thread {
        public volatile boolean running = true;
        private final Cache cache;

        public CacheThread(Cache cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            while (running) {
                Viewport vp;
                synchronized (cache) {
                    while (running && (!cache.requested || cache.suspend)) {
                        try {
                            cache.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!running)
                        break;
                    cache.requested = false;
                    vp = cache.target;
                }

                Rect region = new Rect();
                float z;
                synchronized (vp) {
                    region.set(vp.window);
                    z = vp.zoom;
                }
                if (!region.intersect(0, 0, size.x, size.y))
                    continue;
                int sample = cache.sampleSize(z);
                Bitmap b = decodeRegion(region, sample);

                synchronized (cache) {
                    cache.decoded = b;
                    cache.decodedRect.set(region);
                    cache.decodedSample = sample;
                }
                cache.paint(vp);
            }
        }
    }
}
