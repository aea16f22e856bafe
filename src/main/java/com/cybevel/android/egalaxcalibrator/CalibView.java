package com.cybevel.android.egalaxcalibrator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * This java class handles some view UI work.
 */
public final class CalibView extends SurfaceView implements SurfaceHolder.Callback
{
	final Calib9Pts owner;
    CalibRenderThread drawThread;
    Paint strokePaint = new Paint();
    Paint textPaint;
    private Handler handler = new Handler();
    private Runnable checkTask = new ViewStateChecker(this);
    private Long lastDrawTime;

    /**
     * Constructor of main calibration view.
     */
    public CalibView(Calib9Pts owner, Context context)
    {
        super(context);
        
        this.owner = owner;
        // Set up brush for drawing strokes.
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(Color.BLUE);
        
        // Set up brush for rendering text.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Integer division, so a width of 1280 gives size 42. Calib9Pts.screenWidth must be set
        // before this view is built.
        textPaint.setTextSize(Calib9Pts.screenWidth/30);

        // Register interface to the framework.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        drawThread = new CalibRenderThread(this, holder);
        setFocusable(true);
    }
   
    /**
     * Clears the drawing surface and shows the writing message.
     */
    public final void clearScreen()
    {
        drawThread.showWritingMessage();
    }

    /**
     * Method that draws a target to the actual screen coordinates.
     */
    public final void drawScreenPoint()
    {
        // state must stay within 0..8, the length of both point arrays.
        drawThread.drawTarget(owner.targetPoints[owner.state].x, owner.targetPoints[owner.state].y);
    }
    
    /**
     * Draws the confirmation mark at the current calibration point.
     */
    public final void drawCalibPoint()
    {
        drawThread.drawConfirmed(owner.samplePoints[owner.state].x, owner.samplePoints[owner.state].y);
    }

    @Override public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d("Calib9Pts", "surface changed");
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("Calib9Pts", "surface created");
        // A terminated Thread cannot be started again, so a new render thread is built when the
        // surface returns.
        if (drawThread.getState()==Thread.State.TERMINATED)
        {
            drawThread=null;
            drawThread = new CalibRenderThread(this, holder);
        }
        drawThread.setRunning(true);
        drawThread.setPriority(Thread.MAX_PRIORITY);
        drawThread.start();
        // Kick off the first task to check this view state
        lastDrawTime = System.currentTimeMillis();
        // Removing any pending check first keeps only one scheduled. The first check runs 500 ms
        // later.
        handler.removeCallbacks(checkTask);
        handler.postDelayed(checkTask, 500);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("Calib9Pts", "surface destroyed");
        boolean retry = true;
        // The flag is cleared before join so the render loop can exit. An interrupt only retries
        // the join, and the buffers are released after the thread ends.
        drawThread.setRunning(false);
        while (retry)
        {
            try 
            {
            	drawThread.join();
            	drawThread.buffer = null;
            	drawThread.bitmapPaint = null;
            	drawThread.canvas = null;
                retry = false;
            }
            catch (InterruptedException e)
            {
                Log.d("Calib9Pts", "Thread join Exception: " + e);
            }
        }
    }
}
