package com.cybevel.android.egalaxcalibrator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

/**
 * Thread derived class to handle drawing in its own drawing bitmap.
 */
final class DrawTestRenderThread extends Thread
{
    private SurfaceHolder  surfaceHolder;
    public Bitmap          buffer;
    public Paint		   bitmapPaint;
    public Canvas          canvas;
    final DrawTestView     view;
    private boolean        running  = false;
    boolean                needsRedraw = false;
	
    public DrawTestRenderThread(DrawTestView view, SurfaceHolder surfaceHolder)
    {
        super();
        this.view = view;
        this.surfaceHolder = surfaceHolder;
        // The buffer is sized once from DrawTest.viewWidth and viewHeight at construction.
        this.buffer = Bitmap.createBitmap(DrawTest.viewWidth, DrawTest.viewHeight, Bitmap.Config.ARGB_8888);
        this.bitmapPaint = new Paint(Paint.DITHER_FLAG);
        this.canvas = new Canvas(buffer);
    }
    
    // Clear the buffer, draw the buttons and the grid lines
    private void drawButtons(Canvas canvas)
    {
        Canvas c = null;
        
        // Clear background
        buffer.eraseColor(0xFF38BFC7);
        
        c = this.canvas;         
        
        // Draw Clear button in buffer
        c.drawRect(view.drawTest.leftRect, view.buttonPaint);
        // The end index 5 is the length of "Clear". The baseline is the button centre plus 13.5,
        // e.g. top 0 and bottom 60 give 43.5.
        c.drawText("Clear", 0, 5, (view.drawTest.leftRect.left + view.drawTest.leftRect.right) / 2, (view.drawTest.leftRect.top + view.drawTest.leftRect.bottom + 27) / 2, view.whiteTextPaint);
        
        // Draw Back button in buffer
        c.drawRect(view.drawTest.rightRect, view.buttonPaint);
        c.drawText("Back", 0, 4, (view.drawTest.rightRect.left + view.drawTest.rightRect.right) / 2, (view.drawTest.rightRect.top + view.drawTest.rightRect.bottom + 27) / 2, view.whiteTextPaint);
        
        needsRedraw = true;

        // Draw x and y axis grouping lines in buffer
        c = this.canvas;
        // Draws a grid of 8 by 8 cells with lines at i*step for i = 1 to 7. For example, a width
        // of 800 gives lines at 100 to 700.
        double stepW = (double)DrawTest.viewWidth / 8;
        double stepH = (double)DrawTest.viewHeight / 8;
        int    drawY = (int)stepH;
        int    drawX = (int)stepW;
        
        for(int i=1; i<8; i++) {
            c.drawLine(0, drawY, DrawTest.viewWidth, drawY, view.whitePaint);
            drawY = (int)((i + 1) * stepH);
        }

        for(int i=1; i<8; i++) {
            c.drawLine(drawX, 0, drawX, DrawTest.viewHeight, view.whitePaint);
            drawX = (int)((i + 1) * stepW);
        }
        
        needsRedraw = true;
        
        // Draw button buffer
        canvas.drawBitmap(buffer, 0.0F, 0.0F, bitmapPaint);
        
        needsRedraw = true;
    }
    
    // Clear the drawing and show the buttons again
    public final void redraw()
    {
        // Draw the buttons in buffer
        drawButtons(canvas);

        needsRedraw = true;
    }
    
    // Draw a mouse stroke (device touch drag)
    public final void drawStroke(int pointerId, float x1, float y1, float x2, float y2)
    {
        // pointerId selects the pointer colour and must be below 10.
        canvas.drawLine(x1, y1, x2, y2, view.pointerPaints[pointerId]);
        needsRedraw = true;
    }
    
    // Erase drawing, draw the Clear button, Back button
    public final void setRunning(boolean run)
    {
        running = run;
        drawButtons(canvas);
        needsRedraw = true;
    }

    // Draw an 'X' cross via two lines flagging a touch/mouse down or up
    public final void drawCross(boolean down, float x, float y)
    {
        // A black cross marks a touch down and a yellow cross marks a lift.
        Paint p = down ? view.blackStroke : view.yellowStroke;
        
        canvas.drawLine(x - 4, y - 4, x + 4, y + 4, p);
        canvas.drawLine(x - 4, y + 4, x + 4, y - 4, p);
        
        needsRedraw = true;
    }
    
    // Thread run entry point (lock surface, draw, unlock, post)
    @Override
    public final void run()
    {
        Canvas canvas = null;
        
        // Posts the buffer whenever a drawing call set needsRedraw, and yields otherwise.
        while(running) {
            // Should we redraw now, or wait for a CPU slice?
            if(needsRedraw) {
                // Lock the surface and do all drawing before unlock&post
                canvas = surfaceHolder.lockCanvas(null);
                
                if(canvas != null) {
                	// Draw the buffer
                    canvas.drawBitmap(buffer, 0.0F, 0.0F, bitmapPaint);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
                needsRedraw = false;
            }
            else {
                // Give another thread on this core a chance to run
                Thread.yield();
            }
        }
    }
    
} // End of DrawTestRenderThread class
