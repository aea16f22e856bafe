package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;

/**
 * A Thread-derived utility class to read EEPROM data via JNI
 *
 */
final class EepromReadThread extends Thread 
{
    final Calib25Pts activity;
    
    EepromReadThread(Calib25Pts activity)
    {
        this.activity = activity;
    }
    
    // Processing performed when this thread is started
    public final void run()
    {
        Message msg = new Message();
        int len = 0;
        Bundle bundle = new Bundle();
        
        // Request packet for EEPROM data
        len = Native.getEEPROMData(activity.eepromData);
        
        // Check for failure result
        if(len < 0) {
            msg.what = 4;
        }
        else {
            msg.what = 3;
        }

        // Notify UI of processing completion event
        Calib25Pts.callbackHandler.sendMessage(msg);           
    }

}
