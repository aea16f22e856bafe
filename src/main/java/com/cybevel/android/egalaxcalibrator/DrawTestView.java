package com.cybevel.android.egalaxcalibrator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The SurfaceView-derived DrawTestView class is where all input from panel gesture
 * is handled via the onTouchEvent() method.
 */
public final class DrawTestView extends SurfaceView implements SurfaceHolder.Callback
{
    final  DrawTest        drawTest;
    DrawTestRenderThread   renderThread;

    /**
     * Per-pointer state is indexed by pointer id, so ids must be below 10.
     */
    boolean[]      pointerActive = new boolean[10];
    float[]  	   pointerX      = new float[10];
    float[] 	   pointerY      = new float[10];
    /**
     * Counts events since the last ticker pass; FpsTicker reads and zeroes the first five.
     */
    int[]  		   eventCounts   = new int[10];
    Paint[]  	   pointerPaints = new Paint[10];
    
    Paint 		   blackStroke;
    Paint 		   yellowStroke;
    Paint 		   whitePaint;
    Paint 		   whiteTextPaint;
    Paint 		   grayTextPaint;
    Paint 		   fpsBackgroundPaint;
    Paint 		   buttonPaint;
    
    /**
     * Set when pointer 0 goes down on a button. The button acts only if the lift also lands inside
     * it.
     */
    boolean        clearTouched;
    boolean	       backTouched;
    Handler 	   handler = new Handler();
    private Runnable fpsTask = new FpsTicker(this);
    private Long   startTime;
    
    public DrawTestView(DrawTest app, Context context)
    {
        super(context);
        
        drawTest = app;
        // -1 marks a pointer with no stored position.
        for(int i=0; i<10; i++) {
            pointerActive[i] = false;
            pointerX[i] = -1;
            pointerY[i] = -1;
            pointerPaints[i] = new Paint();
            pointerPaints[i].setAntiAlias(true);
            pointerPaints[i].setDither(true);
            pointerPaints[i].setStyle(Paint.Style.STROKE);
            pointerPaints[i].setStrokeJoin(Paint.Join.ROUND);
            pointerPaints[i].setStrokeCap(Paint.Cap.ROUND);
            pointerPaints[i].setStrokeWidth(2);
            pointerPaints[i].setColor(Color.BLUE);
        }
        // Draw touch pointer 1st in red
        pointerPaints[0].setColor(Color.RED);
        // Draw touch pointer 2nd in green
        pointerPaints[1].setColor(Color.GREEN);
        // Draw touch pointer 3rd in blue
        pointerPaints[2].setColor(Color.BLUE);
        // Draw touch pointer 4th in orange
        pointerPaints[3].setColor(0xFFFFA500);
        // Draw touch pointer 5th in orange
        pointerPaints[4].setColor(0xFFFFA500);
        
        blackStroke = new Paint();
        blackStroke.setAntiAlias(true);
        blackStroke.setStyle(Paint.Style.STROKE);
        blackStroke.setColor(Color.BLACK);
        blackStroke.setStrokeWidth(2);

        yellowStroke = new Paint();
        yellowStroke.setAntiAlias(true);
        yellowStroke.setStyle(Paint.Style.STROKE);
        yellowStroke.setColor(Color.YELLOW);
        yellowStroke.setStrokeWidth(2);

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(1);
        
        whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setStrokeWidth(1);
        whiteTextPaint.setTextAlign(Paint.Align.CENTER);
        // Text size scales with the view width, e.g. a width of 1080 gives 1080/27 = 40.
        whiteTextPaint.setTextSize(DrawTest.viewWidth / 27);
        
        grayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayTextPaint.setColor(Color.DKGRAY);
        grayTextPaint.setStrokeWidth(1);
        grayTextPaint.setTextAlign(Paint.Align.LEFT);
        grayTextPaint.setTextSize(18);
        
        fpsBackgroundPaint = new Paint();
        fpsBackgroundPaint.setColor(0xFF38BFC7);
        
        buttonPaint = new Paint();
        buttonPaint.setColor(0xFF5B82C8);
        
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // The thread is created here but started only in surfaceCreated.
        renderThread = new DrawTestRenderThread(this, holder);
        
        setFocusable(true); // make sure we get key events
        
        startTime = System.currentTimeMillis();
        handler.removeCallbacks(fpsTask);
        // removeCallbacks first means the ticker is never queued twice. It then runs once per 1000
        // ms.
        handler.postDelayed(fpsTask, 1000);
    }
    
