/*
 * Draws the 25-point calibration screen into a full-screen off-screen bitmap, and its own loop
 * copies that bitmap to the surface. The draw methods only paint the bitmap and then raise a flag.
 * run() polls the flags and posts the bitmap whenever any flag is set. The bitmap, its canvas and
 * the owning view's paints are shared between the caller's thread and this loop. setRunning(true)
 * has to come before start(), or the loop ends at once.
 */
package com.cybevel.android.egalaxcalibrator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceHolder;

/** A runnable that draws to the screen. */
final class Calib25DrawThread extends Thread
{
    private SurfaceHolder holder;
    /**
     * Loop condition of run(); clearing it lets run() return so the view can join the thread.
     */
    private boolean running = false;
    /**
     * Package-visible so the view can ask for a post after drawing the writing prompt itself.
     */
    boolean redraw = false;
    private boolean okDrawn=false;
    private boolean pointDrawn=false;

    public Bitmap buffer;
    public Paint bufferPaint;
    public Canvas bufferCanvas;

    final Calib25PtsView view;

    public Calib25DrawThread(Calib25PtsView calibview, SurfaceHolder surface) 
    {
        view=calibview;
        holder=surface;
        // Allocated once per thread at screen size, so a fresh buffer comes only with a new
        // thread.
        buffer = Bitmap.createBitmap(Calib25Pts.screenWidth,Calib25Pts.screenHeight,
                Bitmap.Config.ARGB_8888);
        bufferPaint = new Paint(Paint.DITHER_FLAG);
        bufferCanvas=new Canvas(buffer);
    }

    void drawPrompt(Canvas canvas, boolean cmd)
    {
        // Clear background
        buffer.eraseColor(Color.WHITE);

        // Draw text message
        if(cmd)
        {
            // End index 21 is the message length, so the whole string is drawn, centred on the
            // screen by the text paint's centre alignment.
            canvas.drawText("Writing parameters...",0,21,Calib25Pts.screenWidth/2, 
                    Calib25Pts.screenHeight/2,view.textPaint);
        }
        else
        {
            canvas.drawText("Please touch each target.",0,25,Calib25Pts.screenWidth/2, 
                    Calib25Pts.screenHeight/2,view.textPaint);
        }
    }

    /**
     * Every new target first wipes the buffer, so an earlier target or OK mark disappears.
     */
    public final void drawTarget(float x, float y)
    {
        RectF	rect;

        // Clear background
        drawPrompt(bufferCanvas,false);  //draw promt and white background

        // default paint color
        view.linePaint.setColor(Color.BLUE);

        // Draw target draw
        rect= new RectF(x-40,y-40,x+40,y+40);
        bufferCanvas.drawOval(rect,view.linePaint);
        // The four 40-pixel ticks cross the circle edge on each axis; for x=100, y=100 the circle
        // spans 60 to 140 and the left tick runs from 40 to 80 at y=100.
        bufferCanvas.drawLine(rect.left-20,(rect.top+rect.bottom)/2,rect.left+20,(rect.top+rect.bottom)/2,
                view.linePaint);
        bufferCanvas.drawLine(rect.right-20,(rect.top+rect.bottom)/2,rect.right+20,(rect.top+rect.bottom)/2,
                view.linePaint);
        bufferCanvas.drawLine((rect.left+rect.right)/2,rect.top-20,(rect.left+rect.right)/2,rect.top+20,
                view.linePaint);
        bufferCanvas.drawLine((rect.left+rect.right)/2,rect.bottom-20,(rect.left+rect.right)/2,
                rect.bottom+20,view.linePaint);
        // Reuses the rectangle for a 4-pixel dot at the exact target point.
        rect.set(x-2,y-2,x+2,y+2);
        bufferCanvas.drawOval(rect,view.linePaint);
        pointDrawn=true;
    }

    public final void setRunning(boolean run)
    {
        running = run;
        drawPrompt(bufferCanvas,false);
        redraw=true;
    }

    // Draw target has touched(sign OK)
    public final void drawOkTarget(float x, float y)
    {
        // Does not clear the buffer, so the red circle and the OK text lie over the current blue
        // target.
        RectF	rect;

        // default paint color
        view.linePaint.setColor(Color.RED);

        // Draw target draw
        rect= new RectF(x-40,y-40,x+40,y+40);
        bufferCanvas.drawOval(rect,view.linePaint);
        bufferCanvas.drawText("OK",0,2,x,y+5,view.textPaint);
        okDrawn=true;
    }

    public final void run()
    {
        Canvas c;
        while (running)
        {
            // Does anything need to be redrawn?
            if(redraw||pointDrawn||okDrawn)
            {
                // With no canvas the flags are still cleared below, so that frame waits for the
                // next draw call.
                c = holder.lockCanvas(null);
                if (c != null)
                {
                    c.drawBitmap(buffer,0,0, bufferPaint);
                    holder.unlockCanvasAndPost(c);
                }
                if(redraw) redraw=false;
                if(pointDrawn) pointDrawn=false;
                if(okDrawn) okDrawn=false;
            }
            else Thread.yield();
        }
    }
}
