/*
 * Runs one nine-point calibration job on a background thread and reports to the static
 * Calib9Pts.calibHandler: mode 0 reads EEPROM data into sampleXs (what 4 on a negative return,
 * else 3), mode 1 writes sampleXs back (always 7), and any other mode packs the nine raw points
 * with stored data into sampleYs and passes it to Native.calib9Pts (6 on a negative return, else
 * 5). After the store job the raw and point arrays of the shared Calib9Pts are zeroed.
 */
package app.calibration;

import android.os.Bundle;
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
            new Bundle();
            message.what = Native.getEEPROMData(this.pts.sampleXs) < 0?4:3;
            Calib9Pts.calibHandler.sendMessage(message);
            return;
         case 1:
            message = new Message();
            new Bundle();
            Native.setEEPROMData(this.pts.sampleXs);
            message.what = 7;
            Calib9Pts.calibHandler.sendMessage(message);
            return;
         default:
            message = new Message();
            new Bundle();
            if(Math.abs(this.pts.rawXs[2] - this.pts.rawXs[0]) < Math.abs(this.pts.rawXs[8] - this.pts.rawXs[2])) {
               for(index = 0; index < 9; ++index) {
                  // sampleYs[0..8] receive the raw X values and sampleYs[9..17] the raw Y values.
                  this.pts.sampleYs[index] = this.pts.rawXs[index];
                  Log.d("Calib9Pts", "AverageX[" + index + "]=" + this.pts.sampleYs[index]);
               }

               for(index = 0; index < 9; ++index) {
                  this.pts.sampleYs[index + 9] = this.pts.rawYs[index];
                  Log.d("Calib9Pts", "AverageY[" + index + "]=" + this.pts.sampleYs[index + 9]);
               }
            } else {
               for(index = 0; index < 9; ++index) {
                  this.pts.sampleYs[index] = this.pts.rawXs[index];
                  Log.d("Calib9Pts", "AverageX[" + index + "]=" + this.pts.sampleYs[index]);
               }

               for(index = 0; index < 9; ++index) {
                  this.pts.sampleYs[index + 9] = this.pts.rawYs[index];
                  Log.d("Calib9Pts", "AverageY[" + index + "]=" + this.pts.sampleYs[index + 9]);
               }
            }

            // Entries 18 to 39 are filled from sampleXs offset by 23: sampleYs[18] takes
            // sampleXs[41] and sampleYs[39] takes sampleXs[62], so sampleXs must hold at least 63
            // entries.
            for(index = 18; index < 40; ++index) {
               this.pts.sampleYs[index] = this.pts.sampleXs[index + 23];
            }

            // The message is sent before the arrays below are cleared.
            message.what = Native.calib9Pts(this.pts.sampleYs) < 0?6:5;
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
