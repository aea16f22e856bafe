/*
 * Runs one calibration job on a background thread for a shared Calib4Pts and reports the outcome
 * by sending a Message to the static Calib4Pts.calibHandler, with what codes 3 or 4 for the read,
 * 7 for the write-back and 5 or 6 for storing points. The store job turns the four averaged points
 * in averageX and averageY into device data by one of three routes: a 21-byte parameter table when
 * deviceType is 14, a merged calibrationData array written by Native.setEEPROMData while the
 * calibration lives in EEPROM, or four EX5960SetCaliRaw calls otherwise. The averages must be
 * filled before a store worker is started, and each worker runs only its one job.
 */
package app.calibration;

import android.os.Message;
import android.util.Log;

import com.cybevel.android.egalaxcalibrator.Calib4Pts;
import com.cybevel.android.egalaxcalibrator.Native;
import com.cybevel.android.egalaxcalibrator.eGalaxCalibrator;

import java.nio.ByteBuffer;

/**
 * Background worker for the 4-point calibration: mode 0 reads the EEPROM data,
 * mode 1 writes it back unchanged, any other mode stores the measured points.
 */
public final class Calib4Worker extends Thread {
   /**
    * Fixed at construction and read once by run(), so a new worker must be created for each job.
    */
   public final int mode;
   /**
    * Calib4Pts whose arrays are read and written in place; eepromData, calibrationData and the
    * averages are shared with the calibration screen.
    */
   public final Calib4Pts pts;

   public Calib4Worker(Calib4Pts value, int mode) {
      this.mode = mode;
      this.pts = value;
   }

