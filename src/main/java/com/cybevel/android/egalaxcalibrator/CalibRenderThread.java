package com.cybevel.android.egalaxcalibrator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceHolder;

/**
 * Draws into an off-screen bitmap the size of the 9-point screen and copies that bitmap to the
 * surface from its own loop. Drawing calls only change the bitmap and set a flag.
 */
final class CalibRenderThread extends Thread
{
    private SurfaceHolder surfaceHolder;
    public Bitmap buffer;
    public Paint  bitmapPaint;
    public Canvas canvas;
    final CalibView screen;
    private boolean running = false;
    boolean needsRedraw = false;
    
    private boolean okPending = false;
    private boolean targetPending = false;
    
    public CalibRenderThread(CalibView screen, SurfaceHolder surfaceHolder)
    {
        super();
        this.screen = screen;
        this.surfaceHolder = surfaceHolder;
        // The buffer keeps the whole current frame, so a redraw only has to copy it. Nothing is
        // drawn directly on the surface.
        buffer = Bitmap.createBitmap(Calib9Pts.screenWidth, Calib9Pts.screenHeight, Bitmap.Config.ARGB_8888);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        canvas = new Canvas(buffer);        
    }
	
    // Erase buffer, draw message
    private void drawMessage(Canvas canvas, boolean writing)
    {
        // Clear background
        buffer.eraseColor(Color.WHITE);
        
        // Draw message in canvas
        if(writing) {
            // The end index 21 is the full length of this text, so the count must change with the
            // string.
            canvas.drawText("Writing parameters...", 0, 21, Calib9Pts.screenWidth / 2, Calib9Pts.screenHeight / 2, screen.textPaint);
        }
        else {
            // The end index 25 is the full length of this text.
            canvas.drawText("Please touch each target.", 0, 25, Calib9Pts.screenWidth / 2, Calib9Pts.screenHeight / 2, screen.textPaint);
        }
    }
    
    // Erase buffer and show the writing message
    final void showWritingMessage()
    {
        drawMessage(canvas, true);
        needsRedraw = true;
    }
    
    /**
     * Draw target in canvas.
     * @param x
     * @param y
     */
    public final void drawTarget(float x, float y)
    {
        // r is the circle radius and w is half the length of each tick. The ticks straddle the
        // circle edge: with r=40 and w=20, the left tick runs from x-60 to x-20.
        float r = 40;
        float w = 20;
        
        // Erase buffer and draw message
        drawMessage(canvas, false);
        
        screen.strokePaint.setColor(Color.BLUE);
        
        // Define bounds of a circle
        RectF bounds = new RectF(x - r, y - r, x + r, y + r);
        
        // Draw the circle shape from bounds in canvas
        canvas.drawOval(bounds, screen.strokePaint);

        // Draw left line
        canvas.drawLine(bounds.left - w, (bounds.top + bounds.bottom) / 2 , 
        				bounds.left + w, (bounds.top + bounds.bottom) / 2 , screen.strokePaint);
         
        // Draw right line
        canvas.drawLine(bounds.right - w, (bounds.top + bounds.bottom) / 2 , 
        				bounds.right + w, (bounds.top + bounds.bottom) / 2 , screen.strokePaint);
        
        // Draw top line
        canvas.drawLine((bounds.left + bounds.right) / 2, bounds.top - w , 
        				(bounds.left + bounds.right) / 2, bounds.top + w, screen.strokePaint);
        
        // Draw bottom line
        canvas.drawLine((bounds.left + bounds.right) / 2, bounds.bottom - w , 
        				(bounds.left + bounds.right) / 2, bounds.bottom + w, screen.strokePaint);
        
        // Redefine bounds for the circle center
        bounds.set(x - 2, y - 2, x + 2, y + 2);
        
        // Draw circle center
        canvas.drawOval(bounds, screen.strokePaint);
        
        // Only flags the change; the run loop posts it.
        targetPending = true;
    }
    
    /**
     * Changing the running state also resets the buffer to the prompt and asks for a copy.
     */
    public final void setRunning(boolean run)
    {
        running = run;
        drawMessage(canvas, false);
        needsRedraw = true;
    }
    
    /** Draw a red circle with the text "OK" at the given point */
    public final void drawConfirmed(float x, float y)
    {
        float r = 40;
        String ok = "OK";
        
        // Change drawing color to red
        screen.strokePaint.setColor(Color.RED);
        
        // Define bounds of a circle
        RectF bounds = new RectF(x - r, y - r, x + r, y + r);
        
        // Draw the circle shape from bounds in canvas
        canvas.drawOval(bounds, screen.strokePaint);

        // Draw text "OK"
        canvas.drawText(ok, 0, 2, x, y + 5, screen.textPaint);
        
        okPending = true;
    }

    public final void run()
    {
        Canvas canvas;
        
        // The loop spins until running is cleared, yielding whenever there is nothing to post.
        while(running) {
            // Should we redraw now, or wait for a CPU slice?
            if(needsRedraw || targetPending || okPending) {
                // Lock the surface and do all drawing before unlock&post
                canvas = surfaceHolder.lockCanvas(null);
                // lockCanvas can return null, for example while the surface is not ready. Nothing
                // is posted on that pass.
                if(canvas != null) {
                    // Draw buffer
                    canvas.drawBitmap(buffer, 0.0F, 0.0F, bitmapPaint);
                    // Unlock and post to display
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
                // All three flags lead to the same bitmap copy, so they are all cleared after one
                // pass.
                if(needsRedraw) {
                    needsRedraw = false;
                }
                if(targetPending) {
                    targetPending = false;
                }
                if(okPending) {
                    okPending = false;
                }
            }
            else {
                // Give another thread on this core a chance to run
                Thread.yield();
            }
        }
    }
} // End of CalibRenderThread
