/*
 * Shows a scene read from an InputStream in a SurfaceView and turns touch, fling, double-tap and
 * pinch gestures into changes of the viewport's origin and zoom. onTouchEvent passes each event to
 * a GestureDetector, where only fling is acted on, then to a ScaleGestureDetector, and routes
 * down, move, up and cancel to the inner TouchController. The controller's state field is shared
 * with the fling thread and is changed under the controller's lock. surfaceCreated starts a
 * drawing thread, the scene's cache thread and the fling thread, and surfaceDestroyed stops them.
 * These threads and the listeners are only set up when setInputStream has supplied a scene before
 * surfaceCreated runs. Taps, large pans and marker clears are reported to the hosting Context
 * through the listener interfaces.
 */
package jp.jalvedor.android.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.railwaymap.R;

public class ImageSurfaceView extends SurfaceView implements GestureDetector.OnGestureListener, SurfaceHolder.Callback {
    /**
     * Called when a single tap is confirmed, with the tapped scene position rounded to whole units
     * and the zoom in effect at the tap.
     */
    public interface LoadStationInfoByPositionListener {
        void loadStationInfo(int vpx, int vpy, float z);
    }
    /**
     * Called by adjustOrigin with a point on the edge of the viewport on the side the pan went
     * toward, plus the current zoom.
     */
    public interface LoadNextSurfaceInfoListener {
        void loadNextSurface(int vpx, int vpy, float z);
    }
    /**
     * Receives a position in view pixels to mark; every caller here passes (-1, -1) to clear the
     * mark.
     */
    public interface PlotSurfaceListener {
        void plot(int x, int y);
    }
    /**
     * Declares no methods, but surfaceCreated still throws unless the Context implements it.
     */
    public interface ToastListener {
    }

    /**
     * UNTOUCHED becomes IN_TOUCH on a down, and IN_TOUCH becomes IN_MOVE once a drag covers 10
     * scene units or a pinch scales. A down while a tap timer is pending gives IN_DOUBLE_TOUCH.
     * fling() sets START_FLING, TouchThread promotes it to IN_FLING and returns it to UNTOUCHED
     * when the scroller finishes.
     */
    enum TouchState {
        UNTOUCHED,
        IN_TOUCH,
        IN_MOVE,
        START_FLING,
        IN_FLING,
        IN_DOUBLE_TOUCH
    }

    private final static String TAG = ImageSurfaceView.class.getSimpleName();

    /**
     * Created in every constructor before init, so it exists before any touch event can arrive.
     */
    final private TouchController touchController;

    // 描画対象のシーン
    InputStreamScene scene = null;

    // SurfaceView 内描画用スレッド
    private DrawThread drawThread;

    // SurfaceViewのSurfaceHolder
    private SurfaceHolder holder;

    /**
     * Non-null only between a single tap's up and the moment its 250 ms delay expires; a down that
     * finds it non-null is treated as the second tap of a double tap.
     */
    Timer tapTimer = null;
    /**
     * Created with no explicit Looper, so posted runnables run on the looper of the thread that
     * constructs the view.
     */
    Handler handler = new Handler();

    /**
     * Assigned in surfaceCreated from the Context; a touch before that finds it null.
     */
    LoadStationInfoByPositionListener loadStationInfoListener;
    private LoadNextSurfaceInfoListener loadNextSurfaceInfoListener;
    PlotSurfaceListener plotSurfaceListener;
    private ToastListener toastListener;

    // タッチイベントのコントロールクラス
    final class TouchController {
        // 現在のタッチ操作状態
        TouchState state = TouchState.UNTOUCHED;
        // ACTION_DOWN時のタッチ座標
        final Point downPoint = new Point (0, 0); // View coord.
        // ACTION_DOWN時のView原点座標
        final Point originAtDown = new Point (0, 0); // View coord.

        /**
         * Scratch buffers filled by onTouchUp and fling. The delayed tap runnable reads viewOrigin
         * again when it runs, not at the moment of the tap.
         */
        Point viewOrigin = new Point();
        Point viewSize = new Point();
        Point sceneSize = new Point();

        /**
         * fling() starts an animation on it and TouchThread reads positions from it, each on its
         * own thread.
         */
        final Scroller scroller;

        // flingスクロール用スレッド
        TouchThread touchThread;
        // Flingスクロール用のタッチスレッド

        final class TouchThread  extends Thread {
            /**
             * The controller whose state this thread polls and whose lock it shares with
             * onTouchDown and fling.
             */
            final TouchController tc;
            /**
             * Set true when run starts. Once surfaceDestroyed clears it and interrupts, the loop
             * exits after its current pass.
             */
            boolean running = false;
            TouchThread (TouchController tc) {
                this.tc = tc;
            }

