package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;

/**
 * A Thread-derived utility class to write EEPROM data via JNI
 *
 */
final class EepromWriteThread extends Thread
{
    final Calib25Pts activity;
    
    EepromWriteThread(Calib25Pts activity)
    {
        this.activity = activity;
    }
    
    // Processing performed when this thread is started
    public final void run()
    {
        Message msg = new Message();
        int len = 0;
        Bundle bundle = new Bundle();
        
        // Write packet for EEPROM data
        len = Native.setEEPROMData(activity.eepromData);
        
        // Notify UI of processing completion event
        msg.what = 7;
        Calib25Pts.callbackHandler.sendMessage(msg);
    }    

}
