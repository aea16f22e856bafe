/*
 * Handles a dialog button press by starting the eGalaxCalibrator activity and then finishing the
 * calibration activity that owns the dialog. The mode given at construction decides which
 * calibration class the stored activity is cast to. The activity passed in must be of that class,
 * or the cast throws ClassCastException when the button is pressed.
 */
package app.calibration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.cybevel.android.egalaxcalibrator.Calib25Pts;
import com.cybevel.android.egalaxcalibrator.Calib4Pts;
import com.cybevel.android.egalaxcalibrator.Calib9Pts;
import com.cybevel.android.egalaxcalibrator.eGalaxCalibrator;

// Dialog button that returns to the main calibrator screen and closes the calibration screen
public final class RestartClickListener implements DialogInterface.OnClickListener {

    /**
     * 0 expects a Calib25Pts, 1 a Calib4Pts, and any other value a Calib9Pts as the activity.
     */
    public final int mode; // 0=25Pts, 1=4Pts, 2=9Pts
    public final Activity activity;

    public RestartClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                Intent intent = new Intent();
                Calib25Pts pts = (Calib25Pts) activity;
                intent.setClass(pts, eGalaxCalibrator.class);
                // The new activity is requested before finish(), so the calibration screen closes
                // only after the launch has been issued from it.
                pts.startActivity(intent);
                pts.finish();
                break;
            }
            case 1: {
                Intent intent = new Intent();
                Calib4Pts pts = (Calib4Pts) activity;
                intent.setClass(pts, eGalaxCalibrator.class);
                pts.startActivity(intent);
                pts.finish();
                break;
            }
            default: {
                Intent intent = new Intent();
                Calib9Pts pts = (Calib9Pts) activity;
                intent.setClass(pts, eGalaxCalibrator.class);
                pts.startActivity(intent);
                pts.finish();
                break;
            }
        }
    }
}
