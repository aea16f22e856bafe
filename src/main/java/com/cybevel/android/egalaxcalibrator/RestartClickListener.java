/*
 * Dialog click handler that opens the eGalaxCalibrator activity afresh and finishes the current
 * calibration activity; which button was pressed is not checked.
 */
package com.cybevel.android.egalaxcalibrator;

import android.content.DialogInterface;
import android.content.Intent;

final class RestartClickListener implements DialogInterface.OnClickListener
{
    final Calib4Pts pts;

    RestartClickListener(Calib4Pts calibpts)
    {
        pts=calibpts;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        Intent i = new Intent();
        i.setClass(pts, eGalaxCalibrator.class);
        pts.startActivity(i);
        pts.finish();
    }
}
