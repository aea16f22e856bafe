/*
 * Closes the calibrator activity and then kills the app's own process when a dialog button is
 * pressed. The mode is fixed at construction and only selects a switch branch. Both branches call
 * finish() and Process.killProcess(Process.myPid()) in the same order, so any mode value ends the
 * app.
 */
package app.calibration;

import android.content.DialogInterface;
import android.os.Process;

import com.cybevel.android.egalaxcalibrator.eGalaxCalibrator;

public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final eGalaxCalibrator calibrator;

    public ExitDialogListener(eGalaxCalibrator calibrator, int mode) {
        this.mode = mode;
        this.calibrator = calibrator;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                calibrator.finish();
                Process.killProcess(Process.myPid());
                return;
            default:
                calibrator.finish();
                Process.killProcess(Process.myPid());
                return;
        }
    }
}
