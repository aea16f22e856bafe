/*
 * Dialog button handler that opens the eGalaxCalibrator activity and then finishes the current
 * calibration activity, so it is not left on the back stack.
 */
package com.cybevel.android.egalaxcalibrator;

import android.content.DialogInterface;
import android.content.Intent;

final class StartCalibratorClickListener implements DialogInterface.OnClickListener {
    final Calib9Pts calibActivity;

    StartCalibratorClickListener(Calib9Pts activity) {
        this.calibActivity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setClass(this.calibActivity, eGalaxCalibrator.class);
        this.calibActivity.startActivity(intent);
        this.calibActivity.finish();
    }
}
