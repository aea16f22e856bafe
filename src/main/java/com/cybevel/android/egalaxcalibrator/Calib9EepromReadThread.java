package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;

/**
 * Reads the EEPROM into eepromData off the UI thread. A negative return posts code 4, and any other
 * value posts code 3.
 */
final class Calib9EepromReadThread extends Thread {
    final Calib9Pts calibActivity;

    Calib9EepromReadThread(Calib9Pts activity) {
        super();
        this.calibActivity = activity;
    }

    @Override
    public final void run() {
        Message message = new Message();
        new Bundle();
        if (Native.getEEPROMData(this.calibActivity.eepromData) < 0) {
            message.what = 4;
        } else {
            message.what = 3;
        }

        Calib9Pts.calibHandler.sendMessage(message);
    }
}