    /**
     * Handle a single down, move or up for one pointer.
     * @param eventId
     * @param touchX
     * @param touchY
     * @param pointerId
     */
    private void dispatchPointer(int eventId, float touchX, float touchY, int pointerId)
    {        
        switch(eventId) {
            case MotionEvent.ACTION_DOWN:
                pointerActive[pointerId] = true;
                pointerX[pointerId] = touchX;
                pointerY[pointerId] = touchY;
                // A new touch restarts the count at 1 for the per-second report.
                eventCounts[pointerId] = 1;
                renderThread.drawCross(true, pointerX[pointerId], pointerY[pointerId]);
                
                // Check if either of the pushbuttons at top of view was touched
                if(pointerId == 0) {
                    if(drawTest.leftRect.contains(touchX, touchY)) {
                        clearTouched = true;
                    }
                    else if(drawTest.rightRect.contains(touchX, touchY)) {
                        backTouched = true;
                    }
                }
                break;
            
            case MotionEvent.ACTION_MOVE:
                // The segment runs from the stored position to the new point, so it must be drawn
                // before the position is updated.
                renderThread.drawStroke(pointerId, pointerX[pointerId], pointerY[pointerId], touchX, touchY);
                // Update position 
                pointerX[pointerId] = touchX;
                pointerY[pointerId] = touchY;
                eventCounts[pointerId] += 1;
                break;
            
            case MotionEvent.ACTION_UP:
                pointerActive[pointerId] = false;
                // The lift adds the last segment, then a yellow cross where the pointer left.
                renderThread.drawStroke(pointerId, pointerX[pointerId], pointerY[pointerId], touchX, touchY);
                renderThread.drawCross(false, touchX, touchY);
                pointerX[pointerId] = -1;
                pointerY[pointerId] = -1;
                eventCounts[pointerId] = 0;
                
                // Test for pushbutton Clear or Back 
                if(clearTouched && drawTest.leftRect.contains(touchX, touchY)) {
                    clearTouched = false;
                    renderThread.redraw();
                }
                else if(backTouched && drawTest.rightRect.contains(touchX, touchY)) {
                    backTouched = false;
                    drawTest.returnToCalibrator();
                }
                break;        
        }
    }
    
    // Handle motion event from touch panel
    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        int count = 0;
        int index = 0;
        int action = 0;
        int pointerId = 0;
        int historySize = 0;
        
        // Obtain the number of pointers in the event
        count = event.getPointerCount();
        
        // Return the touch action
        action = event.getAction();
        
        // Treat secondary pointer down/up as down/up
        if(MotionEvent.ACTION_DOWN != action) {
            // Pointer down and up carry the pointer index in the high bits, so the action must be
            // masked before comparing.
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                action = MotionEvent.ACTION_DOWN;
            }
            else if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                action = MotionEvent.ACTION_UP;
            }
        }
        
        // Derive pointer index from received action 
        index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        
        // Iterate through pointers in the event
        for(int i=0; i<count; i++)
        {
            // Obtain the pointerID for the current pointer index
            pointerId = event.getPointerId(i);
            // Obtain the number of historical points in the event
            historySize = event.getHistorySize();
            
            // Pointers other than the one the action refers to are treated as moves
            int cAction = action;
            // Only the pointer at the action index gets the down or up. Every other pointer in the
            // event is treated as a move.
            if(index != i) {
                cAction = MotionEvent.ACTION_MOVE;
            }
            // Historical samples are replayed oldest first, and only for moves, so strokes follow
            // the real path between events.
            if(action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
                // Iterate through historic points in the event for the current pointerId
                for(int h_count=0; h_count<historySize; h_count++)
                {
                    dispatchPointer(action, event.getHistoricalX(i, h_count), event.getHistoricalY(i, h_count), pointerId);
                }
            }
            dispatchPointer(cAction, event.getX(i), event.getY(i), pointerId);
        }
        
        // We processed the event
        return true;
    }
    
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {

    }

    public final void surfaceCreated(SurfaceHolder holder)
    {
        // A Thread can be started only once, so a terminated thread is replaced when the surface
        // returns.
        if(renderThread.getState() == Thread.State.TERMINATED)
        {
            renderThread = null;
            renderThread = new DrawTestRenderThread(this, holder);
        }
        renderThread.setRunning(true);
        renderThread.setPriority(Thread.MAX_PRIORITY);
        renderThread.start();
    }

    public final void surfaceDestroyed(SurfaceHolder holder) 
    {
        // Wait until render thread has stopped
        boolean retry = true;
        // Clearing running ends the render loop; setRunning also redraws the buttons into the
        // buffer.
        renderThread.setRunning(false);
        
        // join is retried until it completes; interrupts are logged and otherwise ignored.
        while(retry) {
            // Block until the render thread has died; join() may throw an InterruptedException
            try {
                renderThread.join();
                retry = false;
                
                // Release memory
                renderThread.buffer = null;
                renderThread.bitmapPaint = null;
                renderThread.canvas = null;  
            } 
            catch(InterruptedException e) {
                Log.d("DrawTest", "Thread join Exception: " + e);
            }
        }
    }
} // End of DrawTestView class
