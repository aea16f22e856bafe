/*
 * Dialog click handler that opens the DrawTest activity in mode 0 and finishes the calibration
 * activity, whatever button was pressed.
 */
package com.cybevel.android.egalaxcalibrator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class DrawTestClickListener implements DialogInterface.OnClickListener
{
    final Calib4Pts pts;

    DrawTestClickListener(Calib4Pts calibpts)
    {
        pts=calibpts;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        Intent i = new Intent();
        Bundle infoBundle = new Bundle();
        // DrawTest receives MODE 0 through the intent extras.
        infoBundle.putInt("MODE", 0);
        i.putExtras(infoBundle);
        i.setClass(pts, DrawTest.class);
        pts.startActivity(i);
        pts.finish();
    }
}
