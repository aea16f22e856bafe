/*
 * Keeps an off-screen ARGB_8888 bitmap sized to a calibration screen, and on its own thread copies
 * it to the SurfaceHolder's surface whenever drawPending, touchPending or resultPending is set.
 * Other code draws into bufferCanvas and then raises a flag. run() clears the flags, locks the
 * surface canvas, draws the whole bitmap at 0,0 and posts it, and yields in a tight loop while no
 * flag is set. The loop lasts only while running is true, so running must be set before start()
 * and cleared to end the thread. The three constructors differ only in mode and in which class's
 * static screen size sizes the bitmap.
 */
package app.calibration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cybevel.android.egalaxcalibrator.Calib25Pts;
import com.cybevel.android.egalaxcalibrator.Calib4Pts;
import com.cybevel.android.egalaxcalibrator.Calib9Pts;

// Render thread that copies the off-screen buffer to the surface whenever a pending flag is set
public final class DrawThread extends Thread {

    /**
     * Set by the constructor overload that was used; run() and drawStatus() branch on it, and any
     * value other than 0 or 1 takes the Calib9Pts path.
     */
    public final int mode; // 0=25Pts, 1=4Pts, 2=9Pts
    public final SurfaceView view;
    public final SurfaceHolder holder;
    /**
     * CalibrationSurfaceView nulls buffer, paint and bufferCanvas after joining this thread, so
     * none of them may be used once the surface has been destroyed.
     */
    public Bitmap buffer;
    public Paint paint;
    public Canvas bufferCanvas;
    /**
     * running keeps the loop in run() alive; each pending flag requests one copy of buffer to the
     * surface and is cleared by run() just before that copy. All four are set and read on
     * different threads, so they are volatile.
     */
    public volatile boolean running = false;
    public volatile boolean drawPending = false;
    public volatile boolean resultPending = false;
    public volatile boolean touchPending = false;

    // Constructor for 25Pts (mode=0)
    public DrawThread(CalibrationSurfaceView view, SurfaceHolder holder) {
        super();
        this.mode = 0;
        this.view = view;
        this.holder = holder;
        // The static screen size is read once here, so the bitmap keeps this size even if those
        // fields change later; a zero or negative size makes createBitmap throw
        // IllegalArgumentException.
        buffer = Bitmap.createBitmap(Calib25Pts.screenWidth, Calib25Pts.screenHeight, Bitmap.Config.ARGB_8888);
        // This paint is used only for copying buffer onto the surface canvas, with dithering on.
        paint = new Paint(Paint.DITHER_FLAG);
        bufferCanvas = new Canvas(buffer);
    }

    // Constructor for 4Pts (mode=1); third param only selects the overload
    public DrawThread(CalibrationSurfaceView view, SurfaceHolder holder, byte dummy) {
        super();
        this.mode = 1;
        this.view = view;
        this.holder = holder;
        // Same as the mode 0 constructor except that the size comes from Calib4Pts.
        buffer = Bitmap.createBitmap(Calib4Pts.screenWidth, Calib4Pts.screenHeight, Bitmap.Config.ARGB_8888);
        paint = new Paint(Paint.DITHER_FLAG);
        bufferCanvas = new Canvas(buffer);
    }

    // Constructor for 9Pts (mode=2); third param only selects the overload
    public DrawThread(CalibrationSurfaceView view, SurfaceHolder holder, char dummy) {
        super();
        this.mode = 2;
        this.view = view;
        this.holder = holder;
        // Same again, with the size taken from Calib9Pts.
        buffer = Bitmap.createBitmap(Calib9Pts.screenWidth, Calib9Pts.screenHeight, Bitmap.Config.ARGB_8888);
        paint = new Paint(Paint.DITHER_FLAG);
        bufferCanvas = new Canvas(buffer);
    }

