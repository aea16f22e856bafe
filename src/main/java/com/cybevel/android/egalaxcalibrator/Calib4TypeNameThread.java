/*
 * Reads the controller type name via the native call off the UI thread and posts it under the key
 * "TypeName" as what 2 to Calib4Pts.calibHandler.
 */
package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;

final class Calib4TypeNameThread extends Thread
{
    final Calib4Pts pts;

    Calib4TypeNameThread(Calib4Pts calibpts)
    {
        pts=calibpts;
    }

    public final void run()
    {
        byte[]typeBuf = new byte[32];
        Message msg = new Message();
        Bundle data = new Bundle();

        // Get touch controller type name
        int length = Native.getTypeName(typeBuf);
        // The string is built from all 32 bytes, not length of them, so bytes after the name stay
        // in it; a length of 0 or less posts "Unknown".
        if (length > 0) data.putString("TypeName", new String(typeBuf));
        else data.putString("TypeName", "Unknown");

        msg.what=2; // type name read
        msg.setData(data);
        Calib4Pts.calibHandler.sendMessage(msg);
    }
}
