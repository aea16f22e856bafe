package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;

/**
 * Fills pts.eepromData from EEPROM off the UI thread. It posts 4 on a negative result, otherwise 3.
 */
final class GetEepromThread extends Thread
{
    final Calib4Pts pts;

    GetEepromThread(Calib4Pts calibpts)
    {
        pts=calibpts;
    }

    public final void run()
    {
        Message msg = new Message();
        Bundle data = new Bundle();
        if (Native.getEEPROMData(pts.eepromData) < 0)
        {
            msg.what=4; // read failed
        }
        else
        {
            msg.what=3; // read ok
        }
        Calib4Pts.calibHandler.sendMessage(msg);
    }
}
