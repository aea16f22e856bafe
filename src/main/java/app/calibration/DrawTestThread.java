/*
 * Off-screen drawing surface and render loop for the touch test: a screen-sized bitmap with its
 * own Canvas receives all drawing from the UI thread, which sets dirty afterwards, and run()
 * copies the bitmap to the SurfaceHolder whenever dirty is set. running must be true before
 * start() and cleared to end the loop. drawContent repaints the bitmap with the background, the
 * activity's Clear and Back buttons and an 8 by 8 grid, wiping any strokes.
 */
package app.calibration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import com.cybevel.android.egalaxcalibrator.DrawTest;

public final class DrawTestThread extends Thread {
   /**
    * Sized once from DrawTest.screenWidth and screenHeight; surface size changes do not resize it.
    */
   public Bitmap buffer;
   public Canvas canvas;
   /**
    * Set by every drawing call and cleared by run() before it copies a frame; volatile, as the UI
    * thread sets it while run() reads it.
    */
   public volatile boolean dirty = false;
   public final SurfaceHolder holder;
   public Paint paint;
   /**
    * Loop condition for run(); setting it false makes the loop exit on its next pass.
    */
   public volatile boolean running = false;
   public final DrawTestSurfaceView view;

   public DrawTestThread(DrawTestSurfaceView view, SurfaceHolder holder) {
      this.view = view;
      this.holder = holder;
      this.buffer = Bitmap.createBitmap(DrawTest.screenWidth, DrawTest.screenHeight, Bitmap.Config.ARGB_8888);
      this.paint = new Paint(Paint.DITHER_FLAG);
      this.canvas = new Canvas(this.buffer);
   }

