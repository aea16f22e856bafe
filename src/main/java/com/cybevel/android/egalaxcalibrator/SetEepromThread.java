/*
 * Writes the calibration activity's eepromData through the native call off the UI thread. Handler
 * case 7 then draws the test, releases the device and kills the process.
 */
package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;

/**
 * Writes pts.eepromData back and posts 7 whatever the native call returns.
 */
final class SetEepromThread extends Thread
{
    final Calib4Pts pts;

    SetEepromThread(Calib4Pts calibpts)
    {
        pts=calibpts;
    }

    public final void run()
    {
        Message msg = new Message();
        Bundle data = new Bundle();

        Native.setEEPROMData(pts.eepromData);
        msg.what=7;
        Calib4Pts.calibHandler.sendMessage(msg);
    }
}
