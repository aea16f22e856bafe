/*
 * Dialog button listener that leaves the 9-point calibration screen for the draw test: onClick
 * starts DrawTest through an explicit intent carrying MODE 1, then finishes the calibration
 * activity.
 */
package com.cybevel.android.egalaxcalibrator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class Calib9DrawTestClickListener implements DialogInterface.OnClickListener {
    /**
     * Serves both as the intent's source context and as the activity that gets finished.
     */
    final Calib9Pts calibActivity;

    Calib9DrawTestClickListener(Calib9Pts activity) {
        this.calibActivity = activity;
    }

    /**
     * Opens DrawTest with MODE 1. Finishing this activity means Back does not return to
     * calibration.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putInt("MODE", 1);
        intent.putExtras(extras);
        intent.setClass(this.calibActivity, DrawTest.class);
        this.calibActivity.startActivity(intent);
        this.calibActivity.finish();
    }
}
