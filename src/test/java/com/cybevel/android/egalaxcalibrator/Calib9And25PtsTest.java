/*
 * Drives the 9- and 25-point calibration screens through ShadowNative. Each test opens a screen
 * with Calib4PtsTest's helpers and waits for the screen to ready the controller. It then feeds
 * touches through press and checks what the controller recorded (tables, formats, firmware resets,
 * filter mode, connection) and which dialog ended the run. The refusal tests add a Native member
 * to ShadowNative.refused so that it answers -1, which sends the screen down its error path.
 */
package com.cybevel.android.egalaxcalibrator;

import static com.cybevel.android.egalaxcalibrator.Calib4PtsTest.await;
import static com.cybevel.android.egalaxcalibrator.Calib4PtsTest.awaitDialog;
import static com.cybevel.android.egalaxcalibrator.Calib4PtsTest.closeDoneDialog;
import static com.cybevel.android.egalaxcalibrator.Calib4PtsTest.lastDialog;
import static com.cybevel.android.egalaxcalibrator.Calib4PtsTest.open;
import static com.cybevel.android.egalaxcalibrator.Calib4PtsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Calib9And25PtsTest {
   @Before
   public void freshController() {
      // ShadowNative keeps static state across tests, so each test starts from a cleared, closed
      // controller.
      ShadowNative.reset();
      // Word i holds 1000 + i, so any word copied into a calibration table can be traced back to
      // its index; assertTable relies on this for words 41 to 62.
      for (int i = 0; i < 64; i++) ShadowNative.eeprom[i] = 1000 + i;
   }

   /** Target i is touched at raw (2 * (100 + i), 2 * (300 + i)): six-byte reports carry twice the value. */
   static void touchTargets(int count) throws Exception {
      for (int i = 0; i < count; i++) press(2 * (100 + i), 2 * (300 + i), 80);
   }

   /**
    * A table holds the X of every point, then every Y, then 22 controller words. For 9 points
    * those words sit at 18 to 39 and must read 1041 to 1062, which are EEPROM words 41 to 62.
    */
   static void assertTable(int[] table, int points) {
      for (int i = 0; i < points; i++) {
         // touchTargets sends target i at twice 100 + i, so the halved X stored for it must be 100
         // + i.
         assertEquals(100 + i, table[i]);
         assertEquals(300 + i, table[points + i]);
      }
      for (int i = 0; i < 22; i++) assertEquals(1041 + i, table[2 * points + i]);
   }

   @Test
   public void ninePointsPassTheTableAndResetFirmware() throws Exception {
      Calib9Pts screen = open(Calib9Pts.class, 2, "SUN", "SUN");
      // reportFormat 1 marks the screen as ready for touches, so no target is touched before it is
      // set.
      await(() -> screen.reportFormat == 1);
      // The controller runs with format 0 while targets are shown; after a good run it is back at
      // 1, as checked below.
      assertEquals(0, ShadowNative.format);
      touchTargets(9);
      awaitDialog("OK / Calibration done.");
      assertTable(ShadowNative.table9, 9);
      // A finished run resets the firmware once and closes the connection before the done dialog
      // is closed.
      assertEquals(1, ShadowNative.firmwareResets);
      assertEquals(1, ShadowNative.format);
      assertFalse(ShadowNative.open);
      closeDoneDialog(screen);
   }

   @Test
   public void twentyFivePointsPassTheTableAndResetFirmware() throws Exception {
      Calib25Pts screen = open(Calib25Pts.class, 3, "EMR", "EMR");
      await(() -> screen.active == 1);
      touchTargets(25);
      awaitDialog("OK / Calibration done.");
      // The fourth row of OK marks lies between the 25% and 5% rows.
      assertEquals(0.15F * Calib25Pts.screenHeight, screen.midPoints[15].y, 0.5F);
      assertTable(ShadowNative.table25, 25);
      assertEquals(1, ShadowNative.firmwareResets);
      assertEquals(1, ShadowNative.format);
      assertFalse(ShadowNative.open);
      closeDoneDialog(screen);
   }

   @Test
   public void earlyLiftDoesNotAdvance() throws Exception {
      Calib9Pts screen = open(Calib9Pts.class, 2, "SUN", "SUN");
      await(() -> screen.reportFormat == 1);
      // The third argument of press decides whether a touch counts. Here 60 leaves the first
      // target waiting, and 80 at the same spot completes it with the halved X of 100.
      press(200, 600, 60);
      press(200, 600, 80);
      await(() -> screen.state == 1);
      // 79 at the next target is not enough: state stays 1 and rawXs[1] stays 0.
      press(202, 602, 79);
      // Runs the calibration looper's pending work, so a late advance would show before the
      // asserts.
      shadowOf(Calib9Pts.calibLooper).idle();
      assertEquals(1, screen.state);
      assertEquals(0, screen.rawXs[1]);
      assertEquals(100, screen.rawXs[0]);
   }

   @Test
   public void esc7700TurnsTheScapFilterOnUntilBack() throws Exception {
      Calib9Pts screen = open(Calib9Pts.class, 2, "ESC7700", "ESC7700");
      await(() -> screen.reportFormat == 1);
      // On an ESC7700 the filter is switched on while the screen is open.
      assertEquals(1, ShadowNative.scapFilter);
      // Back undoes the screen's controller setup: filter off, format 1, connection closed and
      // callback removed. It then returns to the main screen and finishes.
      screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      assertEquals(0, ShadowNative.scapFilter);
      assertEquals(1, ShadowNative.format);
      assertFalse(ShadowNative.open);
      assertNull(ShadowNative.callback);
      assertEquals(".eGalaxCalibrator", shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName());
      assertTrue(screen.isFinishing());
   }

   @Test
   public void refusedCalibrationWritesTheImageBackAndShowsTheWriteFailure() throws Exception {
      ShadowNative.refused.add("calib25Pts");
      Calib25Pts screen = open(Calib25Pts.class, 3, "SUN", "SUN");
      await(() -> screen.active == 1);
      // This word is changed after the screen read its image, so the check below shows the
      // write-back uses that image and not the current words.
      ShadowNative.eeprom[5] = -1;
      touchTargets(25);
      awaitDialog("Sorry / Cannot write the controller data.");
      // A refused calib25Pts stores no table.
      assertNull(ShadowNative.table25);
      // The image read at the start goes back, the change made since is overwritten.
      assertEquals(1005, ShadowNative.eeprom[5]);
      // A failed run still resets the firmware once and closes the connection.
      assertEquals(1, ShadowNative.firmwareResets);
      assertFalse(ShadowNative.open);
   }

   @Test
   public void refusedScapFilterOnEsc7700StopsBothScreensBeforeTheFirstTarget() throws Exception {
      String notEsc = "Sorry / This controller does not support the filter setting.";
      ShadowNative.refused.add("setSCAPFilter");
      Calib9Pts nine = open(Calib9Pts.class, 2, "ESC7700", "ESC7700");
      // When the filter is refused, the screen closes the connection without showing a target;
      // idling the looper afterwards lets the dialog appear.
      await(() -> !ShadowNative.open);
      shadowOf(Calib9Pts.calibLooper).idle();
      assertEquals(notEsc, lastDialog());
      // reportFormat 0 shows that the 9-point screen never reached its first target.
      assertEquals(0, nine.reportFormat);

      Calib25Pts twentyFive = open(Calib25Pts.class, 3, "ESC7700", "ESC7700");
      await(() -> !ShadowNative.open);
      shadowOf(Calib25Pts.calibLooper).idle();
      // The 9-point screen's dialog is still counted, so the 25-point screen adds exactly one.
      assertEquals(2, MainScreenTest.alerts().size());
      assertEquals(notEsc, lastDialog());
      assertEquals(0, twentyFive.active);
   }
}
