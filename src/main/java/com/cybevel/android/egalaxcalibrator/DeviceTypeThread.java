/*
 * Reads the controller type name on a worker thread and posts it to the calibration handler as
 * code 2, under the key TypeName.
 */
package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;

final class DeviceTypeThread extends Thread {
    final Calib9Pts calibActivity;

    DeviceTypeThread(Calib9Pts activity) {
        super();
        this.calibActivity = activity;
    }

    @Override
    public final void run() {
        byte[] typeNameBuf = new byte[32];
        Message message = new Message();
        Bundle bundle = new Bundle();
        // A zero or negative return stores "Unknown". A positive return keeps the whole 32-byte
        // buffer, trailing bytes included, which the handler then searches by substring.
        if (Native.getTypeName(typeNameBuf) > 0) {
            bundle.putString("TypeName", new String(typeNameBuf));
        } else {
            bundle.putString("TypeName", "Unknown");
        }

        message.what = 2;
        message.setData(bundle);
        Calib9Pts.calibHandler.sendMessage(message);
    }
}
