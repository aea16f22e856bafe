/*
 * Runs one blocking Native call off the UI thread against arrays owned by the given Calib25Pts,
 * and reports the outcome through the static Calib25Pts.callbackHandler. Mode 0 fills eepromData
 * from Native.getEEPROMData and mode 1 passes eepromData to Native.setEEPROMData. Any other mode
 * packs the 25 collected touch points plus a slice of eepromData into tableBuffer, passes it to
 * Native.calib25Pts, and then clears the touch arrays. No locking is used: the ordering rests on
 * each message being sent only after its Native call has returned.
 */
package app.calibration;

import android.os.Message;

import com.cybevel.android.egalaxcalibrator.Calib25Pts;
import com.cybevel.android.egalaxcalibrator.Native;

/**
 * Background thread that reads or writes calibration EEPROM data, or runs the 25-point calibration.
 *
 * mode=0: read EEPROM data into eepromData and report the result.
 * mode=1: write eepromData to EEPROM.
 * other: apply calibration coordinates and compute calibration parameters.
 */
public final class Calib25Worker extends Thread {

    /**
     * Only 0 and 1 are tested; every other value runs the calculation branch.
     */
    public final int mode; // 0=read, 1=write, 2=calc params
    public final Calib25Pts pts;

    public Calib25Worker(Calib25Pts pts, int mode) {
        super();
        this.mode = mode;
        this.pts = pts;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Message msg = new Message();
                // A negative return from the read reports what=4; zero or more reports what=3.
                if (Native.getEEPROMData(pts.eepromData) < 0) {
                    msg.what = 4;
                } else {
                    msg.what = 3;
                }
                Calib25Pts.callbackHandler.sendMessage(msg);
                break;
            }
            case 1: {
                Message msg = new Message();
                // what=7 is sent as soon as setEEPROMData returns, with no branch on its result.
                Native.setEEPROMData(pts.eepromData);
                msg.what = 7;
                Calib25Pts.callbackHandler.sendMessage(msg);
                break;
            }
            default: {
                Message msg = new Message();

                // Both branches fill the table the same way: X values, then Y values
                Calib25Pts p = pts;
                int yDist = Math.abs(p.touchXs[4] - p.touchXs[0]);
                int xDist = Math.abs(p.touchXs[24] - p.touchXs[4]);
                if (yDist < xDist) {
                    int i;
                    // tableBuffer layout: indices 0-24 take the 25 touch X values and indices
                    // 25-49 the 25 touch Y values, each in point order.
                    for (i = 0; i < 25; i++) {
                        p.tableBuffer[i] = p.touchXs[i];
                    }
                    for (i = 0; i < 25; i++) {
                        p.tableBuffer[i + 25] = p.touchYs[i];
                    }
                } else {
                    int i;
                    for (i = 0; i < 25; i++) {
                        p.tableBuffer[i] = p.touchXs[i];
                    }
                    for (i = 0; i < 25; i++) {
                        p.tableBuffer[i + 25] = p.touchYs[i];
                    }
                }

                // Slots 50 to 71 take eepromData[41] to eepromData[62]. At i=50 the source is
                // 50-9=41, and at i=71 it is 62. So eepromData needs at least 63 entries and
                // tableBuffer at least 72.
                int i;
                for (i = 50; i < 72; i++) {
                    p.tableBuffer[i] = p.eepromData[i - 9];
                }

                // A negative result reports what=6, otherwise what=5; the message goes out before
                // the touch arrays below are cleared.
                if (Native.calib25Pts(p.tableBuffer) < 0) {
                    msg.what = 6;
                } else {
                    msg.what = 5;
                }
                Calib25Pts.callbackHandler.sendMessage(msg);

                // Zeroes entries 0 through state inclusive in all four touch arrays, so state=24
                // resets all 25 points. state must stay below the array lengths, or this throws
                // ArrayIndexOutOfBoundsException.
                for (i = 0; i <= p.state; i++) {
                    p.touchXs[i] = 0;
                    p.touchYs[i] = 0;
                    p.rawTouchXs[i] = 0;
                    p.rawTouchYs[i] = 0;
                }
                break;
            }
        }
    }
}
