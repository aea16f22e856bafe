/*
 * Turns numbered messages, handled on the given Looper's thread, into the steps of a 25-point
 * touch calibration run by Calib25Pts. Message 2 chooses the filter mode from the reported type
 * name, resets the point index, draws the first target and turns on the hook. From then on, each
 * packet message 1 goes to processPacket. Accepted points advance the index until the last one,
 * which clears the screen and starts averaging. Any failure result releases the device and shows
 * an alert. Messages 3 to 7 start the device-type thread, report a read failure, or finish, retry
 * or abort the EEPROM and firmware stage.
 */
package com.cybevel.android.egalaxcalibrator;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

final class Calib25Handler extends Handler
{
    /**
     * Activity whose fields and static helpers every branch reads and changes.
     */
    private final Calib25Pts owner;

    Calib25Handler(Calib25Pts owner, Looper looper)
    {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        Bundle b = msg.getData();
        switch (msg.what)
        {
            // Code 0 and unknown codes go to the base Handler, whose default handling does
            // nothing.
            case 0:
            default:
                super.handleMessage(msg);
                return;
            case 1:
                // Raw packet bytes travel in the message Bundle under the "CallbackBuf" key.
                byte[] packet = b.getByteArray("CallbackBuf");
                // Packets that arrive before message 2 sets the hook active are dropped.
                if (this.owner.hookActive != 0)
                {
                    // A result of 1 accepts the current point, 0 leaves everything unchanged, and
                    // any other value is treated as failure.
                    int result = Calib25Pts.processPacket(this.owner, packet);
                	if (result == 1)
                    {
                        // Pass one point and set the next one.
                        if (this.owner.pointIndex >= 24)
                        {
                            // Indexes are zero-based, so index 24 is the 25th point. For example,
                            // accepting index 23 raises it to 24 and draws that target, and the
                            // next accepted packet lands here.
                            Calib25Pts.calibView.clearScreen();
                            Calib25Pts.showWaitAndAverage(this.owner);
                        }
                        else
                        {
                            this.owner.pointIndex++;
                            Calib25Pts.calibView.drawScreenPoint();
                        }
                    }
                    // Case: Fail!
                	else if (result != 0)
                    {
                        this.owner.releaseDevice();
                        Drawable icon = this.owner.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                        CharSequence failTitle = this.owner.getResources().getText(R.string.str_sorry);
                        CharSequence failMessage = this.owner.getResources().getText(R.string.str_calib_failed);
                        this.owner.showAlert(icon, failTitle, failMessage, this.owner.failListener);
                    }
                }
                return;
            case 2:
                String targetName = b.getString("TypeName");
                // Only type names containing "ESC7700" make the native filter call and get mode 1.
                // Every other name gets mode 2 with no native call.
                if (targetName.indexOf("ESC7700", 0) != -1)
                {
                    // A negative native result releases the device and shows the not-ESC alert.
                    if (Native.setSCAPFilter(1) < 0)
                    {
                        this.owner.releaseDevice();
                        Drawable icon2 = this.owner.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                        CharSequence failTitle2 = this.owner.getResources().getText(R.string.str_sorry);
                        CharSequence failMessage2 = this.owner.getResources().getText(R.string.str_not_esc);
                        this.owner.showAlert(icon2, failTitle2, failMessage2, this.owner.failListener);
                    }
                    this.owner.scapFilterOn = 1;
                    Calib25Pts.resetPointIndex(this.owner);
                    Calib25Pts.calibView.drawScreenPoint();
                }
                else
                {
                    this.owner.scapFilterOn = 2;
                    Calib25Pts.resetPointIndex(this.owner);
                    Calib25Pts.calibView.drawScreenPoint();
                }
                // The hook is set only after the first target is drawn, so packet processing
                // starts from a reset index.
                Calib25Pts.setHookActive(this.owner);
                this.owner.progressDialog.dismiss();
                return;
            case 3:
                Calib25Pts.startDeviceTypeThread(this.owner);
                return;
            case 4:
                this.owner.releaseDevice();
                Drawable icon3 = this.owner.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                CharSequence failTitle3 = this.owner.getResources().getText(R.string.str_sorry);
                CharSequence failMessage3 = this.owner.getResources().getText(R.string.str_geteeprom_fail);
                this.owner.showAlert(icon3, failTitle3, failMessage3, this.owner.failListener);
                return;
            case 5:
                this.owner.progressDialog.dismiss();
                // The firmware reset is marked before the device is released. The one-second sleep
                // then blocks this handler's thread before the result is shown and the process
                // ends.
                Calib25Pts.markFirmwareReset(this.owner);
                this.owner.releaseDevice();
                SystemClock.sleep(1000);
                Calib25Pts.showCalibResult(this.owner, 1);
                // Killing its own process ends the app at once, so the return that follows is
                // never reached.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            case 6:
                Log.d("Calib25Pts", "SETEEPROM_FAIL");
                // A failed write shows result 0 and then starts the EEPROM write again.
                Calib25Pts.showCalibResult(this.owner, 0);
                Calib25Pts.startEepromWrite(this.owner);
                return;
            case 7:
                // Takes the same ending as message 5, but with no delay and no result shown.
                Calib25Pts.markFirmwareReset(this.owner);
                this.owner.progressDialog.dismiss();
                this.owner.releaseDevice();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
        }
    }
}