   /**
    * Builds the whole background in buffer through canvas and then draws buffer onto target; the
    * callers here pass canvas itself.
    */
   public final void drawContent(Canvas target) {
      this.buffer.eraseColor(-13058105);
      this.canvas.drawRect(this.view.activity.leftRect, this.view.backPaint);
      // Button labels are centred horizontally in their rect, with the baseline at the rect's
      // vertical middle plus 13.5 pixels.
      float centerX = (this.view.activity.leftRect.left + this.view.activity.leftRect.right) / 2.0F;
      float baselineY = (this.view.activity.leftRect.top + this.view.activity.leftRect.bottom + 27.0F) / 2.0F;
      // The 0 and 5 arguments draw all five characters of "Clear".
      this.canvas.drawText("Clear", 0, 5, centerX, baselineY, view.textPaint);
      this.canvas.drawRect(this.view.activity.rightRect, this.view.backPaint);
      this.canvas.drawText("Back", 0, 4, (this.view.activity.rightRect.left + this.view.activity.rightRect.right) / 2.0F, (this.view.activity.rightRect.top + this.view.activity.rightRect.bottom + 27.0F) / 2.0F, this.view.textPaint);
      this.dirty = true;
      // Seven horizontal and seven vertical lines at k/8 of the height and width, each truncated
      // to whole pixels: a 600-pixel height gives rows 75, 150 … 525, and with 601 the k = 3 row
      // is 225 because 225.375 truncates.
      this.canvas.drawLine(0.0F, (int)(DrawTest.screenHeight / 8.0D * 1.0D), DrawTest.screenWidth, (int)(DrawTest.screenHeight / 8.0D * 1.0D), this.view.gridPaint);
      this.canvas.drawLine(0.0F, (int)(DrawTest.screenHeight / 8.0D * 2.0D), DrawTest.screenWidth, (int)(DrawTest.screenHeight / 8.0D * 2.0D), this.view.gridPaint);
      this.canvas.drawLine(0.0F, (int)(DrawTest.screenHeight / 8.0D * 3.0D), DrawTest.screenWidth, (int)(DrawTest.screenHeight / 8.0D * 3.0D), this.view.gridPaint);
      this.canvas.drawLine(0.0F, (int)(DrawTest.screenHeight / 8.0D * 4.0D), DrawTest.screenWidth, (int)(DrawTest.screenHeight / 8.0D * 4.0D), this.view.gridPaint);
      this.canvas.drawLine(0.0F, (int)(DrawTest.screenHeight / 8.0D * 5.0D), DrawTest.screenWidth, (int)(DrawTest.screenHeight / 8.0D * 5.0D), this.view.gridPaint);
      this.canvas.drawLine(0.0F, (int)(DrawTest.screenHeight / 8.0D * 6.0D), DrawTest.screenWidth, (int)(DrawTest.screenHeight / 8.0D * 6.0D), this.view.gridPaint);
      this.canvas.drawLine(0.0F, (int)(DrawTest.screenHeight / 8.0D * 7.0D), DrawTest.screenWidth, (int)(DrawTest.screenHeight / 8.0D * 7.0D), this.view.gridPaint);
      this.canvas.drawLine((int)(DrawTest.screenWidth / 8.0D * 1.0D), 0.0F, (int)(DrawTest.screenWidth / 8.0D * 1.0D), DrawTest.screenHeight, this.view.gridPaint);
      this.canvas.drawLine((int)(DrawTest.screenWidth / 8.0D * 2.0D), 0.0F, (int)(DrawTest.screenWidth / 8.0D * 2.0D), DrawTest.screenHeight, this.view.gridPaint);
      this.canvas.drawLine((int)(DrawTest.screenWidth / 8.0D * 3.0D), 0.0F, (int)(DrawTest.screenWidth / 8.0D * 3.0D), DrawTest.screenHeight, this.view.gridPaint);
      this.canvas.drawLine((int)(DrawTest.screenWidth / 8.0D * 4.0D), 0.0F, (int)(DrawTest.screenWidth / 8.0D * 4.0D), DrawTest.screenHeight, this.view.gridPaint);
      this.canvas.drawLine((int)(DrawTest.screenWidth / 8.0D * 5.0D), 0.0F, (int)(DrawTest.screenWidth / 8.0D * 5.0D), DrawTest.screenHeight, this.view.gridPaint);
      this.canvas.drawLine((int)(DrawTest.screenWidth / 8.0D * 6.0D), 0.0F, (int)(DrawTest.screenWidth / 8.0D * 6.0D), DrawTest.screenHeight, this.view.gridPaint);
      this.canvas.drawLine((int)(DrawTest.screenWidth / 8.0D * 7.0D), 0.0F, (int)(DrawTest.screenWidth / 8.0D * 7.0D), DrawTest.screenHeight, this.view.gridPaint);
      this.dirty = true;
      target.drawBitmap(this.buffer, 0.0F, 0.0F, this.paint);
      this.dirty = true;
   }

   /**
    * Draws an X 8 pixels wide centred on (x, y): at (100, 50) the strokes run (96,46)–(104,54) and
    * (96,54)–(104,46). crossPaintBlack marks a press, crossPaintYellow a release.
    */
   public final void drawCross(boolean down, float x, float y) {
      Paint crossPaint;
      if(down) {
         crossPaint = this.view.crossPaintBlack;
      } else {
         crossPaint = this.view.crossPaintYellow;
      }

      this.canvas.drawLine(x - 4.0F, y - 4.0F, x + 4.0F, y + 4.0F, crossPaint);
      this.canvas.drawLine(x - 4.0F, y + 4.0F, x + 4.0F, y - 4.0F, crossPaint);
      this.dirty = true;
   }

   @Override
   public final void run() {
      // With nothing new to draw the loop only yields the CPU and checks again.
      while(this.running) {
         if(this.dirty) {
            // dirty is cleared before the copy, so drawing done while it runs is posted by the
            // next pass. lockCanvas returns null when the surface is not available; that frame is
            // then skipped, so the screen waits for the next drawing call.
            this.dirty = false;
            Canvas surfaceCanvas = this.holder.lockCanvas(null);
            if(surfaceCanvas != null) {
               surfaceCanvas.drawBitmap(this.buffer, 0.0F, 0.0F, this.paint);
               this.holder.unlockCanvasAndPost(surfaceCanvas);
            }
         } else {
            Thread.yield();
         }
      }

   }
}
