/*
 * Runs on the given looper and drives the 4-point calibration by reacting to numbered messages.
 * Message 2 (type name) sets the filter flag, requests EEPROM data, shows the first target and
 * starts the read thread. Message 1 (touch report) steps through four targets and then starts the
 * write. Messages 3 to 7 finish or fail the run, and the success paths, 5 and 7, end by killing
 * the process.
 */
package com.cybevel.android.egalaxcalibrator;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

final class Calib4PtsHandler extends Handler
{
	final Calib4Pts pts;

    Calib4PtsHandler(Calib4Pts calibPts,Looper looper)
    {
        // The looper passed in decides which thread handleMessage and its UI calls run on.
        super(looper);
		pts=calibPts;
    }

    public final void handleMessage(android.os.Message msg) 
    {
        Bundle data = msg.getData();

        switch(msg.what)
        {	
            case 1: // touch report in "CallbackBuf"
                byte []callbackBuf;
                callbackBuf = data.getByteArray("CallbackBuf");
                // Reads bytes 0 to 5, so each report must carry at least six bytes.
                Log.d("Calib4Pts","mHandler buf: ["+(int)callbackBuf[0]+"]["+(int)callbackBuf[1]+"]["+(int)callbackBuf[2]+
                        "]["+(int)callbackBuf[3]+"]["+(int)callbackBuf[4]+"]["+(int)callbackBuf[5]+"]\n");

                // Reports are ignored while hookActive is 0.
                if(pts.hookActive!=0)
                {
                    int flag=0;
                    // A result of 1 accepts the touch, 0 ignores it, and any other value aborts
                    // with the failure dialog.
                    flag=pts.decodeReport(callbackBuf);

                    if(flag==1)
                    {
                        // Show target 
                        Log.d("Calib4Pts","mCalibPtsIndex="+pts.pointIndex);
                        // pointIndex 0, 1 and 2 step to the next target and 3 starts the write, so
                        // four accepted touches reach setEeprom.
                        if (pts.pointIndex<3)
                        {
                            pts.pointIndex++;
                            Calib4Pts.calibView.showTarget();
                        }
                        else
                        {
                            Calib4Pts.calibView.showWriting();
                            pts.setEeprom();
                        }
                    }
                    else if (flag!=0)
                    {
                        // The device is released before the dialog, and failListener handles the
                        // user's answer.
                        pts.releaseDevice();
                        // Show calibration fail dialog
                        Drawable reftouchIcon=pts.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                        CharSequence refdevName=pts.getResources().getText(R.string.str_sorry);
                        CharSequence refmsg=pts.getResources().getText(R.string.str_calib_failed);
                        pts.showAlert(reftouchIcon,refdevName,refmsg,pts.failListener);
                    }
                }
                break;

            case 5: // calibration written by Calib4PtsThread
                pts.progressDialog.dismiss();
                pts.drawTest();
                pts.releaseDevice();
                // Blocks this looper's thread for one second before the flash background call and
                // the process kill.
                SystemClock.sleep(1000);
                pts.setFlashBackground(1);
                android.os.Process.killProcess(android.os.Process.myPid());
                break;

            case 6: // SETEEPROM_FAIL
                Log.d("Calib4Pts","SETEEPROM_FAIL");
                // 0 here against 1 on the success path.
                pts.setFlashBackground(0);
                pts.onSetEepromFail();
                break;

            case 3: // EEPROM data read by GetEepromThread
                pts.onGetEepromOk();
                break;

            case 4: // reading EEPROM data failed
                pts.releaseDevice();
                Drawable reftouchIcon=pts.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                CharSequence refdevName=pts.getResources().getText(R.string.str_sorry);
                CharSequence refmsg=pts.getResources().getText(R.string.str_geteeprom_fail);
                pts.showAlert(reftouchIcon,refdevName,refmsg,pts.failListener);
                break;

            case 2: // type name read by Calib4TypeNameThread
                // Calib4TypeNameThread puts "Unknown" when no name is read, so the string is not
                // null; indexOf finds the name anywhere, including before trailing bytes.
                if(data.getString("TypeName").indexOf("ESC7700",0)!=-1)
                {
                    int resultSCAP=Native.setSCAPFilter(1);
                    if (resultSCAP < 0)
                    {
                        pts.releaseDevice();
                        // Show not touch ic dialog
                        Drawable reftouchIcon1=pts.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                        CharSequence refdevName1=pts.getResources().getText(R.string.str_sorry);
                        CharSequence refmsg1=pts.getResources().getText(R.string.str_not_esc);
                        pts.showAlert(reftouchIcon1,refdevName1,refmsg1,pts.failListener);
                    }
                    // Set scap flag
                    pts.scapFilterOn=1;
                    pts.getEeprom();
                    Calib4Pts.calibView.showTarget();
                }
                else
                {
                    // Set scap flag
                    pts.scapFilterOn=2;
                    pts.getEeprom();
                    Calib4Pts.calibView.showTarget();
                }
                // Runs after either branch, so any type name starts the read thread and closes the
                // progress dialog.
                pts.spawnReadThread();
                pts.progressDialog.dismiss();
                break;

            case 7: // EEPROM data written back by SetEepromThread
                pts.drawTest();
                pts.progressDialog.dismiss();
                pts.releaseDevice();
                // Unlike message 5, no sleep or flash background call comes before the kill.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;

            // Unhandled codes go to the base Handler.
            default: super.handleMessage(msg); break;
        }
    }
}
