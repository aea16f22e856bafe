/*
 * Full-screen touch test view: onTouchEvent splits each MotionEvent into per-pointer down, up and
 * move calls to handlePointer, which draws strokes and crosses into the DrawTestThread buffer and
 * marks it dirty so the render thread posts it. The surface callbacks start a render thread when
 * the surface appears and stop and join it when it goes away, building a new one if the old has
 * ended. The activity's leftRect and rightRect act as Clear and Back buttons, armed by a press of
 * pointer 0 and fired by a release inside the same rect.
 */
package app.calibration;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cybevel.android.egalaxcalibrator.DrawTest;
import com.cybevel.android.egalaxcalibrator.eGalaxCalibrator;

public final class DrawTestSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
   public final DrawTest activity;
   public boolean backPressed;
   public final Paint backPaint;
   public boolean clearPressed;
   public final Paint clearPaint;
   public final Paint crossPaintBlack;
   public final Paint crossPaintYellow;
   /**
    * Posted once, 1000 ms after construction; any pending copy is removed first so only one is
    * queued.
    */
   public final FpsTickRunnable delayedTask = new FpsTickRunnable(this, 3);
   public DrawTestThread drawThread;
   public final Paint gridPaint;
   public final Handler handler = new Handler();
   public final Paint labelPaint;
   /**
    * Last position of each pointer id; -1 marks a pointer with no active stroke. All per-pointer
    * arrays hold ids 0 to 9 only.
    */
   public final float[] lastX = new float[10];
   public final float[] lastY = new float[10];
   /**
    * Samples in the current stroke: 1 on press, counted up on each move, 0 on release.
    */
   public final int[] moveCount = new int[10];
   public final boolean[] pointerDown = new boolean[10];
   public final Paint[] pointerPaints = new Paint[10];
   public final Paint textPaint;

   public DrawTestSurfaceView(DrawTest activity, DrawTest context) {
      super(context);
      this.activity = activity;

      int index;
      // Every pointer paint gets the same stroke setup and colour; ids 0 to 4 are then recoloured,
      // ids 5 to 9 keep the loop colour.
      for(index = 0; index < 10; ++index) {
         this.pointerDown[index] = false;
         this.lastX[index] = -1.0F;
         this.lastY[index] = -1.0F;
         this.pointerPaints[index] = new Paint();
         this.pointerPaints[index].setAntiAlias(true);
         this.pointerPaints[index].setDither(true);
         this.pointerPaints[index].setStyle(Paint.Style.STROKE);
         this.pointerPaints[index].setStrokeJoin(Paint.Join.ROUND);
         this.pointerPaints[index].setStrokeCap(Paint.Cap.ROUND);
         this.pointerPaints[index].setStrokeWidth(2.0F);
         this.pointerPaints[index].setColor(Color.BLUE);
      }

      this.pointerPaints[0].setColor(Color.RED);
      this.pointerPaints[1].setColor(Color.GREEN);
      this.pointerPaints[2].setColor(Color.BLUE);
      this.pointerPaints[3].setColor(-23296);
      this.pointerPaints[4].setColor(-23296);
      this.crossPaintBlack = new Paint();
      this.crossPaintBlack.setAntiAlias(true);
      this.crossPaintBlack.setStyle(Paint.Style.STROKE);
      this.crossPaintBlack.setColor(Color.BLACK);
      this.crossPaintBlack.setStrokeWidth(2.0F);
      this.crossPaintYellow = new Paint();
      this.crossPaintYellow.setAntiAlias(true);
      this.crossPaintYellow.setStyle(Paint.Style.STROKE);
      this.crossPaintYellow.setColor(Color.YELLOW);
      this.crossPaintYellow.setStrokeWidth(2.0F);
      this.gridPaint = new Paint();
      this.gridPaint.setColor(Color.WHITE);
      this.gridPaint.setStrokeWidth(1.0F);
      // The text size is the integer screenWidth / 27, so a 1024-pixel width gives 37.
      this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.textPaint.setColor(Color.WHITE);
      this.textPaint.setStrokeWidth(1.0F);
      this.textPaint.setTextAlign(Paint.Align.CENTER);
      this.textPaint.setTextSize(DrawTest.screenWidth / 27);
      this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.labelPaint.setColor(Color.DKGRAY);
      this.labelPaint.setStrokeWidth(1.0F);
      this.labelPaint.setTextAlign(Paint.Align.LEFT);
      this.labelPaint.setTextSize(18.0F);
      this.clearPaint = new Paint();
      this.clearPaint.setColor(-13058105);
      this.backPaint = new Paint();
      this.backPaint.setColor(-10779960);
      SurfaceHolder holder = this.getHolder();
      holder.addCallback(this);
      this.drawThread = new DrawTestThread(this, holder);
      this.setFocusable(true);
      this.handler.removeCallbacks(this.delayedTask);
      this.handler.postDelayed(this.delayedTask, 1000L);
   }

   // action: 0 = pointer down, 1 = pointer up, 2 = move
   public final void handlePointer(int action, float x, float y, int pointerId) {
      DrawTest activity = this.activity;
      // Press: starts a stroke at (x, y), draws the press cross, and lets only pointer 0 arm a
      // button.
      if(action == 0) {
         this.pointerDown[pointerId] = true;
         this.lastX[pointerId] = x;
         this.lastY[pointerId] = y;
         this.moveCount[pointerId] = 1;
         this.drawThread.drawCross(true, this.lastX[pointerId], y);
         if(pointerId == 0) {
            if(activity.leftRect.contains(x, y)) {
               this.clearPressed = true;
            } else if(activity.rightRect.contains(x, y)) {
               this.backPressed = true;
            }
         }
      } else if(action == 1) {
         // Release: draws the final segment from the last point, then the release cross, and
         // resets the pointer's stroke state.
         this.pointerDown[pointerId] = false;
         DrawTestThread thread = this.drawThread;
         thread.canvas.drawLine(this.lastX[pointerId], this.lastY[pointerId], x, y, thread.view.pointerPaints[pointerId]);
         thread.dirty = true;
         this.drawThread.drawCross(false, x, y);
         this.lastX[pointerId] = -1.0F;
         this.lastY[pointerId] = -1.0F;
         this.moveCount[pointerId] = 0;
         // A button fires only if an earlier press armed it and the release lands inside the same
         // rect; the releasing pointer need not be pointer 0. Pointer 0 lifting anywhere else
         // disarms both.
         if(this.clearPressed && activity.leftRect.contains(x, y)) {
            this.clearPressed = false;
            DrawTestThread current = this.drawThread;
            current.drawContent(current.canvas);
            current.dirty = true;
         } else if(this.backPressed && activity.rightRect.contains(x, y)) {
            this.backPressed = false;
            Intent intent = new Intent();
            intent.setClass(activity, eGalaxCalibrator.class);
            activity.startActivity(intent);
            activity.finish();
         } else if(pointerId == 0) {
            this.clearPressed = false;
            this.backPressed = false;
         }
      } else if(action == 2) {
         // Move: draws one segment from the previous point and makes the new point the start of
         // the next.
         DrawTestThread thread = this.drawThread;
         thread.canvas.drawLine(this.lastX[pointerId], this.lastY[pointerId], x, y, thread.view.pointerPaints[pointerId]);
         thread.dirty = true;
         this.lastX[pointerId] = x;
         this.lastY[pointerId] = y;
         this.moveCount[pointerId]++;
      }
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      int pointerCount = event.getPointerCount();
      int action = event.getAction();
      int type;
      // ACTION_DOWN (0) passes through; ACTION_POINTER_DOWN (5) and ACTION_POINTER_UP (6) in the
      // low byte map to 0 and 1; other actions, including ACTION_UP (1) and ACTION_MOVE (2), keep
      // their raw value.
      if(action != MotionEvent.ACTION_DOWN) {
         int masked = action & MotionEvent.ACTION_MASK;
         if(masked == MotionEvent.ACTION_POINTER_DOWN) {
            type = 0;
         } else if(masked == MotionEvent.ACTION_POINTER_UP) {
            type = 1;
         } else {
            type = action;
         }
      } else {
         type = action;
      }

      // Bits 8 to 15 hold the index of the pointer that changed: a second finger going down gives
      // 0x0105, so type 0 and actionIndex 1.
      int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

      for(int index = 0; index < pointerCount; ++index) {
         int pointerId = event.getPointerId(index);
         int historySize = event.getHistorySize();
         // Only the pointer that caused the event gets the down/up action; the others move.
         int pointerAction = actionIndex != index ? 2 : type;

         // History is replayed only for moves and other non-press types; handlePointer ignores any
         // type other than 0, 1 and 2, such as ACTION_CANCEL (3).
         if(type != 0 && type != 1) {
            for(int historyIndex = 0; historyIndex < historySize; ++historyIndex) {
               this.handlePointer(type, event.getHistoricalX(index, historyIndex), event.getHistoricalY(index, historyIndex), pointerId);
            }
         }

         // The current position comes after its history, so strokes join the samples in time
         // order.
         this.handlePointer(pointerAction, event.getX(index), event.getY(index), pointerId);
      }

      return true;
   }

   @Override
   public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
   }

   @Override
   public final void surfaceCreated(SurfaceHolder holder) {
      // A Thread can be started only once, so an ended render thread is replaced by a new
      // DrawTestThread with a fresh buffer.
      if(this.drawThread.getState() == Thread.State.TERMINATED) {
         this.drawThread = new DrawTestThread(this, holder);
      }

      // running is set and the buffer painted before start(), so the loop's first pass posts a
      // full frame.
      this.drawThread.running = true;
      DrawTestThread thread = this.drawThread;
      thread.drawContent(thread.canvas);
      thread.dirty = true;
      this.drawThread.setPriority(Thread.MAX_PRIORITY);
      this.drawThread.start();
   }

   @Override
   public final void surfaceDestroyed(SurfaceHolder holder) {
      boolean retry = true;
      // Stops the loop; join then waits for run() to return, so the surface is no longer drawn to
      // when this callback returns.
      this.drawThread.running = false;
      DrawTestThread thread = this.drawThread;
      thread.drawContent(thread.canvas);
      thread.dirty = true;

      // join is retried after an interruption until the thread has ended; only then are its
      // buffer, paint and canvas dropped.
      while(retry) {
         try {
            this.drawThread.join();
            this.drawThread.buffer = null;
            this.drawThread.paint = null;
            this.drawThread.canvas = null;
            retry = false;
         } catch (InterruptedException e) {
            Log.d("DrawTest", "Thread join Exception: " + e);
         }
      }

   }
}
