/*
 * Runs as a delayed task on a view's Handler, with its behaviour picked by the mode given at
 * construction. For modes 0-2 it casts the view to CalibrationSurfaceView and checks whether that
 * view's render thread is RUNNABLE. In mode 1 only, it then draws the first target while the
 * Calib4Pts state is still 0; these runs happen once and are not reposted. For any other mode it
 * builds an FPS line from DrawTestSurfaceView.moveCount and resets those counters. It paints the text
 * into the DrawTestThread canvas when that thread is running, and reposts itself every 1000 ms.
 */
package app.calibration;

import android.graphics.RectF;
import android.view.SurfaceView;

import com.cybevel.android.egalaxcalibrator.Calib25Pts;
import com.cybevel.android.egalaxcalibrator.Calib4Pts;
import com.cybevel.android.egalaxcalibrator.Calib9Pts;

/**
 * Delayed task shared by the calibration views.
 *
 * mode=0: checks the Calib25Pts render thread; does nothing else.
 * mode=1: draws the first Calib4Pts target once the render thread runs and no point is touched yet.
 * mode=2: checks the Calib9Pts render thread; does nothing else.
 * other: FPS overlay tick for DrawTestSurfaceView, re-posted every second.
 */
public final class FpsTickRunnable implements Runnable {

    /**
     * Mode also decides which view class this.view is cast to, so it must match the view passed
     * in.
     */
    public final int mode; // 0=25Pts, 1=4Pts, 2=9Pts, 3=DrawTestSurfaceView FPS
    public final SurfaceView view;

    public FpsTickRunnable(SurfaceView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CalibrationSurfaceView csv = (CalibrationSurfaceView) view;
                if ((csv.renderThread).getState() == Thread.State.RUNNABLE) {
                    int current = ((Calib25Pts) csv.activity).state;
                }
                break;
            }
            case 1: {
                CalibrationSurfaceView csv = (CalibrationSurfaceView) view;
                // getState() is RUNNABLE only after start() and while the thread is not blocked or
                // waiting, so a tick that lands before surfaceCreated starts the thread draws
                // nothing.
                if ((csv.renderThread).getState() == Thread.State.RUNNABLE) {
                    Calib4Pts pts = (Calib4Pts) csv.activity;
                    if (pts.state == 0) {
                        // Draws through the static Calib4Pts.calibView rather than through csv, so
                        // that field must be set before this tick runs.
                        Calib4Pts.calibView.drawTouchTarget();
                    }
                }
                break;
            }
            case 2: {
                CalibrationSurfaceView csv = (CalibrationSurfaceView) view;
                if ((csv.renderThread).getState() == Thread.State.RUNNABLE) {
                    int current = ((Calib9Pts) csv.activity).state;
                }
                break;
            }
            default: {
                DrawTestSurfaceView view = (DrawTestSurfaceView) this.view;
                String t = "FPS:";
                for (int i = 0; i < 5; i++) {
                    // (1000 * n) / 1000 equals n for counts that do not overflow, so
                    // moveCount[2]=37 adds "  (2) 37". moveCount needs at least five entries, and
                    // each counter is zeroed after it is read, which makes the value a count per
                    // tick.
                    t += "  (" + i + ") " + ((1000 * view.moveCount[i]) / 1000);
                    view.moveCount[i] = 0;
                }
                if (view.drawThread.getState() == Thread.State.RUNNABLE) {
                    DrawTestThread dt = view.drawThread;
                    DrawTestSurfaceView owner = dt.view;
                    dt.canvas.drawRect(owner.activity.fpsRect, owner.clearPaint);
                    RectF rect = owner.activity.fpsRect;
                    // fpsRect is first filled with clearPaint so old text does not show through.
                    // The baseline (top + 3 * bottom) / 4 gives 30 for top=0 and bottom=40.
                    dt.canvas.drawText(t, rect.left, (rect.top + rect.bottom * 3.0f) / 4, owner.labelPaint);
                    dt.dirty = true;
                }
                // Reposting from inside run keeps the tick going once per second until someone
                // removes it from the handler.
                view.handler.postDelayed(this, 1000);
                return;
            }
        }
    }
}
