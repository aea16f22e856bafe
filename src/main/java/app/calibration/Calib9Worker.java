/*
 * Runs one nine-point calibration job on a background thread and reports to the static
 * Calib9Pts.calibHandler: mode 0 reads EEPROM data into eepromData (what 4 on a negative return,
 * else 3), mode 1 writes eepromData back (always 7), and any other mode packs the nine raw points
 * with stored data into calibrationData and passes it to Native.calib9Pts (6 on a negative return,
 * else 5). After the store job the raw and point arrays of the shared Calib9Pts are zeroed.
 */
package app.calibration;

import android.os.Message;
import android.util.Log;

import com.cybevel.android.egalaxcalibrator.Calib9Pts;
import com.cybevel.android.egalaxcalibrator.Native;

public final class Calib9Worker extends Thread {
   public final int mode;
   public final Calib9Pts pts;

   public Calib9Worker(Calib9Pts value, int mode) {
      this.mode = mode;
      this.pts = value;
   }

   @Override
   public final void run() {
      int index;
      Message message;
      switch (this.mode) {
         case 0:
            message = new Message();
            message.what = Native.getEEPROMData(this.pts.eepromData) < 0?4:3;
            Calib9Pts.calibHandler.sendMessage(message);
            return;
         case 1:
            message = new Message();
            Native.setEEPROMData(this.pts.eepromData);
            message.what = 7;
            Calib9Pts.calibHandler.sendMessage(message);
            return;
         default:
            message = new Message();
            if(Math.abs(this.pts.rawXs[2] - this.pts.rawXs[0]) < Math.abs(this.pts.rawXs[8] - this.pts.rawXs[2])) {
               for(index = 0; index < 9; ++index) {
                  // calibrationData[0..8] receive the raw X values and calibrationData[9..17] the raw
                  // Y values.
                  this.pts.calibrationData[index] = this.pts.rawXs[index];
                  Log.d("Calib9Pts", "AverageX[" + index + "]=" + this.pts.calibrationData[index]);
               }

               for(index = 0; index < 9; ++index) {
                  this.pts.calibrationData[index + 9] = this.pts.rawYs[index];
                  Log.d("Calib9Pts", "AverageY[" + index + "]=" + this.pts.calibrationData[index + 9]);
               }
            } else {
               for(index = 0; index < 9; ++index) {
                  this.pts.calibrationData[index] = this.pts.rawXs[index];
                  Log.d("Calib9Pts", "AverageX[" + index + "]=" + this.pts.calibrationData[index]);
               }

               for(index = 0; index < 9; ++index) {
                  this.pts.calibrationData[index + 9] = this.pts.rawYs[index];
                  Log.d("Calib9Pts", "AverageY[" + index + "]=" + this.pts.calibrationData[index + 9]);
               }
            }

            // Entries 18 to 39 are filled from eepromData offset by 23: calibrationData[18] takes
            // eepromData[41] and calibrationData[39] takes eepromData[62], so eepromData must hold at
            // least 63 entries.
            for(index = 18; index < 40; ++index) {
               this.pts.calibrationData[index] = this.pts.eepromData[index + 23];
            }

            // The message is sent before the arrays below are cleared.
            message.what = Native.calib9Pts(this.pts.calibrationData) < 0?6:5;
            Calib9Pts.calibHandler.sendMessage(message);

            // Entries 0 to state of all four arrays are cleared; state must stay below each
            // array's length.
            for(index = 0; index <= this.pts.state; ++index) {
               this.pts.rawXs[index] = 0;
               this.pts.rawYs[index] = 0;
               this.pts.pointXs[index] = 0;
               this.pts.pointYs[index] = 0;
            }
            return;
      }
   }
}