    /**
     * Erases buffer to white and writes one centred status line onto dst: "Writing parameters..."
     * when repaint is true, otherwise "Please touch each target.". The erase always hits buffer
     * itself. So when dst is bufferCanvas, as every call in CalibrationSurfaceView passes, any
     * earlier target is wiped before the text is drawn. Because textPaint aligns CENTER, the x
     * given is the midpoint of the text.
     */
    public final void drawStatus(Canvas dst, boolean repaint) {
        switch (mode) {
            case 0: {
                buffer.eraseColor(Color.WHITE);
                CalibrationSurfaceView csv = (CalibrationSurfaceView) view;
                if (repaint) {
                    // The start/end overload with 0 and the string length draws the whole string;
                    // y is the baseline, so the text sits just above the vertical centre of the
                    // screen.
                    dst.drawText("Writing parameters...", 0, "Writing parameters...".length(),
                            Calib25Pts.screenWidth / 2, Calib25Pts.screenHeight / 2, csv.textPaint);
                } else {
                    String msg = "Please touch each target.";
                    dst.drawText(msg, 0, msg.length(), Calib25Pts.screenWidth / 2, Calib25Pts.screenHeight / 2, csv.textPaint);
                }
                break;
            }
            case 1: {
                buffer.eraseColor(Color.WHITE);
                CalibrationSurfaceView csv = (CalibrationSurfaceView) view;
                if (repaint) {
                    dst.drawText("Writing parameters...", 0, "Writing parameters...".length(),
                            Calib4Pts.screenWidth / 2, Calib4Pts.screenHeight / 2, csv.textPaint);
                } else {
                    String msg = "Please touch each target.";
                    dst.drawText(msg, 0, msg.length(), Calib4Pts.screenWidth / 2, Calib4Pts.screenHeight / 2, csv.textPaint);
                }
                break;
            }
            default: {
                buffer.eraseColor(Color.WHITE);
                CalibrationSurfaceView csv = (CalibrationSurfaceView) view;
                if (repaint) {
                    dst.drawText("Writing parameters...", 0, "Writing parameters...".length(),
                            Calib9Pts.screenWidth / 2, Calib9Pts.screenHeight / 2, csv.textPaint);
                } else {
                    String msg = "Please touch each target.";
                    dst.drawText(msg, 0, msg.length(), Calib9Pts.screenWidth / 2, Calib9Pts.screenHeight / 2, csv.textPaint);
                }
                break;
            }
        }
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // When no flag is set the loop only yields, so the thread keeps polling until
                // running turns false rather than blocking.
                while (running) {
                    if (drawPending || touchPending || resultPending) {
                        // The flags are cleared before the copy, so a request raised while it runs
                        // gets a copy of its own. lockCanvas can return null while the surface is
                        // not ready; the copy is then skipped, and that request is dropped.
                        if (drawPending) {
                            drawPending = false;
                        }
                        if (touchPending) {
                            touchPending = false;
                        }
                        if (resultPending) {
                            resultPending = false;
                        }
                        Canvas c = holder.lockCanvas(null);
                        if (c != null) {
                            c.drawBitmap(buffer, 0, 0, paint);
                            holder.unlockCanvasAndPost(c);
                        }
                    } else {
                        Thread.yield();
                    }
                }
                break;
            }
            case 1: {
                // Same copy loop as mode 0; the branches differ only in which mode reaches them.
                while (running) {
                    if (drawPending || touchPending || resultPending) {
                        if (drawPending) {
                            drawPending = false;
                        }
                        if (touchPending) {
                            touchPending = false;
                        }
                        if (resultPending) {
                            resultPending = false;
                        }
                        Canvas c = holder.lockCanvas(null);
                        if (c != null) {
                            c.drawBitmap(buffer, 0, 0, paint);
                            holder.unlockCanvasAndPost(c);
                        }
                    } else {
                        Thread.yield();
                    }
                }
                break;
            }
            default: {
                // Same copy loop again, for mode 2 and any other mode value.
                while (running) {
                    if (drawPending || touchPending || resultPending) {
                        if (drawPending) {
                            drawPending = false;
                        }
                        if (touchPending) {
                            touchPending = false;
                        }
                        if (resultPending) {
                            resultPending = false;
                        }
                        Canvas c = holder.lockCanvas(null);
                        if (c != null) {
                            c.drawBitmap(buffer, 0, 0, paint);
                            holder.unlockCanvasAndPost(c);
                        }
                    } else {
                        Thread.yield();
                    }
                }
                break;
            }
        }
    }
}
