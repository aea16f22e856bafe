/*
 * Tests the draw test screen, opened from the main menu with a PCAP8100 controller. Its surface
 * view turns multi-pointer MotionEvents into coloured strokes on the draw thread's buffer bitmap.
 * Its two buttons clear that buffer or go back to the main screen, and a per-pointer move count is
 * drawn into a strip and then reset. Native graphics mode gives real bitmap pixels, so colours are
 * read straight from the buffer.
 */
package com.cybevel.android.egalaxcalibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.calibration.DrawTestSurfaceView;
import app.calibration.DrawTestThread;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTestTest {
   @Before
   public void freshController() {
      ShadowNative.reset();
   }

   DrawTest screen;
   DrawTestSurfaceView view;

   void open() throws Exception {
      eGalaxCalibrator main = MainScreenTest.startMain("PCAP8100", "PCAP");
      MainScreenTest.tap(main, 0);
      Intent intent = shadowOf(main).getNextStartedActivity();
      screen = Robolectric.buildActivity(DrawTest.class, intent).setup().get();
      // The view comes from DrawTest's static field rather than from a layout lookup.
      view = DrawTest.drawTestView;
      // The created callbacks are called here by hand; this is what starts the draw thread that
      // the first test finds alive.
      for (SurfaceHolder.Callback callback : holder().getCallbacks()) callback.surfaceCreated(holder());
   }

   ShadowSurfaceView.FakeSurfaceHolder holder() {
      return ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
   }

   @After
   public void surfaceGoes() {
      if (view != null) {
         // Destroying the surface must stop the draw thread, and every test that opened the screen
         // checks this on the way out.
         for (SurfaceHolder.Callback callback : holder().getCallbacks()) callback.surfaceDestroyed(holder());
         assertFalse(view.drawThread.isAlive());
      }
   }

   /** One event with the given pointers at (x, y) pairs. */
   void send(int action, float... xy) {
      // An odd-length list drops its last value; pointer ids follow the pairs, counting up from 0.
      int count = xy.length / 2;
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
      for (int i = 0; i < count; i++) {
         properties[i] = new MotionEvent.PointerProperties();
         properties[i].id = i;
         coords[i] = new MotionEvent.PointerCoords();
         coords[i].x = xy[2 * i];
         coords[i].y = xy[2 * i + 1];
      }
      long now = SystemClock.uptimeMillis();
      // Down time and event time are both now. Meta state, button state, device, edge flags,
      // source and flags are 0, and both precisions are 1.
      view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
   }

   void tapAt(RectF rect) {
      send(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
      send(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
   }

   int pixel(float x, float y) {
      // Coordinates are cut to whole pixels: with a width of 1000, w * 3 is 187.5 and reads column
      // 187.
      return view.drawThread.buffer.getPixel((int) x, (int) y);
   }

   /** The crosses are drawn anti-aliased: each channel within a small margin. */
   static void assertNear(int expected, int actual) {
      // Shifts 0, 8 and 16 check blue, green and red; alpha is not compared, and each channel may
      // differ by up to 0x2F.
      for (int shift = 0; shift < 24; shift += 8) {
         assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 0x30);
      }
   }

   @Test
   public void drawsEachPointerInItsColourClearsAndGoesBack() throws Exception {
      open();
      assertTrue(view.drawThread.isAlive());
      // A corner pixel that no stroke reaches gives the background colour to compare against after
      // clearing.
      int background = pixel(5, 5);
      // Points at the middle of grid cells, away from the grid lines.
      float w = DrawTest.screenWidth / 16f;
      float y = DrawTest.screenHeight / 16f * 5;
      send(MotionEvent.ACTION_DOWN, w, y);
      // The pointer index in the action bits tells the view that pointer 1 went down, at 9w.
      send(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w, y, w * 9, y);
      // Pointer 0 moves from w to 5w and pointer 1 from 9w to 15w, all on the same row.
      send(MotionEvent.ACTION_MOVE, w * 5, y, w * 15, y);
      send(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w * 5, y, w * 15, y);
      send(MotionEvent.ACTION_UP, w * 5, y);
      // 3w lies on pointer 0's stroke and 13w on pointer 1's, so each stroke keeps its pointer's
      // colour: red for the first and green for the second.
      assertEquals(Color.RED, pixel(w * 3, y));
      assertEquals(Color.GREEN, pixel(w * 13, y));
      // Three pixels up and left of where pointer 0 began and where pointer 1 ended, the
      // anti-aliased marks must be near black and near yellow.
      assertNear(Color.BLACK, pixel(w - 3, y - 3));
      assertNear(Color.YELLOW, pixel(w * 15 - 3, y - 3));

      // The clear button paints both strokes over with the background.
      tapAt(screen.leftRect);
      assertEquals(background, pixel(w * 3, y));
      assertEquals(background, pixel(w * 13, y));

      tapAt(screen.rightRect);
      assertEquals(".eGalaxCalibrator", shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName());
      assertTrue(screen.isFinishing());
   }

   @Test
   public void buttonReleasedOutsideDoesNothing() throws Exception {
      open();
      float w = DrawTest.screenWidth / 16f;
      float y = DrawTest.screenHeight / 16f * 5;
      send(MotionEvent.ACTION_DOWN, w, y);
      send(MotionEvent.ACTION_UP, w * 5, y);
      RectF clear = screen.leftRect;
      // Down on a button and up far outside it: the clear button leaves the red stroke in place,
      // and the back button leaves the screen open.
      send(MotionEvent.ACTION_DOWN, clear.centerX(), clear.centerY());
      send(MotionEvent.ACTION_UP, w * 8, y * 2);
      assertEquals(Color.RED, pixel(w * 3, y));
      RectF back = screen.rightRect;
      send(MotionEvent.ACTION_DOWN, back.centerX(), back.centerY());
      send(MotionEvent.ACTION_UP, w * 8, y * 2);
      assertFalse(screen.isFinishing());
   }

   @Test
   public void fpsLineCountsMovesPerPointerAndResets() throws Exception {
      open();
      RectF strip = screen.fpsRect;
      // Sampled before any move, so any changed pixel in the strip later shows that the count was
      // drawn.
      int before = pixel(strip.left + 2, strip.top + strip.height() * 0.6f);
      float w = DrawTest.screenWidth;
      float h = DrawTest.screenHeight;
      send(MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f);
      send(MotionEvent.ACTION_MOVE, w * 0.2f, h * 0.5f);
      send(MotionEvent.ACTION_MOVE, w * 0.3f, h * 0.5f);
      // The down is counted as a move too: one down and two moves give 3 for pointer 0.
      assertEquals(3, view.moveCount[0]);
      // One second of main-looper time is enough for the update that draws the count into the
      // strip and zeroes it.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      assertEquals(0, view.moveCount[0]);
      boolean written = false;
      // The strip may reach past the right edge of the screen, so x stops at the width; any
      // changed pixel passes.
      for (float x = strip.left; x < Math.min(strip.right, DrawTest.screenWidth); x++) {
         for (float y = strip.top; y < strip.bottom; y++) written |= pixel(x, y) != before;
      }
      assertTrue(written);
   }

   @Test
   public void strokeDrawnDuringACopyIsPostedToo() throws Exception {
      // An 8-pixel screen keeps each frame small.
      DrawTest.screenWidth = DrawTest.screenHeight = 8;
      AtomicInteger posts = new AtomicInteger();
      // A one-element array lets the lambda reach the thread before the thread is built.
      DrawTestThread[] thread = new DrawTestThread[1];
      // The hook given to countingSurface marks the thread dirty again, as a stroke drawn during a
      // copy would. The wait for two posts passes only if that stroke is posted after the first
      // frame.
      thread[0] = new DrawTestThread(null, Calib4PtsTest.countingSurface(posts, () -> thread[0].dirty = true));
      thread[0].running = thread[0].dirty = true;
      thread[0].start();
      Calib4PtsTest.await(() -> posts.get() == 2);
      // Clearing running ends the thread's loop, and join waits for it so it does not outlive the
      // test.
      thread[0].running = false;
      thread[0].join();
   }
}
