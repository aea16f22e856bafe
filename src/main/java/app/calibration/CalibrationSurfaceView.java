/*
 * A SurfaceView that shows calibration targets for one of three calibration activities, chosen by
 * the constructor overload, and drives a DrawThread of the same mode. drawTouchTarget paints the
 * target for the activity's current state into the draw thread's off-screen canvas and raises
 * touchPending so the thread copies it to the screen. As the holder's callback, it starts the draw
 * thread when the surface is created, first replacing one that has terminated. It stops and joins
 * that thread when the surface is destroyed. Each surface creation also schedules an
 * FpsTickRunnable of the same mode 500 ms later.
 */
package app.calibration;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cybevel.android.egalaxcalibrator.Calib25Pts;
import com.cybevel.android.egalaxcalibrator.Calib4Pts;
import com.cybevel.android.egalaxcalibrator.Calib9Pts;

// Surface view that draws the calibration targets through a DrawThread
public final class CalibrationSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Set by the constructor overload and never changed; drawTouchTarget and the surface callbacks
     * branch on it, and it decides which class activity is cast to.
     */
    public final int mode; // 0=25Pts, 1=4Pts, 2=9Pts
    /**
     * Typed as Thread, but every assignment here stores a DrawThread. It is swapped for a new one
     * in surfaceCreated when found TERMINATED, because a Java Thread cannot be started twice.
     */
    public Thread renderThread;
    /**
     * Shared and mutable: drawTouchTarget sets its colour back to blue before each use.
     */
    public final Paint targetPaint;
    public final Paint textPaint;
    /**
     * The same instance is removed and reposted in surfaceCreated, so repeated creations leave at
     * most one pending tick from this view.
     */
    public final Runnable fpsTicker;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so fpsTicker
     * runs on that thread.
     */
    public final Handler handler = new Handler();
    public final Activity activity;

    // Constructor for 25Pts (mode=0)
    public CalibrationSurfaceView(Calib25Pts activity, Calib25Pts context) {
        // context goes to the SurfaceView superclass, while activity is kept for the casts in
        // drawTouchTarget and FpsTickRunnable.
        super(context);
        this.mode = 0;
        this.activity = activity;
        this.fpsTicker = new FpsTickRunnable(this, 0);

        // Blue circle paint
        targetPaint = new Paint();
        targetPaint.setAntiAlias(true);
        targetPaint.setDither(true);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeJoin(Paint.Join.ROUND);
        targetPaint.setStrokeCap(Paint.Cap.ROUND);
        targetPaint.setStrokeWidth(2f);
        targetPaint.setColor(Color.BLUE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // One thirtieth of the screen width in integer division: width 1280 gives 42, since
        // 1280/30 = 42.67 is truncated before the float conversion.
        textPaint.setTextSize(Calib25Pts.screenWidth / 30);

        SurfaceHolder holder = getHolder();
        // Registering the callback is what later makes surfaceCreated start renderThread; the
        // thread is only built here, not started.
        holder.addCallback(this);
        // Built before any surface exists, so its bitmap uses the static screen size rather than
        // the measured view size.
        renderThread = new DrawThread(this, holder);
        setFocusable(true);
    }

    // Constructor for 4Pts (mode=1)
    public CalibrationSurfaceView(Calib4Pts activity, Calib4Pts context) {
        super(context);
        this.mode = 1;
        this.activity = activity;
        this.fpsTicker = new FpsTickRunnable(this, 1);

        // Blue circle paint
        targetPaint = new Paint();
        targetPaint.setAntiAlias(true);
        targetPaint.setDither(true);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeJoin(Paint.Join.ROUND);
        targetPaint.setStrokeCap(Paint.Cap.ROUND);
        targetPaint.setStrokeWidth(2f);
        targetPaint.setColor(Color.BLUE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Same size rule as mode 0, taken from Calib4Pts.screenWidth.
        textPaint.setTextSize(Calib4Pts.screenWidth / 30);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // The (byte) 0 argument picks the mode 1 DrawThread overload.
        renderThread = new DrawThread(this, holder, (byte) 0);
        setFocusable(true);
    }

    // Constructor for 9Pts (mode=2)
    public CalibrationSurfaceView(Calib9Pts activity, Calib9Pts context) {
        super(context);
        this.mode = 2;
        this.activity = activity;
        this.fpsTicker = new FpsTickRunnable(this, 2);

        // Blue circle paint
        targetPaint = new Paint();
        targetPaint.setAntiAlias(true);
        targetPaint.setDither(true);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeJoin(Paint.Join.ROUND);
        targetPaint.setStrokeCap(Paint.Cap.ROUND);
        targetPaint.setStrokeWidth(2f);
        targetPaint.setColor(Color.BLUE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Calib9Pts.screenWidth / 30);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // The (char) 0 argument picks the mode 2 DrawThread overload.
        renderThread = new DrawThread(this, holder, (char) 0);
        setFocusable(true);
    }

    /**
     * Redraws the whole off-screen frame for the point indexed by the activity's state. drawStatus
     * first wipes the buffer to white and writes the prompt. Then a blue circle of radius 40 is
     * drawn, with four 40-pixel ticks crossing it at its left, right, top and bottom edges, and a
     * small dot of radius 2 at the centre. touchPending is raised last to hand the finished frame
     * to DrawThread.run. state must be a valid index into the point array, or the lookup throws.
     */
    public final void drawTouchTarget() {
        switch (mode) {
            case 0: {
                DrawThread rt = (DrawThread) renderThread;
                Calib25Pts pts = (Calib25Pts) activity;
                // Mode 0 reads screenPoints; the other modes read targetPoints.
                float x = pts.screenPoints[pts.state].x;
                float y = pts.screenPoints[pts.state].y;
                rt.drawStatus(rt.bufferCanvas, false);
                CalibrationSurfaceView csv = (CalibrationSurfaceView) rt.view;
                csv.targetPaint.setColor(Color.BLUE);
                // For a target at (100, 200), the circle's box is (60,160)-(140,240). The left
                // tick then runs from x=40 to x=80 at y=200, and the top tick from y=140 to y=180
                // at x=100.
                RectF c = new RectF(x - 40, y - 40, x + 40, y + 40);
                rt.bufferCanvas.drawOval(c, csv.targetPaint);
                rt.bufferCanvas.drawLine(c.left - 20, (c.top + c.bottom) / 2, c.left + 20, (c.top + c.bottom) / 2, csv.targetPaint);
                rt.bufferCanvas.drawLine(c.right - 20, (c.top + c.bottom) / 2, c.right + 20, (c.top + c.bottom) / 2, csv.targetPaint);
                rt.bufferCanvas.drawLine((c.left + c.right) / 2, c.top - 20, (c.left + c.right) / 2, c.top + 20, csv.targetPaint);
                rt.bufferCanvas.drawLine((c.left + c.right) / 2, c.bottom - 20, (c.left + c.right) / 2, c.bottom + 20, csv.targetPaint);
                // Reuses the same RectF for the centre dot, a 4 by 4 box around the target point.
                c.set(x - 2, y - 2, x + 2, y + 2);
                rt.bufferCanvas.drawOval(c, csv.targetPaint);
                // Raised only after all drawing into bufferCanvas, so the copy it requests is of
                // the finished frame.
                rt.touchPending = true;
                break;
            }
            case 1: {
                DrawThread rt = (DrawThread) renderThread;
                Calib4Pts pts = (Calib4Pts) activity;
                // Mode 1 takes its point from the Calib4Pts targetPoints; the drawing below is
                // identical to mode 0.
                float x = pts.targetPoints[pts.state].x;
                float y = pts.targetPoints[pts.state].y;
                rt.drawStatus(rt.bufferCanvas, false);
                CalibrationSurfaceView csv = (CalibrationSurfaceView) rt.view;
                csv.targetPaint.setColor(Color.BLUE);
                RectF c = new RectF(x - 40, y - 40, x + 40, y + 40);
                rt.bufferCanvas.drawOval(c, csv.targetPaint);
                rt.bufferCanvas.drawLine(c.left - 20, (c.top + c.bottom) / 2, c.left + 20, (c.top + c.bottom) / 2, csv.targetPaint);
                rt.bufferCanvas.drawLine(c.right - 20, (c.top + c.bottom) / 2, c.right + 20, (c.top + c.bottom) / 2, csv.targetPaint);
                rt.bufferCanvas.drawLine((c.left + c.right) / 2, c.top - 20, (c.left + c.right) / 2, c.top + 20, csv.targetPaint);
                rt.bufferCanvas.drawLine((c.left + c.right) / 2, c.bottom - 20, (c.left + c.right) / 2, c.bottom + 20, csv.targetPaint);
                c.set(x - 2, y - 2, x + 2, y + 2);
                rt.bufferCanvas.drawOval(c, csv.targetPaint);
                rt.touchPending = true;
                break;
            }
            default: {
                DrawThread rt = (DrawThread) renderThread;
                Calib9Pts pts = (Calib9Pts) activity;
                // Mode 2 takes its point from the Calib9Pts targetPoints, with the same drawing
                // again.
                float x = pts.targetPoints[pts.state].x;
                float y = pts.targetPoints[pts.state].y;
                rt.drawStatus(rt.bufferCanvas, false);
                CalibrationSurfaceView csv = (CalibrationSurfaceView) rt.view;
                csv.targetPaint.setColor(Color.BLUE);
                RectF c = new RectF(x - 40, y - 40, x + 40, y + 40);
                rt.bufferCanvas.drawOval(c, csv.targetPaint);
                rt.bufferCanvas.drawLine(c.left - 20, (c.top + c.bottom) / 2, c.left + 20, (c.top + c.bottom) / 2, csv.targetPaint);
                rt.bufferCanvas.drawLine(c.right - 20, (c.top + c.bottom) / 2, c.right + 20, (c.top + c.bottom) / 2, csv.targetPaint);
                rt.bufferCanvas.drawLine((c.left + c.right) / 2, c.top - 20, (c.left + c.right) / 2, c.top + 20, csv.targetPaint);
                rt.bufferCanvas.drawLine((c.left + c.right) / 2, c.bottom - 20, (c.left + c.right) / 2, c.bottom + 20, csv.targetPaint);
                c.set(x - 2, y - 2, x + 2, y + 2);
                rt.bufferCanvas.drawOval(c, csv.targetPaint);
                rt.touchPending = true;
                break;
            }
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size and format changes do nothing here, so the buffer keeps its original size; only
        // modes 1 and 2 log the event.
        switch (mode) {
            case 0: {
                break;
            }
            case 1: {
                Log.d("Calib4Pts", "surface changed");
                break;
            }
            default: {
                Log.d("Calib9Pts", "surface changed");
                break;
            }
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        switch (mode) {
            case 0: {
                // A DrawThread left over from an earlier surface has ended and cannot be
                // restarted, so a fresh one with a new bitmap replaces it before start().
                if (renderThread.getState() == Thread.State.TERMINATED) {
                    renderThread = new DrawThread(this, holder);
                }
                DrawThread rt = (DrawThread) renderThread;
                // running must be true before start(), otherwise run() leaves its loop at once.
                rt.running = true;
                // Paints the prompt into the buffer and requests one copy, so the surface shows it
                // as soon as the thread is running.
                rt.drawStatus(rt.bufferCanvas, false);
                // The start() that follows throws IllegalThreadStateException if this thread is
                // already started and alive. So each surfaceCreated has to follow a
                // surfaceDestroyed or the first creation.
                rt.drawPending = true;
                rt.setPriority(Thread.MAX_PRIORITY);
                rt.start();
                // Cancels any pending tick before scheduling a new one 500 ms out.
                handler.removeCallbacks(fpsTicker);
                handler.postDelayed(fpsTicker, 500);
                break;
            }
            case 1: {
                Log.d("Calib4Pts", "surface created");
                if (renderThread.getState() == Thread.State.TERMINATED) {
                    // Same replacement rule as mode 0, using the byte overload.
                    renderThread = new DrawThread(this, holder, (byte) 0);
                }
                DrawThread rt = (DrawThread) renderThread;
                rt.running = true;
                rt.drawStatus(rt.bufferCanvas, false);
                rt.drawPending = true;
                rt.setPriority(Thread.MAX_PRIORITY);
                rt.start();
                handler.removeCallbacks(fpsTicker);
                handler.postDelayed(fpsTicker, 500);
                break;
            }
            default: {
                Log.d("Calib9Pts", "surface created");
                if (renderThread.getState() == Thread.State.TERMINATED) {
                    // Same replacement rule, using the char overload.
                    renderThread = new DrawThread(this, holder, (char) 0);
                }
                DrawThread rt = (DrawThread) renderThread;
                rt.running = true;
                rt.drawStatus(rt.bufferCanvas, false);
                rt.drawPending = true;
                rt.setPriority(Thread.MAX_PRIORITY);
                rt.start();
                handler.removeCallbacks(fpsTicker);
                // Mode 2 schedules its tick the same way; that tick only checks the render
                // thread's state.
                handler.postDelayed(fpsTicker, 500);
                break;
            }
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        switch (mode) {
            case 0: {
                DrawThread rt = (DrawThread) renderThread;
                // Clearing running ends the loop in DrawThread.run; join then waits for it, so no
                // copy to the surface happens after this callback returns.
                rt.running = false;
                rt.drawStatus(rt.bufferCanvas, false);
                rt.drawPending = true;
                boolean retry = true;
                // join is retried until it completes; an InterruptedException is only logged, and
                // the loop then calls join again.
                while (retry) {
                    try {
                        rt.join();
                        retry = false;
                        // Dropped only after the thread has stopped, so run() cannot touch a
                        // nulled bitmap. The DrawThread object stays in renderThread and is
                        // replaced on the next surfaceCreated because its state is then
                        // TERMINATED.
                        rt.buffer = null;
                        rt.paint = null;
                        rt.bufferCanvas = null;
                    } catch (InterruptedException e) {
                        Log.d("Calib25Pts", "Thread join Exception: " + e);
                    }
                }
                break;
            }
            case 1: {
                Log.d("Calib4Pts", "surface destroyed");
                DrawThread rt = (DrawThread) renderThread;
                // Mode 1 follows the same stop, join and release order as mode 0.
                rt.running = false;
                rt.drawStatus(rt.bufferCanvas, false);
                rt.drawPending = true;
                boolean retry = true;
                while (retry) {
                    try {
                        rt.join();
                        retry = false;
                        rt.buffer = null;
                        rt.paint = null;
                        rt.bufferCanvas = null;
                    } catch (InterruptedException e) {
                        Log.d("Calib4Pts", "Thread join Exception: " + e);
                    }
                }
                break;
            }
            default: {
                Log.d("Calib9Pts", "surface destroyed");
                DrawThread rt = (DrawThread) renderThread;
                // Mode 2 follows the same stop, join and release order.
                rt.running = false;
                rt.drawStatus(rt.bufferCanvas, false);
                rt.drawPending = true;
                boolean retry = true;
                while (retry) {
                    try {
                        rt.join();
                        retry = false;
                        // After this release, renderThread is usable again only through the
                        // replacement made in surfaceCreated.
                        rt.buffer = null;
                        rt.paint = null;
                        rt.bufferCanvas = null;
                    } catch (InterruptedException e) {
                        Log.d("Calib9Pts", "Thread join Exception: " + e);
                    }
                }
                break;
            }
        }
    }

    // Unused no-op
    private final void onSurfaceResized(SurfaceHolder holder, int format, int width, int height) {
    }
}
