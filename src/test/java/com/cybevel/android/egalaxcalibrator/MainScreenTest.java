/*
 * Tests the main screen. On start it reads type, model and firmware into the info grid, classifies
 * the controller into deviceType and calibrationMode, greys the menu entries that class may not
 * use, and shows an error when nothing answers. The remaining tests tap entries (0 draw test, 1 to
 * 3 the 4-, 9- and 25-point calibrations, 4 reset, 5 about). They check which activity started,
 * what reset wrote to the controller, and how back ends the app. The static helpers are shared
 * with the other screens' tests.
 */
package com.cybevel.android.egalaxcalibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
   @Before
   public void freshController() {
      // ShadowNative state is static, so each test begins with a closed, cleared controller.
      ShadowNative.reset();
   }

   /**
    * Kept so that a test can drive the last started activity through later lifecycle steps, as the
    * back test does with pause.
    */
   static ActivityController<eGalaxCalibrator> controller;

   static eGalaxCalibrator startMain(String type, String model) throws Exception {
      // ShadowNative answers the name queries from these properties, so they must be set before
      // the activity starts its read.
      System.setProperty("controller.type", type);
      System.setProperty("controller.model", model);
      System.setProperty("controller.firmware", "1.02");
      controller = Robolectric.buildActivity(eGalaxCalibrator.class).setup();
      // The read runs behind a progress dialog; once that dialog closes, deviceType and the info
      // grid are filled in.
      HostStart.waitForController();
      return controller.get();
   }

   static List<AlertDialog> alerts() {
      List<AlertDialog> shown = new ArrayList<>();
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
         // ProgressDialog is itself an AlertDialog, so it is excluded to keep the wait dialog out
         // of the count; dialogs already closed are left out too.
         if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) shown.add((AlertDialog) dialog);
      }
      return shown;
   }

   static String text(AlertDialog dialog) {
      return shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
   }

   static boolean[] greyedRows(eGalaxCalibrator main) {
      boolean[] greyed = new boolean[6];
      for (int i = 0; i < 6; i++) {
         TextView row = (TextView) main.menuAdapter.getView(i, null, main.menuGridView);
         // A disallowed entry is drawn in dark grey. Reading each row through the adapter's
         // getView checks the colour the user would see.
         greyed[i] = row.getCurrentTextColor() == Color.DKGRAY;
      }
      return greyed;
   }

   static void tap(eGalaxCalibrator main, int entry) throws Exception {
      // Clicks the entry by position and id, then waits in case the entry started controller work
      // behind a progress dialog.
      main.menuGridView.performItemClick(null, entry, entry);
      HostStart.waitForController();
   }

   static String startedActivity(eGalaxCalibrator main) {
      android.content.Intent next = shadowOf(main).getNextStartedActivity();
      // The short name starts with a dot because the started activity is in the app's own package;
      // null means nothing was started.
      return next == null ? null : next.getComponent().getShortClassName();
   }

   @Test
   public void startReadsAndClassifiesTheController() throws Exception {
      eGalaxCalibrator main = startMain("PCAP7200", "PCAP");
      assertEquals("Type: PCAP7200", main.infoGridView.getAdapter().getItem(0));
      assertEquals("Model: PCAP", main.infoGridView.getAdapter().getItem(1));
      assertEquals("Firmware: 1.02", main.infoGridView.getAdapter().getItem(2));
      assertFalse(main.waitDialog.isShowing());
      // PCAP7200 is class 9 in mode 0, which leaves only the draw test and About enabled.
      assertEquals(9, eGalaxCalibrator.deviceType);
      assertEquals(0, eGalaxCalibrator.calibrationMode);
      assertArrayEquals(new boolean[] {false, true, true, true, true, false}, greyedRows(main));
      assertTrue(alerts().isEmpty());
   }

   @Test
   public void classesGreyTheirEntriesAndSetTheMode() throws Exception {
      eGalaxCalibrator main = startMain("ESC7700", "ESC7700");
      assertEquals(2, eGalaxCalibrator.calibrationMode);
      // ESC7700 leaves every entry enabled, while PCAP8100 greys only the 9- and 25-point entries.
      assertArrayEquals(new boolean[6], greyedRows(main));
      main = startMain("PCAP8100", "PCAP");
      assertEquals(1, eGalaxCalibrator.calibrationMode);
      assertArrayEquals(new boolean[] {false, false, true, true, false, false}, greyedRows(main));
   }

   /** Each row: type, model, class; first match wins, as the controller's names come in. */
   @Test
   public void classificationRules() throws Exception {
      eGalaxCalibrator main = startMain("ESC7700", "ESC7700");
      String typeLabel = main.getString(R.string.str_hw_type);
      String modelLabel = main.getString(R.string.str_hw_model);
      // Neither name decides alone: ETR4000 gives 2 with W8001 but 11 with PCAP2210, and Venus7700
      // gives 10 with Venus but 0 with ETR.
      Object[][] rows = {
         {"SAT4100", "SATURN", 1}, {"W8001", "ETR4000", 2}, {"MER500", "MERCURY", 3},
         {"R7700", "EXC-7700R", 3}, {"MER5", "KAPPA_2", 3}, {"MER5", "Kappa_2", 3},
         {"ESCAP7000", "ESCAP7000", 4}, {"ESC7700", "ESC7700", 5}, {"Titan", "Titan", 6},
         {"SUN", "SUN", 7}, {"EMR", "EMR", 8}, {"PCAP7200", "PCAP", 9},
         {"Venus7700", "Venus", 10}, {"VENUS7700", "PCAP", 10}, {"Venus7700", "ETR", 0},
         {"PCAP7900", "P7900", 11}, {"PCAP2210", "ETR4000", 11}, {"PCAP3100", "X", 11},
         {"PCAP80H100", "PCAP", 13}, {"PCAP8100", "PCAP", 14}, {"PCAP E", "PCAP", 14},
         {"AB1234", "AB1234", 0},
      };
      for (Object[] row : rows) {
         Bundle names = new Bundle();
         // The handler expects each name to start with its label, as the activity builds it, so
         // the same labels are put in front here.
         names.putString("TypeName", typeLabel + row[0]);
         names.putString("ModelName", modelLabel + row[1]);
         names.putString("FWVersion", "");
         // Message 1 carries the names read from the controller; handling it directly classifies
         // each pair at once, with no controller read.
         Message message = main.handler.obtainMessage(1);
         message.setData(names);
         main.handler.handleMessage(message);
         assertEquals(row[0] + "/" + row[1], row[2], eGalaxCalibrator.deviceType);
      }
   }

   @Test
   public void unknownTypeShowsTheConnectionErrorWhoseCloseEndsTheApp() throws Exception {
      eGalaxCalibrator main = startMain("AB1234", "AB1234");
      assertEquals(0, eGalaxCalibrator.deviceType);
      List<AlertDialog> shown = alerts();
      assertEquals(1, shown.size());
      assertEquals("Sorry / Cannot connect to the touch controller.", text(shown.get(0)));
      // The error's OK button ends the app: once the main looper runs, the activity is finishing
      // and the process is recorded as killed.
      shown.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(main.isFinishing());
      assertTrue(ShadowProcess.wasKilled(Process.myPid()));
   }

   @Test
   public void noControllerShowsTheConnectionErrorAndSkipsTheRead() throws Exception {
      eGalaxCalibrator main = startMain("none", "");
      // Without a connection the wait dialog is never created, and the type cell holds only its
      // label.
      assertNull(main.waitDialog);
      assertEquals("Type: ", main.infoGridView.getAdapter().getItem(0));
      // The first attempt and the retry each fail and each show the error.
      assertEquals(2, alerts().size());
      assertEquals("Sorry / Cannot connect to the touch controller.", text(alerts().get(1)));
   }

   @Test
   public void menuOpensAllowedScreensOnly() throws Exception {
      eGalaxCalibrator main = startMain("PCAP8100", "PCAP");
      // Entries 2 and 3 are greyed for PCAP8100, so tapping them starts nothing and the main
      // screen stays open.
      tap(main, 2);
      tap(main, 3);
      assertNull(startedActivity(main));
      assertFalse(main.isFinishing());
      tap(main, 1);
      assertEquals(".Calib4Pts", startedActivity(main));
      // Opening a calibration screen finishes the main screen, so each later tap needs a freshly
      // started one.
      assertTrue(main.isFinishing());

      main = startMain("PCAP7200", "PCAP");
      tap(main, 1);
      assertNull(startedActivity(main));
      tap(main, 0);
      assertEquals(".DrawTest", startedActivity(main));

      main = startMain("ESC7700", "ESC7700");
      tap(main, 3);
      assertEquals(".Calib25Pts", startedActivity(main));
      main = startMain("ESC7700", "ESC7700");
      tap(main, 2);
      assertEquals(".Calib9Pts", startedActivity(main));
   }

   @Test
   public void resetWritesDefaultEepromResetsFirmwareAndOpensFourPoints() throws Exception {
      eGalaxCalibrator main = startMain("ESC7700", "ESC7700");
      // Word 20 must come back as 0 while word 50 keeps its 9, which shows that reset rewrites
      // only part of the image.
      ShadowNative.eeprom[20] = 7;
      ShadowNative.eeprom[50] = 9;
      tap(main, 4);
      // The same eight corner values are written to words 0 to 7 and again to words 33 to 40.
      int[] corners = {102, 102, 1945, 102, 102, 1945, 1945, 1945};
      for (int i = 0; i < 8; i++) {
         assertEquals(corners[i], ShadowNative.eeprom[i]);
         assertEquals(corners[i], ShadowNative.eeprom[33 + i]);
      }
      assertEquals(0, ShadowNative.eeprom[20]);
      assertEquals(9, ShadowNative.eeprom[50]);
      // After writing, reset restarts the firmware once, closes the connection and opens the
      // 4-point screen.
      assertEquals(1, ShadowNative.firmwareResets);
      assertFalse(ShadowNative.open);
      assertEquals(".Calib4Pts", startedActivity(main));
   }

   @Test
   public void resetPatchesThePcap8TableFromTheReportedResolution() throws Exception {
      eGalaxCalibrator main = startMain("PCAP8100", "PCAP");
      ShadowNative.paramTable[2] = 42;
      // A largest coordinate of 8191 gives a range of 8192.
      ShadowNative.reportMax = 8191;
      tap(main, 4);
      // 8192 / 8 = 1024 (0x0400), 8192 * 7 / 8 = 7168 (0x1C00)
      byte[] expected = {0, 0, 42, 0, 0, 0, 4, 0, 28, 0, 4, 0, 4, 0, 28, 0, 4, 0, 28, 0, 28};
      // Only the first 21 bytes are compared. Byte 2 keeps the 42 read from the controller, so
      // reset changes only the bytes it patches. Each patched byte holds 4 (0x04) or 28 (0x1C),
      // the high bytes of 1024 and 7168, next to a zero.
      byte[] table = new byte[21];
      System.arraycopy(ShadowNative.paramTable, 0, table, 0, 21);
      assertArrayEquals(expected, table);
      // The working mode ends at 0, and the connection is closed before the result dialog shows.
      assertEquals(0, ShadowNative.workingMode);
      assertFalse(ShadowNative.open);
      assertEquals("Reset to Default / The calibration was reset to its defaults.", text(alerts().get(0)));
   }

   @Test
   public void resetWritesEx5960CornersForOtherPcapClasses() throws Exception {
      eGalaxCalibrator main = startMain("PCAP7910", "PCAP");
      tap(main, 4);
      // Corners 0 to 3 as X, Y pairs; 512 and 3584 are one eighth and seven eighths of 4096.
      int[][] corners = {{512, 3584}, {3584, 3584}, {3584, 512}, {512, 512}};
      assertArrayEquals(corners, ShadowNative.caliRaw);
      // The call with 255 first, which commits the corners, comes exactly once.
      assertEquals(1, ShadowNative.caliRawCommits);
      assertFalse(ShadowNative.open);
      assertEquals("Reset to Default / The calibration was reset to its defaults.", text(alerts().get(0)));
   }

   @Test
   public void aboutShowsTheAboutBox() throws Exception {
      eGalaxCalibrator main = startMain("PCAP7200", "PCAP");
      tap(main, 5);
      AlertDialog about = alerts().get(0);
      assertEquals("About / " + main.getString(R.string.app_about_msg_calibration), text(about));
      // The about box's positive button reads OK.
      assertEquals("OK", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
   }

   @Test
   public void backEndsTheAppAndTheSavedFlagSkipsTheFirstAttempt() throws Exception {
      eGalaxCalibrator main = startMain("PCAP7200", "PCAP");
      // The back key is consumed, so onKeyDown returns true; it then finishes the app and kills
      // its process.
      assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
      assertTrue(main.isFinishing());
      assertTrue(ShadowProcess.wasKilled(Process.myPid()));
      // Pausing saves the DevValid flag in the Resistant_Settings preferences, which the next
      // start reads.
      controller.pause();
      assertTrue(main.getSharedPreferences("Resistant_Settings", 0).getBoolean("DevValid", false));
      // With the flag saved, only the second attempt runs: one error dialog, not two.
      startMain("none", "");
      assertEquals(1, alerts().size());
   }
}
