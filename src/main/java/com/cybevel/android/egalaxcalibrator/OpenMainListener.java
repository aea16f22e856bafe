/*
 * Dialog button handler for the 25-point screen that starts the main eGalaxCalibrator activity and
 * finishes the current one. The dialog therefore leads back to the menu instead of stacking
 * screens.
 */
package com.cybevel.android.egalaxcalibrator;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenMainListener implements DialogInterface.OnClickListener 
{
    final Calib25Pts activity;
    
    // Constructor
    OpenMainListener(Calib25Pts activity)
    {
        this.activity = activity;
    }
    
    // Get here from activity dialog alert button callback
    public final void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent();
        intent.setClass(activity, eGalaxCalibrator.class);
        activity.startActivity(intent);
        activity.finish();
    }
    
}
