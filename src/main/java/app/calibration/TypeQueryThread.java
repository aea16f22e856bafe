/*
 * Runs on its own thread, asks Native.getTypeName to fill a 32-byte buffer, and hands the result
 * to a screen's handler in a Message with what=2. The name goes under the bundle key "TypeName",
 * or "Unknown" is used when the call returns zero or less. The mode given at construction only
 * picks the receiving handler: Calib25Pts.callbackHandler for 0, Calib4Pts.calibHandler for 1, and
 * Calib9Pts.calibHandler for any other value. The handlers are read from static fields at run
 * time, so the chosen one must already be set when the thread starts.
 */
package app.calibration;

import android.os.Bundle;
import android.os.Message;

import com.cybevel.android.egalaxcalibrator.Calib25Pts;
import com.cybevel.android.egalaxcalibrator.Calib4Pts;
import com.cybevel.android.egalaxcalibrator.Calib9Pts;
import com.cybevel.android.egalaxcalibrator.Native;

// Reads the controller type name and posts it to the calibration screen's handler
public final class TypeQueryThread extends Thread {

    /**
     * Fixed for the life of the thread; any value other than 0 or 1 takes the default branch.
     */
    public final int mode; // 0=25Pts, 1=4Pts, 2=9Pts

    public TypeQueryThread(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                byte[] namebuf = new byte[32];
                Message msg = new Message();
                Bundle bundle = new Bundle();
                // Any positive return counts as success and the whole 32-byte array is decoded
                // with the platform default charset; zero or a negative value falls back to
                // "Unknown".
                if (Native.getTypeName(namebuf) > 0) {
                    bundle.putString("TypeName", new String(namebuf));
                } else {
                    bundle.putString("TypeName", "Unknown");
                }
                msg.what = 2;
                msg.setData(bundle);
                // sendMessage queues the message on the handler's own thread, so the bundle is
                // read there and not on this worker.
                Calib25Pts.callbackHandler.sendMessage(msg);
                break;
            }
            case 1: {
                byte[] namebuf = new byte[32];
                Message msg = new Message();
                Bundle bundle = new Bundle();
                if (Native.getTypeName(namebuf) > 0) {
                    bundle.putString("TypeName", new String(namebuf));
                } else {
                    bundle.putString("TypeName", "Unknown");
                }
                msg.what = 2;
                msg.setData(bundle);
                Calib4Pts.calibHandler.sendMessage(msg);
                break;
            }
            default: {
                byte[] namebuf = new byte[32];
                Message msg = new Message();
                Bundle bundle = new Bundle();
                if (Native.getTypeName(namebuf) > 0) {
                    bundle.putString("TypeName", new String(namebuf));
                } else {
                    bundle.putString("TypeName", "Unknown");
                }
                msg.what = 2;
                msg.setData(bundle);
                Calib9Pts.calibHandler.sendMessage(msg);
                break;
            }
        }
    }
}
