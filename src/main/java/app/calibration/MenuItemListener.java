/*
 * Handles taps on the calibrator's main menu by list position. Positions 0 to 3 open the draw test
 * or the 4-, 9- or 25-point calibration screens, and each launch finishes the menu activity.
 * Position 4 resets calibration to defaults on a background InitThread, and 5 shows an about
 * dialog. The calibration and reset entries are gated on the static
 * eGalaxCalibrator.calibrationMode, so a tap below the required level does nothing.
 */
package app.calibration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.cybevel.android.egalaxcalibrator.Calib25Pts;
import com.cybevel.android.egalaxcalibrator.Calib4Pts;
import com.cybevel.android.egalaxcalibrator.Calib9Pts;
import com.cybevel.android.egalaxcalibrator.DrawTest;
import com.cybevel.android.egalaxcalibrator.Native;
import com.cybevel.android.egalaxcalibrator.R;
import com.cybevel.android.egalaxcalibrator.eGalaxCalibrator;

public final class MenuItemListener implements AdapterView.OnItemClickListener
{
    /**
     * The menu activity whose connection handle, wait dialog and dialogs this listener drives.
     */
    public final eGalaxCalibrator calibrator;

    public MenuItemListener(eGalaxCalibrator param) {
        this.calibrator = param;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        eGalaxCalibrator activity = this.calibrator;
        Intent intent;

        switch (position) {
        case 0:
            intent = new Intent();
            intent.setClass(activity, DrawTest.class);
            activity.startActivity(intent);
            activity.finish();
            break;
        case 1:
            // Mode 1 is enough for 4 points and reset; 9 and 25 points need mode 2 or more.
            if (eGalaxCalibrator.calibrationMode >= 1) {
                intent = new Intent();
                intent.setClass(activity, Calib4Pts.class);
                activity.startActivity(intent);
                activity.finish();
            }
            break;
        case 2:
            if (eGalaxCalibrator.calibrationMode >= 2) {
                intent = new Intent();
                intent.setClass(activity, Calib9Pts.class);
                activity.startActivity(intent);
                activity.finish();
            }
            break;
        case 3:
            if (eGalaxCalibrator.calibrationMode >= 2) {
                intent = new Intent();
                intent.setClass(activity, Calib25Pts.class);
                activity.startActivity(intent);
                activity.finish();
            }
            
            break;
        case 4:
            // Reset the calibration to its defaults.
            if (eGalaxCalibrator.calibrationMode >= 1) {
                // The handle is stored on the activity because InitThread closes the connection
                // and sets connectionHandle back to 0 when it finishes. A handle of 0 or less
                // skips the reset and shows no dialog.
                activity.connectionHandle = Native.openConnection(1);

                if (activity.connectionHandle > 0) {
                    activity.waitDialog = ProgressDialog.show(activity, activity.getString(R.string.str_wait_title), activity.getString(R.string.str_wait_notouch_msg), true, false);
                    // Action 1 takes InitThread's default branch, which is the reset path.
                    new InitThread(activity, 1).start();
                }

            }
            break;
        case 5:
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_about)
                    .setMessage(R.string.app_about_msg_calibration)
                    .setPositiveButton(R.string.str_ok, new ButtonListener(1)).show();
            break;
        }
    }
}
