package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;

/**
 * Writes eepromData off the UI thread. Code 7 is posted whatever the write returns, and the handler
 * then ends the process.
 */
final class Calib9EepromWriteThread extends Thread {
    final Calib9Pts calibActivity;

    Calib9EepromWriteThread(Calib9Pts activity) {
        super();
        this.calibActivity = activity;
    }

    @Override
    public final void run() {
        Message message = new Message();
        new Bundle();
        Native.setEEPROMData(this.calibActivity.eepromData);
        message.what = 7;
        Calib9Pts.calibHandler.sendMessage(message);
    }
}
