/*
 * Dialog button handler that finishes the calibrator activity and then kills the app's own
 * process, ending everything running in it.
 */
package com.cybevel.android.egalaxcalibrator;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener
{
    final eGalaxCalibrator calibrator;
    
    ExitClickListener(eGalaxCalibrator calibrator) 
    {
        this.calibrator = calibrator;
    }
    
    public final void onClick(DialogInterface dialog, int which) 
    {
        calibrator.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
}
