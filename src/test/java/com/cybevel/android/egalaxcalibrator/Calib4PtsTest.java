/*
 * Robolectric tests that drive the 4-point calibration screen end to end against ShadowNative,
 * whose static fields hold the controller state the screen reads and writes. Most tests open the
 * screen through the main menu, wait for reportFormat to reach 1, feed touch reports with press,
 * and poll the main looper until the expected dialog appears. They then check what reached the
 * controller; different controller types take different routes. The last test runs DrawThread
 * alone on a proxy SurfaceHolder that counts posted frames.
 */
package com.cybevel.android.egalaxcalibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import app.calibration.DrawThread;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Calib4PtsTest {
   @Before
   public void freshController() {
      // ShadowNative's fields are static, so each test starts from a reset controller; stored
      // values, refused calls and counters would otherwise carry over.
      ShadowNative.reset();
   }

   /** Runs the main looper until the background threads have brought the screen to done. */
   static void await(BooleanSupplier done) throws InterruptedException {
      // Polls up to 1000 times with a 5 ms sleep, idling the main looper each time so messages the
      // background threads posted to it get run.
      for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
         Thread.sleep(5);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(done.getAsBoolean());
   }

   /** Opens menu entry `entry` of a main screen started on the given controller. */
   static <T extends Activity> T open(Class<T> screen, int entry, String type, String model) throws Exception {
      eGalaxCalibrator main = MainScreenTest.startMain(type, model);
      MainScreenTest.tap(main, entry);
      // The intent started by the menu tap is reused, so the screen is built with the extras the
      // main screen put in it.
      Intent intent = shadowOf(main).getNextStartedActivity();
      assertEquals(screen.getName(), intent.getComponent().getClassName());
      return Robolectric.buildActivity(screen, intent).setup().get();
   }

   /** The device side: the finger rests on (x, y) for `samples` reports, then lifts. */
   static void press(int x, int y, int samples) throws Exception {
      // press(x, y, 79) sends 79 down reports and one up; liftBeforeEightySamplesDoesNotAdvance
      // shows that 80 down reports are needed for a target to count.
      for (int i = 0; i < samples; i++) ShadowNative.touch(true, x, y);
      ShadowNative.touch(false, x, y);
   }

   static String lastDialog() {
      List<AlertDialog> shown = MainScreenTest.alerts();
      return shown.isEmpty() ? null : MainScreenTest.text(shown.get(shown.size() - 1));
   }

   static void awaitDialog(String text) throws InterruptedException {
      await(() -> text.equals(lastDialog()));
   }

   /** A surface that counts posted frames; its first lock runs duringFirstCopy. */
   static SurfaceHolder countingSurface(AtomicInteger posts, Runnable duringFirstCopy) {
      return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
         // Only lockCanvas and unlockCanvasAndPost matter; every other call returns null. The hook
         // runs on locks made while no frame has been posted, which is normally just the first
         // copy.
         if (method.getName().equals("lockCanvas")) {
            if (posts.get() == 0) duringFirstCopy.run();
            return new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
         }
         if (method.getName().equals("unlockCanvasAndPost")) posts.incrementAndGet();
         return null;
      });
   }

   /**
    * Raw controller coordinates of the four targets in the order they are shown; calibrate
    * multiplies both values by scale.
    */
   static final int[][] POINTS = {{1000, 3000}, {3000, 3100}, {3100, 1000}, {900, 1100}};

   static Calib4Pts calibrate(String type, String model, int scale) throws Exception {
      Calib4Pts screen = open(Calib4Pts.class, 1, type, model);
      await(() -> screen.reportFormat == 1);
      for (int[] point : POINTS) press(point[0] * scale, point[1] * scale, 80);
      awaitDialog("OK / Calibration done.");
      return screen;
   }

   /** The dialog belongs to the calibration thread, which runs its button. */
   static void closeDoneDialog(Activity screen) throws InterruptedException {
      List<AlertDialog> shown = MainScreenTest.alerts();
      // Clicking the positive button runs its listener, after which the screen must finish and
      // start the main screen.
      shown.get(shown.size() - 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      await(screen::isFinishing);
      assertEquals(".eGalaxCalibrator", shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName());
   }

   @Test
   public void eepromRouteStoresCornersAndResetsFirmware() throws Exception {
      // Entry 50 lies outside the eight corner entries and must keep 77, so the write leaves other
      // stored data in place.
      ShadowNative.eeprom[50] = 77;
      Calib4Pts screen = calibrate("ESC7700", "ESC7700", 2);
      // Six-byte reports carry twice the value; entries 0-7 take points 0, 1, 3, 2.
      int[] expected = {1000, 3000, 3000, 3100, 900, 1100, 3100, 1000};
      for (int i = 0; i < 8; i++) assertEquals(expected[i], ShadowNative.eeprom[i]);
      assertEquals(77, ShadowNative.eeprom[50]);
      // After saving, the firmware is reset once, format and scapFilter return to 1 and 0 (they
      // are 0 and 1 while calibrating), and the connection and callback are released.
      assertEquals(1, ShadowNative.firmwareResets);
      assertEquals(1, ShadowNative.format);
      assertEquals(0, ShadowNative.scapFilter);
      assertFalse(ShadowNative.open);
      assertNull(ShadowNative.callback);
      closeDoneDialog(screen);
   }

   @Test
   public void pcap8RoutePatchesTheParameterTable() throws Exception {
      // Byte 0 still holds 9 afterwards, so only the corner bytes of the table are patched.
      ShadowNative.paramTable[0] = 9;
      calibrate("PCAP8100", "PCAP", 1);
      // Points 0, 3, 2, 1 at bytes 5-20, low byte first.
      int[] order = {0, 3, 2, 1};
      for (int i = 0; i < 4; i++) {
         int[] point = POINTS[order[i]];
         // Each coordinate takes two bytes, low byte first: point 0's x of 1000 is 0x03E8, so byte
         // 5 holds 0xE8 and byte 6 holds 0x03.
         assertEquals(point[0], (ShadowNative.paramTable[5 + 4 * i] & 0xff) | (ShadowNative.paramTable[6 + 4 * i] & 0xff) << 8);
         assertEquals(point[1], (ShadowNative.paramTable[7 + 4 * i] & 0xff) | (ShadowNative.paramTable[8 + 4 * i] & 0xff) << 8);
      }
      assertEquals(9, ShadowNative.paramTable[0]);
      // workingMode returns to 0 from the 0x2002 it holds while points are collected, and this
      // route never resets the firmware.
      assertEquals(0, ShadowNative.workingMode);
      assertEquals(0, ShadowNative.firmwareResets);
      assertFalse(ShadowNative.open);
   }

   @Test
   public void otherPcapRouteWritesEx5960Corners() throws Exception {
      calibrate("PCAP7910", "PCAP", 1);
      // With scale 1 the raw corners equal POINTS in target order, and they are committed exactly
      // once.
      assertArrayEquals(POINTS, ShadowNative.caliRaw);
      assertEquals(1, ShadowNative.caliRawCommits);
      assertEquals(0, ShadowNative.workingMode);
      assertFalse(ShadowNative.open);
   }

   @Test
   public void liftBeforeEightySamplesDoesNotAdvance() throws Exception {
      Calib4Pts screen = open(Calib4Pts.class, 1, "PCAP7910", "PCAP");
      await(() -> screen.reportFormat == 1);
      assertEquals(0x2002, ShadowNative.workingMode);
      // 79 down reports and a lift leave state at 0; the following 80-sample press advances it to
      // 1, with averageX[0] at 1000.
      press(1000, 3000, 79);
      press(1000, 3000, 80);
      await(() -> screen.state == 1);
      // A 50-sample press on the second target is ignored, so state stays 1 and averageX[1] stays
      // 0.
      press(3000, 3100, 50);
      shadowOf(Calib4Pts.calibLooper).idle();
      assertEquals(1, screen.state);
      assertEquals(0, screen.averageX[1]);
      assertEquals(1000, screen.averageX[0]);
   }

   @Test
   public void storedDataIsKeptAndPointsGoTo33To40() throws Exception {
      // Entries 0 and 10 are set before the screen reads the EEPROM; they must come back unchanged
      // while the corners go to entries 33 to 40.
      ShadowNative.eeprom[10] = 5;
      ShadowNative.eeprom[0] = 111;
      calibrate("SUN", "SUN", 2);
      int[] expected = {1000, 3000, 3000, 3100, 900, 1100, 3100, 1000};
      for (int i = 0; i < 8; i++) assertEquals(expected[i], ShadowNative.eeprom[33 + i]);
      assertEquals(111, ShadowNative.eeprom[0]);
      assertEquals(5, ShadowNative.eeprom[10]);
   }

   @Test
   public void connectionOrCallbackFailureShowsTheConnectionError() throws Exception {
      // Refusing registerJNICallback shows the connection error, closes the connection and leaves
      // the device handle at 0.
      ShadowNative.refused.add("registerJNICallback");
      Calib4Pts screen = open(Calib4Pts.class, 1, "PCAP7910", "PCAP");
      assertEquals("Sorry / Cannot connect to the touch controller.", lastDialog());
      assertFalse(ShadowNative.open);
      assertEquals(0, screen.deviceHandle);

      // Second case: nothing is refused, but calibrationMode is 1, controller.type is none and the
      // screen is built without an intent; it shows a second copy of the same error.
      ShadowNative.refused.clear();
      eGalaxCalibrator.calibrationMode = 1;
      System.setProperty("controller.type", "none");
      Robolectric.buildActivity(Calib4Pts.class).setup();
      assertEquals(2, MainScreenTest.alerts().size());
      assertEquals("Sorry / Cannot connect to the touch controller.", lastDialog());
   }

   @Test
   public void backRestoresTheControllerAndReturns() throws Exception {
      Calib4Pts screen = open(Calib4Pts.class, 1, "ESC7700", "ESC7700");
      await(() -> screen.reportFormat == 1);
      // While calibrating, this controller runs with format 0 and scapFilter 1; Back restores 1
      // and 0, closes the connection, clears the hooks and returns to the main screen.
      assertEquals(0, ShadowNative.format);
      assertEquals(1, ShadowNative.scapFilter);
      screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      assertEquals(1, ShadowNative.format);
      assertEquals(0, ShadowNative.scapFilter);
      assertFalse(ShadowNative.open);
      assertTrue(ShadowNative.hooks.isEmpty());
      assertEquals(".eGalaxCalibrator", shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName());
      assertTrue(screen.isFinishing());
   }

   @Test
   public void refusedFormatOnEsc7700StopsBeforeTheFirstTarget() throws Exception {
      // A refused setFormat shows the filter error, reportFormat never reaches 1 so no target is
      // drawn, and the connection ends closed.
      ShadowNative.refused.add("setFormat");
      Calib4Pts screen = open(Calib4Pts.class, 1, "ESC7700", "ESC7700");
      awaitDialog("Sorry / This controller does not support the filter setting.");
      shadowOf(Calib4Pts.calibLooper).idle();
      assertEquals(0, screen.reportFormat);
      assertFalse(ShadowNative.open);
   }

   @Test
   public void targetDrawnDuringACopyIsPostedToo() throws Exception {
      // The first lockCanvas sets drawPending while a frame is being copied; a second post shows
      // that this request was kept and not lost when the copy finished.
      Calib4Pts.screenWidth = Calib4Pts.screenHeight = 8;
      AtomicInteger posts = new AtomicInteger();
      DrawThread[] thread = new DrawThread[1];
      thread[0] = new DrawThread(null, countingSurface(posts, () -> thread[0].drawPending = true), (byte) 0);
      thread[0].running = thread[0].touchPending = true;
      thread[0].start();
      await(() -> posts.get() == 2);
      // Stops the loop and waits for run to return, so the thread does not outlive the test.
      thread[0].running = false;
      thread[0].join();
   }
}