            /**
             * While a fling runs, this loops without pause, moving the viewport origin to each new
             * scroller position. At other times it parks in a long sleep that only an interrupt
             * from fling() or surfaceDestroyed ends.
             */
            @Override
            public void run() {
                running = true;

                while (running) {
                    if ((tc.state == TouchState.START_FLING) || (tc.state == TouchState.IN_FLING)) {
                        // The promotion takes the lock so it cannot interleave with onTouchDown,
                        // which may have turned a fling into IN_MOVE.
                        synchronized (tc) {
                            if (tc.state == TouchState.START_FLING) {
                                tc.state = TouchState.IN_FLING;
                            }
                        }

                        // Checked again outside the lock; if a touch down took over, this pass
                        // skips the scroller and the next pass goes to sleep.
                        if (tc.state == TouchState.IN_FLING) {
                            scroller.computeScrollOffset();
                            Point p = new Point(scroller.getCurrX(), scroller.getCurrY());

                            // Plain setOrigin during the animation; the moveOrigin-based
                            // adjustment and the check for a new area run only once, at the end.
                            scene.getViewport().setOrigin(p.x, p.y);


                            if (scroller.isFinished()) {
                                // At the end of the fling this adjusts the final origin and may
                                // report an adjacent area to load. It then clears the suspend flag
                                // that fling() set.
                                ImageSurfaceView.this.adjustOrigin(p.x, p.y);

                                scene.setSuspend(false);

                                synchronized (tc) {
                                    // Only IN_FLING is reset, so a drag started by a touch during
                                    // the fling keeps its IN_MOVE state.
                                    if (tc.state == TouchState.IN_FLING) tc.state = TouchState.UNTOUCHED;
                                    try {
                                        Thread.sleep(5);
                                    } catch (InterruptedException e) {
                                    }
                                }

                            }
                        }
                    } else {
                        try {
                            // Parks until fling() or surfaceDestroyed interrupts this thread; the
                            // loop then re-reads the state and the running flag.
                            Thread.sleep(Integer.MAX_VALUE);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

        }

        TouchController(Context context) {
            scroller = new Scroller(context);
        }

        /**
         * A down during a fling turns it into a drag from the current origin, and TouchThread
         * stops applying the scroller. A down while a tap timer is pending cancels that single-tap
         * report and marks a double touch. Any other down begins a plain touch. In each case the
         * down position and the viewport origin are stored as the anchor for later moves.
         */
        final boolean onTouchDown(MotionEvent e) {
            // Clears the suspend flag even when no fling was running.
            scene.setSuspend(false);

            synchronized (this) {
                // タッチリスナーに対象を通知
                plotSurfaceListener.plot(-1, -1);

                if (state == TouchState.IN_FLING) {
                    state = TouchState.IN_MOVE;
                } else if (tapTimer != null){
                    String.format("Touch down tap timer cancel");
                    tapTimer.cancel();
                    tapTimer.purge();
                    tapTimer = null;
                    state = TouchState.IN_DOUBLE_TOUCH;
                } else {
                    String.format("Touch down tap timer has gone");
                    state = TouchState.IN_TOUCH;
                }
                downPoint.x = (int) e.getX();
                downPoint.y = (int) e.getY();
                Point pView = new Point();
                scene.getViewport().getOrigin(pView);
                originAtDown.set(pView.x, pView.y);
            }

            return true;
        }

        /**
         * Works only in IN_TOUCH or IN_MOVE. The finger's offset from the down point is scaled by
         * zoom into scene units and subtracted from the origin stored at the down. For example,
         * with zoom 2 and origin (500,400) at the down, a move from (100,100) to (130,110) gives a
         * delta of (60,20), a new origin of (440,380) and a distance of about 63.2, which switches
         * the state to IN_MOVE.
         */
        final boolean onTouchMove(MotionEvent e) {
            if ((state == TouchState.IN_TOUCH) || (state == TouchState.IN_MOVE)) {
                float zoom = scene.getViewport().getZoom();
                float xDiff = (e.getX() - downPoint.x) * zoom;
                float yDiff = (e.getY() - downPoint.y) * zoom;
                float xView = originAtDown.x - xDiff;
                float yView = originAtDown.y - yDiff;

                // Measured in scene units, so at zoom 2 the 10-unit threshold below is 5 view
                // pixels.
                double distance = Math.sqrt(Math.abs(Math.pow(xDiff, 2)) + Math.abs(Math.pow(yDiff, 2)));

                String.format("move event=(%.2f,%.2f) zoom=%.2f viewDown=(%d,%d) delta=(%.2f,%.2f) distance=%.2f new=(%.2f,%.2f)",
                        e.getX(), e.getY(), zoom,
                        downPoint.x, downPoint.y,
                        xDiff, yDiff, distance,
                        xView, yView);


                if (distance >= 10) {
                    state = TouchState.IN_MOVE;
                }

                // The origin is set without adjustment during the drag; onTouchUp applies
                // adjustOrigin once the finger lifts.
                scene.getViewport().setOrigin((int) xView, (int) yView);

                ImageSurfaceView.this.invalidate();

            }

            return true;
        }

        /**
         * Handles three cases. A plain touch schedules a delayed tap report. The second tap of a
         * double tap changes the zoom. The end of a drag sets the final origin through
         * adjustOrigin. Other states, such as a running fling, are left unchanged.
         */
        final boolean onTouchUp(MotionEvent e) {
            if ((state == TouchState.IN_TOUCH) || (state == TouchState.IN_DOUBLE_TOUCH)) {

                final float fx = e.getX();
                final float fy = e.getY();

                final float zoom = scene.getViewport().getZoom();
                scene.getViewport().getOrigin(viewOrigin);
                scene.getViewport().getSize(viewSize);
                scene.getSceneSize(sceneSize);

                // View pixels are mapped to scene units as origin + pixel × zoom. For example,
                // origin (500,400), zoom 2 and a tap at (30,40) give the scene point (560,480).
                final float sceneX = viewOrigin.x + (fx * zoom);
                final float sceneY = viewOrigin.y + (fy * zoom);
                String.format("up event(%.2f,%.2f) zoom=%.2f " +
                        "viewOrigin=(%d,%d) viewSize=(%d,%d) sceneSize(%d,%d) " +
                        "p=(%.2f,=%.2f)",
                        fx, fy, zoom,
                        viewOrigin.x, viewOrigin.y, viewSize.x, viewSize.y, sceneSize.x, sceneSize.y,
                        sceneX, sceneY);

                if (state == TouchState.IN_TOUCH) {
                    // Uses a daemon Timer with a 250 ms delay. If no down cancels it first, its
                    // task posts a runnable to the handler, and that runnable clears tapTimer and
                    // reports the tap.
                    tapTimer = new Timer(true);
                    tapTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (tapTimer != null) {
                                                        tapTimer.cancel();
                                                        tapTimer.purge();
                                                        tapTimer = null;
                                                    }
                                                    // Converts the scene point back to view pixels. With
                                                    // the example above and viewOrigin unchanged, this
                                                    // gives (560-500)/2 = 30 and (480-400)/2 = 40, the
                                                    // tapped pixel.
                                                    plotSurfaceListener.plot(
                                                            (int) ((sceneX - viewOrigin.x) / zoom),
                                                            (int) ((sceneY - viewOrigin.y) / zoom));
                                                    loadStationInfoListener.loadStationInfo(Math.round(sceneX), Math.round(sceneY), zoom);
                                                }
                                            });

                                }
                            }, 250);