   @Override
   public final void run() {
      Calib4Pts calib = this.pts;
      switch (this.mode) {
         case 0: {
            Log.d("Calib4Pts", "RUN()");
            Message message = new Message();
            // Without an EEPROM the read is skipped and the value 0 counts as success, so what is
            // 3 either way; with one, getEEPROMData fills calib.eepromData and only a negative
            // return gives 4.
            if ((eGalaxCalibrator.usesEepromCalibration() ? Native.getEEPROMData(calib.eepromData) : 0) < 0) {
               Log.d("Calib4Pts", "Enable Filter FAIl");
               message.what = 4;
            } else {
               Log.d("Calib4Pts", "Enable Filter OK");
               message.what = 3;
            }
            // The worker touches no views; the handler receives only the code and does any screen
            // work on its looper's thread.
            Calib4Pts.calibHandler.sendMessage(message);
            return;
         }
         case 1: {
            Message message = new Message();
            // firmwareResetPending is raised before the write and the return of setEEPROMData is
            // ignored, so what is always 7.
            calib.firmwareResetPending = 1;
            Native.setEEPROMData(calib.eepromData);
            message.what = 7;
            Calib4Pts.calibHandler.sendMessage(message);
            return;
         }
         default: {
            int result;
            // Picks the storage route for the measured points; result stays 0 on the
            // parameter-table and EX5960 routes and carries the native return only on the EEPROM
            // route.
            if (eGalaxCalibrator.deviceType == 14) {
               byte[] table = new byte[21];
               byte[] buffer = new byte[64];
               // The first call fills buffer with 64 bytes; its length argument is the big-endian
               // int 64, the bytes 0,0,0,64. Only a return of 1 leads to the table being patched
               // and sent back.
               if (Native.PCAPAccessParamTable((byte) 0, (byte) 0, buffer,
                     ByteBuffer.allocate(4).putInt(64).array()) == 1) {
                  // Working mode 32769 is held only while the table is patched; it is reset to 0
                  // after the block even when the read did not return 1.
                  Native.EX5960SetWorkingMode(32769);
                  // Bytes 0 to 4 go back exactly as they were read; only bytes 5 to 20 are
                  // overwritten with the points below.
                  for (int index = 0; index < 21; index++) {
                     table[index] = buffer[index];
                  }
                  // Each nested appendAndLog logs one finished label and value and starts the next
                  // label, so eight separate lines come out, the last from this Log.d, in point
                  // order 0, 2, 3, 1.
                  Log.d("Calib4Pts",
                        LogBuilder.appendAndLog(LogBuilder.appendAndLog(LogBuilder.appendAndLog(
                        LogBuilder.appendAndLog(LogBuilder.appendAndLog(LogBuilder.appendAndLog(
                        LogBuilder.appendAndLog(new StringBuilder("AverageX[0]:"), calib.averageX[0], "Calib4Pts",
                        "AverageY[0]:"), calib.averageY[0], "Calib4Pts", "AverageX[2]:"), calib.averageX[2], "Calib4Pts",
                        "AverageY[2]:"), calib.averageY[2], "Calib4Pts", "AverageX[3]:"), calib.averageX[3], "Calib4Pts",
                        "AverageY[3]:"), calib.averageY[3], "Calib4Pts", "AverageX[1]:"), calib.averageX[1], "Calib4Pts",
                        "AverageY[1]:").append(calib.averageY[1]).toString());
                  // Each coordinate is stored as a little-endian 16-bit value in the parameter table.
                  int[] averageX = calib.averageX;
                  // Points sit four bytes apart as X then Y: point 0 at 5–8, point 3 at 9–12,
                  // point 2 at 13–16, point 1 at 17–20. Example: x3 = 1000 = 0x03E8 gives table[9]
                  // = 0xE8 and table[10] = 0x03; bits above the low 16 are dropped.
                  int x3 = averageX[3];
                  table[9] = (byte) (x3 & 0xff);
                  table[10] = (byte) (x3 >> 8 & 0xff);
                  int[] averageY = calib.averageY;
                  int y3 = averageY[3];
                  table[11] = (byte) (y3 & 0xff);
                  table[12] = (byte) (y3 >> 8 & 0xff);
                  int x1 = averageX[1];
                  table[17] = (byte) (x1 & 0xff);
                  table[18] = (byte) (x1 >> 8 & 0xff);
                  int y1 = averageY[1];
                  table[19] = (byte) (y1 & 0xff);
                  table[20] = (byte) (y1 >> 8 & 0xff);
                  int x2 = averageX[2];
                  table[13] = (byte) (x2 & 0xff);
                  table[14] = (byte) (x2 >> 8 & 0xff);
                  int y2 = averageY[2];
                  table[15] = (byte) (y2 & 0xff);
                  table[16] = (byte) (y2 >> 8 & 0xff);
                  int x0 = averageX[0];
                  table[5] = (byte) (x0 & 0xff);
                  table[6] = (byte) (x0 >> 8 & 0xff);
                  int y0 = averageY[0];
                  table[7] = (byte) (y0 & 0xff);
                  table[8] = (byte) (y0 >> 8 & 0xff);
                  // Writes the 21 patched bytes back with the length bytes 0,0,0,21; its return
                  // value is not checked.
                  Native.PCAPAccessParamTable((byte) 1, (byte) 0, table,
                        ByteBuffer.allocate(4).putInt(21).array());
               }
               Native.EX5960SetWorkingMode(0);
               // Result is fixed at 0, so this route always reports what 5.
               result = 0;
            } else if (eGalaxCalibrator.usesEepromCalibration()) {
               Log.d("Calib4Pts", "Get screen resolution: " + Calib4Pts.screenWidth + "x" + Calib4Pts.screenHeight);
               // eepromData entries 8 to 32 (25 values) are scanned; any non-zero one means stored
               // data exists and selects the merge branch below.
               boolean hasStoredData = false;
               for (int index = 8; index < 33; index++) {
                  if (calib.eepromData[index] != 0) {
                     hasStoredData = true;
                  }
               }
               if (!hasStoredData) {
                  int[] averageX = calib.averageX;
                  if (Math.abs(averageX[1] - averageX[0]) < Math.abs(averageX[2] - averageX[1])) {
                     int[] data = calib.calibrationData;
                     int[] averageY = calib.averageY;
                     // Points are stored as X,Y pairs in the order 0, 1, 3, 2 into
                     // calibrationData[0..7].
                     data[0] = averageX[0];
                     data[1] = averageY[0];
                     data[2] = averageX[1];
                     data[3] = averageY[1];
                     data[4] = averageX[3];
                     data[5] = averageY[3];
                     data[6] = averageX[2];
                     data[7] = averageY[2];
                  } else {
                     int[] data = calib.calibrationData;
                     int[] averageY = calib.averageY;
                     data[0] = averageX[0];
                     data[1] = averageY[0];
                     data[2] = averageX[1];
                     data[3] = averageY[1];
                     data[4] = averageX[3];
                     data[5] = averageY[3];
                     data[6] = averageX[2];
                     data[7] = averageY[2];
                  }
                  // Entries 8 to 62 come from eepromData, so only the first eight entries hold new
                  // values.
                  for (int index = 8; index < 63; index++) {
                     calib.calibrationData[index] = calib.eepromData[index];
                  }
               } else {
                  // All 63 stored entries are kept, then entries 33 to 40 are replaced by the
                  // points in the same 0, 1, 3, 2 order, leaving entries 0 to 7 as read.
                  for (int index = 0; index < 63; index++) {
                     calib.calibrationData[index] = calib.eepromData[index];
                  }
                  int[] averageX = calib.averageX;
                  if (Math.abs(averageX[1] - averageX[0]) < Math.abs(averageX[2] - averageX[1])) {
                     int[] data = calib.calibrationData;
                     int[] averageY = calib.averageY;
                     data[33] = averageX[0];
                     data[34] = averageY[0];
                     data[35] = averageX[1];
                     data[36] = averageY[1];
                     data[37] = averageX[3];
                     data[38] = averageY[3];
                     data[39] = averageX[2];
                     data[40] = averageY[2];
                  } else {
                     int[] data = calib.calibrationData;
                     int[] averageY = calib.averageY;
                     data[33] = averageX[0];
                     data[34] = averageY[0];
                     data[35] = averageX[1];
                     data[36] = averageY[1];
                     data[37] = averageX[3];
                     data[38] = averageY[3];
                     data[39] = averageX[2];
                     data[40] = averageY[2];
                  }
               }
               Log.d("Calib4Pts",
                     LogBuilder.appendAndLog(LogBuilder.appendAndLog(LogBuilder.appendAndLog(
                     LogBuilder.appendAndLog(LogBuilder.appendAndLog(LogBuilder.appendAndLog(
                     LogBuilder.appendAndLog(new StringBuilder("AverageX[0]:"), calib.averageX[0], "Calib4Pts",
                     "AverageY[0]:"), calib.averageY[0], "Calib4Pts", "AverageX[1]:"), calib.averageX[1], "Calib4Pts",
                     "AverageY[1]:"), calib.averageY[1], "Calib4Pts", "AverageX[2]:"), calib.averageX[2], "Calib4Pts",
                     "AverageY[2]:"), calib.averageY[2], "Calib4Pts", "AverageX[3]:"), calib.averageX[3], "Calib4Pts",
                     "AverageY[3]:").append(calib.averageY[3]).toString());
               // A negative return from setEEPROMData becomes what 6 below.
               calib.firmwareResetPending = 1;
               result = Native.setEEPROMData(calib.calibrationData);
               // Entries 0 to state are cleared for the next round; with state 3 all four points
               // are zeroed. Only this route clears them.
               for (int index = 0; index <= calib.state; index++) {
                  calib.averageX[index] = 0;
                  calib.averageY[index] = 0;
               }
            } else {
               Log.d("Calib4Pts",
                     LogBuilder.appendAndLog(LogBuilder.appendAndLog(LogBuilder.appendAndLog(
                     LogBuilder.appendAndLog(LogBuilder.appendAndLog(LogBuilder.appendAndLog(
                     LogBuilder.appendAndLog(new StringBuilder("AverageX[0]:"), calib.averageX[0], "Calib4Pts",
                     "AverageY[0]:"), calib.averageY[0], "Calib4Pts", "AverageX[1]:"), calib.averageX[1], "Calib4Pts",
                     "AverageY[1]:"), calib.averageY[1], "Calib4Pts", "AverageX[3]:"), calib.averageX[3], "Calib4Pts",
                     "AverageY[3]:"), calib.averageY[3], "Calib4Pts", "AverageX[2]:"), calib.averageX[2], "Calib4Pts",
                     "AverageY[2]:").append(calib.averageY[2]).toString());
               int[] averageX = calib.averageX;
               int x0 = averageX[0];
               int[] averageY = calib.averageY;
               int y0 = averageY[0];
               int x1 = averageX[1];
               int y1 = averageY[1];
               int x2 = averageX[2];
               int y2 = averageY[2];
               int x3 = averageX[3];
               int y3 = averageY[3];
               // Working mode 32769 is held around the five EX5960SetCaliRaw calls and set back to
               // 0 afterwards.
               Native.EX5960SetWorkingMode(32769);
               // Each call passes a point index 0 to 3, then the low and high bytes of X and Y; x0
               // = 1000 gives 232 and 3.
               Native.EX5960SetCaliRaw(0, 0, x0 & 0xff, x0 >> 8 & 0xff, y0 & 0xff, y0 >> 8 & 0xff);
               Native.EX5960SetCaliRaw(0, 1, x1 & 0xff, x1 >> 8 & 0xff, y1 & 0xff, y1 >> 8 & 0xff);
               Native.EX5960SetCaliRaw(0, 2, x2 & 0xff, x2 >> 8 & 0xff, y2 & 0xff, y2 >> 8 & 0xff);
               Native.EX5960SetCaliRaw(0, 3, x3 & 0xff, x3 >> 8 & 0xff, y3 & 0xff, y3 >> 8 & 0xff);
               // Comes after all four point calls and before the working mode is reset.
               Native.EX5960SetCaliRaw(255, 0, 0, 0, 0, 0);
               Native.EX5960SetWorkingMode(0);
               result = 0;
            }
            Message message = new Message();
            if (result < 0) {
               Log.d("Calib4Pts", "Disable Filter FAIL");
               message.what = 6;
            } else {
               Log.d("Calib4Pts", "Disable Filter OK");
               message.what = 5;
            }
            Calib4Pts.calibHandler.sendMessage(message);
            return;
         }
      }
   }
}
