package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;

/**
 * A Thread-derived utility class for requesting the controller firmware
 * type name string via JNI.
 *
 */
final class TypeNameThread extends Thread
{
    final Calib25Pts activity;
    
    TypeNameThread(Calib25Pts activity)
    {
        this.activity = activity;
    }
    
    // Processing performed when this thread is started
    public final void run()
    {
        // Runs off the UI thread; the result reaches the UI as message 2 on Calib25Pts.callbackHandler.
        Message msg = new Message();
        byte[] buf = new byte[32];
        String str = null;
        int len = 0;
        
        // The Bundle is used to pass data to the UI thread at message send
        Bundle bundle = new Bundle();
        
        // Request packet for type name
        len = Native.getTypeName(buf);
        
        // Check for failure result
        if(len > 0) {
            // The whole 32-byte buffer is decoded, not only the first len bytes.
            str = new String(buf);
            bundle.putString("TypeName", str);
        }
        else {
            // A length of 0 or less reports "Unknown".
            bundle.putString("TypeName", "Unknown");
        }
        
        // Notify UI of processing completion event
        msg.what = 2;
        msg.setData(bundle);
        Calib25Pts.callbackHandler.sendMessage(msg);           
    }
    
}