                    String.format("Touch up tap timer start");
                } else {
                    // Lowers the zoom value by the configured step, anchored at the tapped pixel.
                    // By the mapping above, a lower value means fewer scene units per pixel.
                    Point pZoomTo = new Point((int) fx, (int) fy);
                    scene.getViewport().setZoom(zoom - getZoomDif(), getZoomMin(), getZoomMax(), pZoomTo);
                }

                state = TouchState.UNTOUCHED;

            } else if (state == TouchState.IN_MOVE) {
                // Recomputes the final origin from the up position, the same way onTouchMove does.
                float zoom = scene.getViewport().getZoom();
                float xDiff = (e.getX() - downPoint.x) * zoom;
                float yDiff = (e.getY() - downPoint.y) * zoom;
                float xView = originAtDown.x - xDiff;
                float yView = originAtDown.y - yDiff;
                double distance = Math.sqrt(Math.abs(Math.pow(xDiff, 2)) + Math.abs(Math.pow(yDiff, 2)));

                String.format("move event=(%.2f,%.2f) zoom=%.2f viewDown=(%d,%d) delta=(%.2f,%.2f) distance=%.2f new=(%.2f,%.2f)",
                        e.getX(), e.getY(), zoom,
                        downPoint.x, downPoint.y,
                        xDiff, yDiff, distance,
                        xView, yView);

                // Unlike the moves, the final origin goes through adjustOrigin, which uses
                // moveOrigin and may request an adjacent area.
                ImageSurfaceView.this.adjustOrigin((int) xView, (int) yView);

                state = TouchState.UNTOUCHED;

            }
            return true;
        }

        /**
         * IN_DOUBLE_TOUCH and the fling states are not reset here; the fling states are returned
         * to UNTOUCHED by TouchThread.
         */
        final boolean onTouchCancel(MotionEvent e) {
            if ((state == TouchState.IN_TOUCH) || (state == TouchState.IN_MOVE)) {
                state = TouchState.UNTOUCHED;
            }

            return true;

        }

        /**
         * Finger velocity is negated and scaled by zoom, because moving content right moves the
         * origin left in scene units. Bounds run from minus the viewport size to the scene size,
         * so the origin can travel until the scene just leaves view. The interrupt wakes
         * TouchThread to run the animation.
         */
        final boolean fling(float vx, float vy) {
            scene.getViewport().getOrigin(viewOrigin);
            scene.getViewport().getSize(viewSize);
            scene.getSceneSize(sceneSize);

            final float zoom = scene.getViewport().getZoom();

            synchronized (this) {
                state = TouchState.START_FLING;

                // Set for the length of the fling and cleared by TouchThread when the scroller
                // finishes, or by the next touch down.
                scene.setSuspend(true);

                plotSurfaceListener.plot(-1, -1);

                int xMin = -viewSize.x;
                int xMax = sceneSize.x;
                int yMin = -viewSize.y;
                int yMax = sceneSize.y;

                scroller.fling(viewOrigin.x, viewOrigin.y,
                        (int)(-vx * zoom), (int)(-vy * zoom),
                        xMin, xMax, yMin, yMax);

                String.format("scroller.fling start=(%d,%d) velocity=(%d,%d) min=(%d,%d) max=(%d,%d)",
                        viewOrigin.x, viewOrigin.y,
                        (int)(-vx * zoom), (int)(-vy * zoom),
                        xMin, xMax, yMin, yMax);
                touchThread.interrupt();
            }

            return true;
        }
    }

    /**
     * All three constructors keep the Context, which surfaceCreated casts to the listener
     * interfaces and the zoom getters use to read resources.
     */
    public ImageSurfaceView(Context context) {
        super(context);
        this.context = context;

        touchController = new TouchController(context);

        init(context);
    }

    public ImageSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        touchController = new TouchController(context);

        init(context);
    }

    private Context context;
    public ImageSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        touchController = new TouchController(context);
        init(context);
    }

    /**
     * Registers this view as the gesture listener and the surface callback, and creates a separate
     * listener for pinch scaling.
     */
    private void init(Context context) {
        // タッチイベント
        gestureDetector = new GestureDetector(context, this);

        // SurfaceHolderの取得
        holder = getHolder();

        // Transparencyの設定
        //今回使用するピクセルフォーマットの詳しい情報は「PixelFormat」を参照
        //TRANSLUCENT：半透明
        //TRANSPARENT: 透明
        //RGBA_8888、RGB_565など→色数
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        //コールバック登録をする
        getHolder().addCallback(this);

        // for scale operation
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Time of the last onScale call. Moves within moveDelayMs of it are ignored, so lifting the
     * fingers after a pinch does not pan.
     */
    private long lastScaleTime = 0;
    private long moveDelayMs = 500;

    /**
     * Replaces the scene only; its threads are started by surfaceCreated, so a scene set after the
     * surface exists gets none.
     */
    public void setInputStream(InputStream is) throws IOException {
        scene = new InputStreamScene(is);

    }

    public void setViewport(Point vp) {
        Point pCurrent = new Point();
        scene.getViewport().getSize(pCurrent);
        String.format("setViewport vpx=%d vpy=%d", vp.x, vp.y);

        // Passes true as the third argument, unlike adjustOrigin and setViewportNoAdjust.
        scene.getViewport().moveOrigin(vp.x, vp.y, true);
    }

    /**
     * Sets the origin directly, with none of the moveOrigin handling.
     */
    public void setViewportNoAdjust(Point vp) {
        Point pCurrent = new Point();
        scene.getViewport().getSize(pCurrent);
        String.format("setViewport vpx=%d vpy=%d", vp.x, vp.y);

        scene.getViewport().setOrigin(vp.x, vp.y);
    }

    /**
     * Returns false and leaves point untouched when no scene is set.
     */
    public final boolean fillViewportOrigin(Point point) {
        if (scene != null) {
            scene.getViewport().getOrigin(point);
            return true;
        } else
            return false;
    }

    /**
     * Reads the minimum and the multiplier from resources on each call and returns their product;
     * for example, 0.5 and 2 give a limit of 1.0.
     */
    public float getZoomMin() {
        TypedValue tvMin = new TypedValue();
        context.getResources().getValue(R.dimen.surface_zoom_min, tvMin, true);
        float zoomMin = tvMin.getFloat();

        TypedValue tvMul = new TypedValue();
        context.getResources().getValue(R.dimen.surface_zoom_multiplier, tvMul, true);
        float zoomMultiplier = tvMul.getFloat();

        String.format("getZoomMin zoomMin=%.2f zoomMultiplier=%.1f zoomMin2=%.2f",
                zoomMin, zoomMultiplier, zoomMin * zoomMultiplier);

        return zoomMin * zoomMultiplier;
    }

    /**
     * Same scheme as getZoomMin, with the maximum resource.
     */
    public float getZoomMax() {
        TypedValue tvMax = new TypedValue();
        context.getResources().getValue(R.dimen.surface_zoom_max, tvMax, true);
        float zoomMax = tvMax.getFloat();

        TypedValue tvMul = new TypedValue();
        context.getResources().getValue(R.dimen.surface_zoom_multiplier, tvMul, true);
        float zoomMultiplier = tvMul.getFloat();

        String.format("getZoomMax zoomMax=%.2f zoomMultiplier=%.1f zoomMax2=%.2f",
                zoomMax, zoomMultiplier, zoomMax * zoomMultiplier);

        return zoomMax * zoomMultiplier;
    }

    public float getZoom() {
        return scene.getViewport().getZoom();
    }

    /**
     * The step used by double tap and toggleZoom, likewise scaled by the shared multiplier.
     */
    public float getZoomDif() {
        TypedValue tvDif = new TypedValue();
        context.getResources().getValue(R.dimen.surface_zoom_dif, tvDif, true);
        float zoomDif = tvDif.getFloat();

        TypedValue tvMul = new TypedValue();
        context.getResources().getValue(R.dimen.surface_zoom_multiplier, tvMul, true);
        float zoomMultiplier = tvMul.getFloat();

        String.format("getZoomDif zoomDif=%.2f zoomMultiplier=%.1f zoomDif2=%.2f",
                zoomDif, zoomMultiplier, zoomDif * zoomMultiplier);

        return zoomDif * zoomMultiplier;
    }

    /**
     * A pending zoom for applyViewportZoom; 0.0 means none. It is reset to 0 once applied.
     */
    private float zoomTo = 0.0f;

    // surfaceChanged時のViewportのサイズ
    private int viewWidth = 0;
    private int viewHeight = 0;

    public float getZoomTo() {
        String.format("getZoomTo zoomTo=%.2f", zoomTo);
        return zoomTo;
    }

    public void setZoomTo(float z) {
        String.format("setZoomTo z=%.2f", z);
        zoomTo = z;
    }

    /**
     * zoomDir sets the direction and size of the step. For example, zoom 2, step 0.5 and zoomDir
     * -1 give 1.5, applied around the centre of the view.
     */
    public final void toggleZoom(float zoomDir) {
        plotSurfaceListener.plot(-1, -1);
        float z = scene.getViewport().getZoom();
        float z2 = z + getZoomDif() * zoomDir;
        String.format("toggleZoom z=%.2f zoomDir=%.2f z2=%.2f", z, zoomDir, z2);
        applyZoom(z2);
    }

    /**
     * Runs with plot false from surfaceChanged. If zoomTo is pending, it applies that zoom and
     * re-centres on the old origin. Otherwise it reapplies the current zoom with the limits and
     * runs the origin through moveOrigin. In both cases pPlot is where the old origin now falls in
     * view pixels.
     */
    public final void applyViewportZoom(boolean plot) {

        // Viewportのサイズ
        int vw = viewWidth;
        int vh = viewHeight;

        Point pOrg0 = new Point();
        fillViewportOrigin(pOrg0);
        String.format("applyViewportZoom width=%d height=%d pOrg=(%d,%d) zoomTo=%.2f",
                vw, vh, pOrg0.x, pOrg0.y, zoomTo);
        Point pPlot = pOrg0;

        if (zoomTo != 0.0f) {
            Point anchor = new Point(0, 0);
            scene.getViewport().setZoom(zoomTo, getZoomMin(), getZoomMax(), anchor);

            float z0 = scene.getViewport().getZoom();
            zoomTo = 0.0f;
            String.format("applyViewportZoom 1 zoomed zoom=%.2f zp=(%d,%d)",
                    z0, anchor.x, anchor.y);

            // Moves the origin back by half the view size in scene units, so the old origin
            // becomes the view centre. For example, origin (1000,800), view 400×300 and zoom 2
            // give (600,500).
            Point pOrg = new Point((int)(pOrg0.x - ((vw / 2) * z0)), (int)(pOrg0.y - ((vh / 2) * z0)));

            scene.getViewport().moveOrigin(pOrg.x, pOrg.y, true);


            Point pOrg1 = new Point();
            fillViewportOrigin(pOrg1);
            // Converts the old origin to view pixels against the adjusted origin; with the example
            // above and no adjustment this gives (200,150), the centre.
            pPlot = new Point((int)((pOrg0.x - pOrg1.x) / z0), (int)((pOrg0.y - pOrg1.y) / z0));

            String.format("applyViewportZoom 1 origin moved pOrgTo=(%d,%d) pOrgRes=(%d,%d) pPlot=(%d,%d)",
                    pOrg.x, pOrg.y, pOrg1.x, pOrg1.y, pPlot.x, pPlot.y);

        } else {
            float z0 = scene.getViewport().getZoom();
            Point anchor = new Point(0, 0);

            scene.getViewport().setZoom(z0, getZoomMin(), getZoomMax(), anchor);
            String.format("applyViewportZoom 2 zoomed zoom=%.2f zp=(%d,%d)",
                    z0, anchor.x, anchor.y);

            Point pOrg = new Point(pOrg0.x, pOrg0.y);
            scene.getViewport().moveOrigin(pOrg.x, pOrg.y, true);

            Point pOrg1 = new Point();
            fillViewportOrigin(pOrg1);
            pPlot = new Point((int)((pOrg0.x - pOrg1.x) / z0), (int)((pOrg0.y - pOrg1.y) / z0));

            String.format("applyViewportZoom 2 origin moved pOrgTo=(%d,%d) pOrgRes=(%d,%d) pPlot=(%d,%d)",
                    pOrg.x, pOrg.y, pOrg1.x, pOrg1.y, pPlot.x, pPlot.y);
        }

        // With plot false the mark is cleared instead.
        if (plot)
            plotSurfaceListener.plot(pPlot.x, pPlot.y);
        else
            plotSurfaceListener.plot(-1, -1);

    }

    // 表示領域の中心を基点にズームする
    private void applyZoom(float z) {
        // Anchors the zoom at the centre of the viewport's physical size, for example (200,150)
        // for a 400×300 size.
        Point vps = new Point();
        scene.getViewport().getPhysicalSize(vps);
        int x = vps.x / 2;
        int y = vps.y / 2;
        String.format("applyZoom vps=(%d,%d),x=%d,y=%d,z=%.2f", vps.x, vps.y, x, y, z);

        scene.getViewport().setZoom(z, getZoomMin(), getZoomMax(), new Point(x, y));
        scene.getViewport().getZoom();
    }

    // タッチイベント-----------------------------------

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false from these callbacks lets onTouchEvent handle the event itself.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // When this returns true, onTouchEvent returns at once, so the ACTION_UP that ends a fling
        // reaches neither the scale detector nor onTouchUp.
        return touchController.fling(velocityX, velocityY);
    }

    /** スケールリスナー */
    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private PointF focusPoint = new PointF();

        /* ==============================================================
         * コンストラクタ
         * ============================================================== */
        private ScaleListener() {
            super();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The viewport is zoomed by the inverse of the scale factor. For example, fingers
            // spreading by 1.25 give zoomBy(0.8) around the focus point, so fewer scene units fit
            // per pixel.
            float factor = detector.getScaleFactor();

            if ((factor != 0.0f) && (factor != 1.0f)) {
                // Marks the gesture as a move, so the later up is handled as the end of a drag
                // rather than as a tap.
                touchController.state = TouchState.IN_MOVE;
                float f = 1.0f / factor;
                focusPoint.set(detector.getFocusX(), detector.getFocusY());
                scene.getViewport().zoomBy(f, getZoomMin(), getZoomMax(), focusPoint);

                invalidate();
            }

            // Updated on every call, including factors of 0 or 1 that change nothing.
            lastScaleTime = System.currentTimeMillis();

            return true;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The gesture detector sees each event first; only a consumed fling stops further
        // handling.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        scaleDetector.onTouchEvent(event);

        // 画面イベント処理
        int action = event.getAction();
        int actionId = action & MotionEvent.ACTION_MASK;
        switch ( actionId ) {
            case MotionEvent.ACTION_DOWN :
                return touchController.onTouchDown(event);

            case MotionEvent.ACTION_MOVE :
                // Moves during a pinch, and for moveDelayMs after its last step, go to the base
                // class instead of panning.
                if (scaleDetector.isInProgress() || (System.currentTimeMillis() - lastScaleTime < moveDelayMs)) {
                    break;
                }

                return touchController.onTouchMove(event);

            case MotionEvent.ACTION_UP :
                return touchController.onTouchUp(event);

            case MotionEvent.ACTION_CANCEL :
                return touchController.onTouchCancel(event);

        }

        // Reached by pointer down and up actions, other actions and suppressed moves.
        return super.onTouchEvent(event);
    }

    // 移動距離が表示領域の1/3以上なら、移動方向の隣接領域の読み込みを通知する
    private void adjustOrigin(int vx, int vy) {
        // Moves the origin with moveOrigin and false, then measures how far the resulting origin
        // lies from the requested one. If that gap is at least a third of the viewport's shorter
        // side, it reports the edge point on the side of the larger axis. For example, in a
        // 900×600 viewport the threshold is 200; a request of (100,0) that ends at (400,0) gives
        // 300, "left", and a page point of (400, 300).
        Point eP = new Point(vx, vy);
        scene.getViewport().moveOrigin(eP.x, eP.y, false);

        Point po = new Point();
        scene.getViewport().getOrigin(po);
        float z = scene.getViewport().getZoom();

        double distance = Math.sqrt(Math.abs(Math.pow(po.x - eP.x, 2)) + Math.abs(Math.pow(po.y - eP.y, 2)));

        Point vSize = new Point();
        scene.getViewport().getSize(vSize);

        boolean pageNew = false;
        // Integer division, so a shorter side of 599 gives a threshold of 199.
        if (vSize.y < vSize.x) {
            if (distance >= vSize.y / 3)
                pageNew = true;
        } else {
            if (distance >= vSize.x / 3)
                pageNew =true;
        }

        String.format("adjustOrigin p=(%d,%d) pAdj=(%d,%d) distance=%.2f z=%.2f pageNew=%s viewportSize=(%d,%d)",
                vx, vy,
                po.x, po.y,
                distance,
                z,
                pageNew ? "Y" : "N",
                vSize.x, vSize.y);

        if (pageNew) {

            Point pc = new Point(po.x + vSize.x / 2, po.y + vSize.y / 2);
            Point pPage;
            String sPageDir;
            // The axis with the larger gap wins; on a tie the horizontal branch is taken.
            if (Math.abs(po.y - eP.y) > Math.abs(po.x - eP.x)) {
                if (po.y > eP.y) {
                    sPageDir = "top";
                    pPage = new Point(eP.x + vSize.x / 2, po.y);
                } else {
                    sPageDir = "bottom";
                    pPage = new Point(eP.x + vSize.x / 2, po.y + vSize.y);
                }
            } else {
                if (po.x > eP.x) {
                    sPageDir = "left";
                    pPage = new Point(po.x, eP.y + vSize.y / 2);
                } else {
                    sPageDir = "right";
                    pPage = new Point(po.x + vSize.x, eP.y + vSize.y / 2);
                }
            }

            String.format("adjustOrigin sPageDir=%s pPage=(%d,%d)",
            sPageDir, pPage.x, pPage.y);

            loadNextSurfaceInfoListener.loadNextSurface(pPage.x, pPage.y, z);
        }

    }

    // SurfaceViewの管理----------------------------------------

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Recreates the backing bitmap at the new size under the viewport's lock, the same lock
        // DrawThread holds while drawing it. The window keeps its left and top and takes the new
        // size. The stored size then feeds applyViewportZoom, which re-centres any pending zoom.
        if (scene != null) {
            // 描画用ビットマップを新しいサイズで作り直す
            Scene.Viewport viewport = scene.getViewport();
            synchronized (viewport) {
                if (viewport.bitmap != null) {
                    viewport.bitmap.recycle();
                    viewport.bitmap = null;
                }
                // RGB_565 stores no alpha, even though the holder format is TRANSLUCENT.
                viewport.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                viewport.window.set(viewport.window.left, viewport.window.top,
                        viewport.window.left + width, viewport.window.top + height);
            }
            viewWidth = width;
            viewHeight = height;

            applyViewportZoom(false);
        }
    }

    // SurfaceView の生成時逃すと大元から呼ばれる
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // start scene animation
        if (scene != null) {

            // 描画更新スレッド
            drawThread = new DrawThread( holder );
            // running is set before start so the loop's first check passes.
            drawThread.setName("drawThread");
            drawThread.running = true;
            drawThread.start();

            // キャッシュスレッドを起動し直す
            Scene.Cache cache = scene.cache;
            // A cache thread left from an earlier surface is signalled to stop and dropped before
            // a new one is made.
            if (cache.cacheThread != null) {
                String.format("Cache.start cacheThread!=null");
                cache.cacheThread.running = false;
                cache.cacheThread.interrupt();
                cache.cacheThread = null;
            }
            cache.cacheThread = scene.new CacheThread(cache);
            cache.cacheThread.setName("cacheThread");
            cache.cacheThread.start();
            String.format("Cache.start done");

            // A new fling thread is made each time the surface is created, because
            // surfaceDestroyed joins and drops the old one.
            touchController.touchThread = touchController.new TouchThread(touchController);
            touchController.touchThread.setName("touchThread");
            touchController.touchThread.start();

            // The threads are already running when these checks run. A Context that lacks any of
            // the four interfaces causes a ClassCastException.
            if (context instanceof LoadStationInfoByPositionListener) {
                loadStationInfoListener = (LoadStationInfoByPositionListener) context;
            } else {
                throw new ClassCastException("activity が LoadStationInfo を実装していません.");
            }

            if (context instanceof LoadNextSurfaceInfoListener) {
                loadNextSurfaceInfoListener = (LoadNextSurfaceInfoListener) context;
            } else {
                throw new ClassCastException("activity が LoadNextSurfaceInfoListener を実装していません.");
            }

            if (context instanceof PlotSurfaceListener) {
                plotSurfaceListener = (PlotSurfaceListener) context;
            } else {
                throw new ClassCastException("activity が PlotSurfaceListener を実装していません.");
            }

            if (context instanceof ToastListener) {
                toastListener = (ToastListener) context;
            } else {
                throw new ClassCastException("activity が ToastListener を実装していません.");
            }

        }
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        // stop scene animation before surface be destroyed.
        if (scene != null) {
            // Shutdown runs in this order: the fling thread is stopped and joined, the cache is
            // stopped, the draw thread is stopped and joined, and the scene is dropped. Each join
            // retries after an interrupt until the thread has ended. The draw thread is not
            // interrupted, so its join waits up to one sleep period.
            touchController.touchThread.running = false;
            touchController.touchThread.interrupt();

            boolean retry = true;
            while(retry) {
                try {
                    touchController.touchThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }

            touchController.touchThread = null;

            scene.cache.stop();

            drawThread.running = false;
            retry = true;
            while(retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }

            // With the scene gone, surfaceCreated starts nothing until setInputStream provides a
            // new one.
            scene = null;

        }
    }

    // 画面再描画スレッド
    final class DrawThread extends Thread {
        /**
         * Checked once per pass; cleared by surfaceDestroyed.
         */
        boolean running = false;
        private SurfaceHolder holder;

        /**
         * コンストラクタ
         * @params holder 対象のSurfaceHolder
         */
        public DrawThread( SurfaceHolder holder ) {
            super();
            this.holder = holder;
        }

        /**
         * Each pass sleeps briefly and then locks the canvas. Under the holder's lock it lets the
         * cache update the viewport, then draws the viewport bitmap at the top-left under the
         * viewport's lock. The canvas is posted in finally, so the surface is released even if the
         * update throws.
         */
        public final void run() {
            Canvas canvas;

            while ( this.running ) {
                try {
                    int sleepMs = 4;
                    // The pause is 4 ms, or 500 ms on the JELLY_BEAN_MR2 API level.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2)
                        sleepMs = 500;

                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                }

                // 0.004sec

                canvas = null;
                try{

                    // lockCanvas can return null, for example when the surface is not ready; that
                    // pass then draws nothing.
                    canvas = holder.lockCanvas();
                    if ( canvas != null ) {
                        synchronized( holder ) {


                            final Scene.Viewport vp = scene.viewport;
                            scene.cache.update(vp);

                            synchronized (vp)
                            {
                                if (canvas != null && vp.bitmap != null)
                                    canvas.drawBitmap(vp.bitmap, 0, 0, null);
                            }
                        }
                    }

                } finally {
                    // 描画が終わったらSurfaceを解放する
                    if ( canvas != null ) {
                        holder.unlockCanvasAndPost( canvas );
                    }
                }
            }
        }
    }

}
