/*
 * Handles the codes that the worker threads and the calibration flow post to this looper, and
 * changes state on the shared activity as it goes. Code 2 carries the controller type name, which
 * sets the device type before the first point is shown. Code 1 carries a touch report that either
 * moves through the nine points or fails the run. Codes 3 and 4 follow an EEPROM read, and codes 5
 * to 7 release the device and end the process.
 */
package com.cybevel.android.egalaxcalibrator;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

final class CalibHandler extends Handler {
    final Calib9Pts calibActivity;
    
    CalibHandler(Calib9Pts activity, Looper looper) {
        this.calibActivity = activity;
        super(looper);
    }

    @Override
    public final void handleMessage(Message message) {
        Bundle data = message.getData();
        switch (message.what) {
            case 1: {
                byte[] callbackBuf = data.getByteArray("CallbackBuf");
                // Logs the first six bytes, so a callback buffer shorter than six bytes throws
                // here before any parsing happens.
                Log.d("Calib9Pts",
                        "mHandler buf: [" + (int) callbackBuf[0] + "][" + (int) callbackBuf[1] + "]["
                        + (int) callbackBuf[2] + "][" + (int) callbackBuf[3] + "][" + (int) callbackBuf[4] + "]["
                        + (int) callbackBuf[5] + "]\n");
                // Reports that arrive while running is zero are logged and then dropped.
                if (this.calibActivity.running != 0) {
                    int result = Calib9Pts.parseCallbackBuf(this.calibActivity, callbackBuf);
                    // A result of 1 accepts the current point, a result of 0 ignores the report,
                    // and any other value aborts the calibration.
                    if (result == 1) {
                        Log.d("Calib9Pts", "mCalibPtsIndex=" + this.calibActivity.pointIndex);
                        // Indices run from 0 to 8, giving nine points. Accepting point 7 moves to
                        // 8 and shows the ninth target, and accepting point 8 stops the ticker and
                        // finishes.
                        if (this.calibActivity.pointIndex < 8) {
                            this.calibActivity.pointIndex++;
                            Calib9Pts.ticker.showCurrentPoint();
                            break;
                        }
                        Calib9Pts.ticker.stop();
                        Calib9Pts.finishCalibration(this.calibActivity);
                        break;
                    }
                    if (result != 0) {
                        // The device is released before the failure dialog with the retry listener
                        // is shown.
                        this.calibActivity.releaseDevice();
                        Drawable icon = this.calibActivity.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                        CharSequence title = this.calibActivity.getResources().getText(R.string.str_sorry);
                        CharSequence text = this.calibActivity.getResources().getText(R.string.str_calib_failed);
                        this.calibActivity.showErrorDialog(icon, title, text, this.calibActivity.retryListener);
                    }
                }
                break;
            }
            case 2: {
                // ESC7700 controllers get the SCAP filter enabled
                if (data.getString("TypeName").indexOf("ESC7700", 0) != -1) {
                    if (Native.setSCAPFilter(1) < 0) {
                        this.calibActivity.releaseDevice();
                        Drawable icon = this.calibActivity.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                        CharSequence title = this.calibActivity.getResources().getText(R.string.str_sorry);
                        CharSequence text = this.calibActivity.getResources().getText(R.string.str_not_esc);
                        this.calibActivity.showErrorDialog(icon, title, text, this.calibActivity.retryListener);
                    }

                    this.calibActivity.deviceType = 1;
                    Calib9Pts.applyDeviceType(this.calibActivity);
                    Calib9Pts.ticker.showCurrentPoint();
                } else {
                    this.calibActivity.deviceType = 2;
                    Calib9Pts.applyDeviceType(this.calibActivity);
                    Calib9Pts.ticker.showCurrentPoint();
                }

                // Both branches write the calibration file and dismiss the progress dialog.
                Calib9Pts.writeCalibFile(this.calibActivity);
                this.calibActivity.progressDialog.dismiss();
                break;
            }
            case 3:
                // The EEPROM read thread posts code 3 when its read returns zero or more.
                Calib9Pts.startEepromRead(this.calibActivity);
                break;
            case 4: {
                this.calibActivity.releaseDevice();
                Drawable icon = this.calibActivity.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                CharSequence title = this.calibActivity.getResources().getText(R.string.str_sorry);
                CharSequence text = this.calibActivity.getResources().getText(R.string.str_geteeprom_fail);
                this.calibActivity.showErrorDialog(icon, title, text, this.calibActivity.retryListener);
                break;
            }
            // After releasing the device, this sleeps one second on the looper's thread, sets the
            // reset flag to 1 and kills the process, so no message queued after it is handled.
            case 5:
                this.calibActivity.progressDialog.dismiss();
                Calib9Pts.stopCalibThread(this.calibActivity);
                this.calibActivity.releaseDevice();
                SystemClock.sleep(1000L);
                Calib9Pts.setResetFlag(this.calibActivity, 1);
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case 6:
                Log.d("Calib9Pts", "SETEEPROM_FAIL");
                // Clears the reset flag to 0 and then starts the EEPROM write, whose thread posts
                // code 7 once the write returns.
                Calib9Pts.setResetFlag(this.calibActivity, 0);
                Calib9Pts.startEepromWrite(this.calibActivity);
                break;
            case 7:
                // Code 7 arrives after the EEPROM write whatever its result. The calibration
                // thread is stopped and the device released before the process is killed.
                Calib9Pts.stopCalibThread(this.calibActivity);
                this.calibActivity.progressDialog.dismiss();
                this.calibActivity.releaseDevice();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            default:
                // Codes this switch does not handle go to the base Handler.
                super.handleMessage(message);
                break;
        }
    }
}
