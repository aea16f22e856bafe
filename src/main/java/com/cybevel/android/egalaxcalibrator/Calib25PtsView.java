/*
 * Surface view for the 25-point calibration that holds the paints and the draw thread, and passes
 * show requests on to that thread. The surface callbacks tie the thread's life to the surface:
 * creation starts a thread, and destruction stops and joins it. The show methods look up
 * coordinates by pts.state and only paint the thread's buffer, so they need a thread whose buffer
 * fields are still set.
 */
package com.cybevel.android.egalaxcalibrator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class Calib25PtsView extends SurfaceView implements SurfaceHolder.Callback
{
    private Handler handler = new Handler();
    private Runnable ticker = new Calib25ViewTicker(this);
    private Long startTime;

    final Calib25Pts pts;

    Calib25DrawThread drawThread;
    Paint linePaint = new Paint();
    Paint textPaint;
	
    public Calib25PtsView(Calib25Pts calibpts, Context context) 
    {
        super(context);

        pts=calibpts;

        // Create a paint object for lines:
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(2); 
        linePaint.setColor(Color.BLUE);

        // Create a paint object for text
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Integer division happens before the float conversion: a width of 800 gives size 26, not
        // 26.67.
        textPaint.setTextSize(Calib25Pts.screenWidth/30);

        // Notify the SurfaceHolder that you'd like to be called with SurfaceHolder callbacks
        // (e.g. surfaceChanged(), surfaceCreated(), and surfaceDestroyed()).
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Created with the view so show calls made before the surface exists still have a buffer;
        // it is started only in surfaceCreated.
        drawThread = new Calib25DrawThread(this, holder);

        setFocusable(true);
    }

    public final void showWriting()
    {
        drawThread.drawPrompt(drawThread.bufferCanvas,true);
        // Requests a full repost so the loop shows the new prompt.
        drawThread.redraw=true;
    }

    public final void showTarget()
    {
        // state must be a valid index into screenPoints.
        drawThread.drawTarget(pts.screenPoints[pts.state].x,pts.screenPoints[pts.state].y);
    }

    public final void showOkTarget()
    {
        drawThread.drawOkTarget(pts.midPoints[pts.state].x,pts.midPoints[pts.state].y);
    }

    // *** Implementation of the SurfaceHolder.Callback interface:
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public final void surfaceCreated(SurfaceHolder holder) 
    {
        // A Thread can start only once, so a thread that ended with an earlier surface is
        // replaced, which also builds a new buffer.
        if (drawThread.getState()==Thread.State.TERMINATED) 
        { 
            drawThread=null; 
            drawThread = new Calib25DrawThread(this, holder);
        }

        // Must come before start(), or run() sees running false and returns immediately.
        drawThread.setRunning(true);
        drawThread.setPriority(Thread.MAX_PRIORITY);
        drawThread.start();

        // Get the current time to start the ticker:
        startTime = System.currentTimeMillis();
        // Removing first keeps at most one ticker pending when the surface is created again.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 500);
    }

    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        // Stops the loop; join below waits for run() to return and retries if this thread is
        // interrupted.
        drawThread.setRunning(false);
        boolean retry = true;
        while (retry) 
        {
            try
            { 
                drawThread.join(); 
                // Released only after the thread has ended, so run() never reads a null buffer.
                drawThread.buffer=null;
                drawThread.bufferPaint=null;
                drawThread.bufferCanvas=null;
                retry = false; 
            }
            catch (InterruptedException e)
            { Log.d("Calib25Pts","Thread join Exception: "+e);
            }
        }
    }
}
