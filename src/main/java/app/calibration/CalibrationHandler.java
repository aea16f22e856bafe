/*
 * Routes messages from background threads to one of four activities and updates their screens and
 * calibration state on this handler's looper thread. The screenKind fixed at construction decides
 * which class the stored Activity is cast to: the main calibrator screen, or the 25-, 4- or
 * 9-point calibration screens. On the main screen it classifies the reported controller from its
 * type and model strings and fills the menu grid. On the point screens it decodes raw touch
 * reports and averages them into one stored sample per target. It moves through the targets and
 * starts a worker thread once the last one is accepted. Results of the background work come back
 * as further messages that dismiss progress dialogs, start follow-up threads, or show success and
 * failure dialogs. All counters and sums live on the activity, so they stay consistent only
 * because messages are handled one at a time on a single looper.
 */
package app.calibration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.cybevel.android.egalaxcalibrator.Calib25Pts;
import com.cybevel.android.egalaxcalibrator.Calib4Pts;
import com.cybevel.android.egalaxcalibrator.Calib9Pts;
import com.cybevel.android.egalaxcalibrator.Native;
import com.cybevel.android.egalaxcalibrator.R;
import com.cybevel.android.egalaxcalibrator.eGalaxCalibrator;

/**
 * CalibrationHandler will receive events from all threads.
 * The information received will update UI display and launch proper operation thread.
 */
public final class CalibrationHandler extends Handler {
    /**
     * Owner of every view, dialog and counter touched here; handleMessage casts it to the class
     * chosen by screenKind, so a mismatched activity and kind fail with ClassCastException on the
     * first message.
     */
    public final Activity activity;

    /**
     * Branch selector for handleMessage: 0 selects Calib25Pts, 1 Calib4Pts, 2 Calib9Pts, and any
     * other value falls into the default branch that drives eGalaxCalibrator.
     */
    public final int screenKind;

    /**
     * Uses the Handler constructor without a looper, which binds to the Looper of the calling
     * thread, so this must be built on a thread that already has one; kind 3 routes every message
     * to the eGalaxCalibrator branch.
     */
    public CalibrationHandler(eGalaxCalibrator activity) {
        this.screenKind = 3;
        this.activity = activity;
    }

    public CalibrationHandler(Activity activity,
                              Looper looper,
                              int screenKind) {
        // The looper passed in decides which thread runs handleMessage; since that code changes
        // views and shows dialogs, it has to be the UI thread's looper for those calls to be
        // allowed.
        super(looper);
        this.screenKind = screenKind;
        this.activity = activity;
    }

    /**
     * Dispatches first on screenKind, then on message.what; the three point screens share the same
     * codes (1 touch report, 2 type reply, 3 to 7 outcomes of background work), while the main
     * screen uses only 1 to 3.
     */
    @Override
    public final void handleMessage(Message message)
    {
        switch (screenKind) {
            default:
                // The default label also covers kind 3 set by the single-argument constructor.
                eGalaxCalibrator calibrator = (eGalaxCalibrator) activity;
                // Every message to the main screen dismisses waitDialog first, whatever its code,
                // so the waiting warning closes before the screen changes.
                calibrator.waitDialog.dismiss();

                switch (message.what) {
                    case 1: {
                        // Message 1 must carry non-null "TypeName" and "ModelName" strings: they
                        // are stored in infoItems and then searched with indexOf, which throws
                        // NullPointerException on null.
                        Bundle bundle = message.getData();
                        calibrator.infoItems[0] = bundle.getString("TypeName");
                        calibrator.infoItems[1] = bundle.getString("ModelName");
                        calibrator.infoItems[2] = bundle.getString("FWVersion");
                        // A new adapter over infoItems shows type, model and firmware strings in
                        // the info grid.
                        calibrator.infoGridView.setAdapter(new ArrayAdapter<String>(calibrator, R.layout.list_item_small, calibrator.infoItems));
                        calibrator.infoGridView.refreshDrawableState();
                        // type comes from "TypeName" and control from "ModelName"; most rules
                        // below need substrings in both, while the 7910-and-later PCAP families
                        // are matched on type alone.
                        String type    = calibrator.infoItems[0];
                        String control = calibrator.infoItems[1];

                        // Tests run top to bottom and the first match wins, so order matters. Type
                        // "PCAP80H100" also contains "PCAP8", and only because the type-13 test
                        // comes before the type-14 test does it get 13. indexOf is case-sensitive,
                        // which is why "KAPPA_" and "Kappa_" are listed separately. A type that
                        // matches nothing ends at 0.
                        if (type.indexOf("SAT") != -1 && control.indexOf("SATURN") != -1)
                            eGalaxCalibrator.deviceType = 1;
                        else if (type.indexOf("W") != -1 && control.indexOf("ETR4000") != -1)
                            eGalaxCalibrator.deviceType = 2;
                        else if ((type.indexOf("MER") != -1 && control.indexOf("MERCURY") != -1)
                                || (type.indexOf("R") != -1 && control.indexOf("EXC-7700R") != -1)
                                || (type.indexOf("MER") != -1 && control.indexOf("KAPPA_") != -1)
                                || (type.indexOf("MER") != -1 && control.indexOf("Kappa_") != -1))
                            eGalaxCalibrator.deviceType = 3;
                        else if (type.indexOf("ESCAP7000") != -1 && control.indexOf("ESCAP7000") != -1)
                            eGalaxCalibrator.deviceType = 4;
                        else if (type.indexOf("ESC7700") != -1 && control.indexOf("ESC7700") != -1)
                            eGalaxCalibrator.deviceType = 5;
                        else if (type.indexOf("Titan") != -1 && control.indexOf("Titan") != -1)
                            eGalaxCalibrator.deviceType = 6;
                        else if (type.indexOf("SUN") != -1 && control.indexOf("SUN") != -1)
                            eGalaxCalibrator.deviceType = 7;
                        else if (type.indexOf("EMR") != -1 && control.indexOf("EMR") != -1)
                            eGalaxCalibrator.deviceType = 8;
                        else if (type.indexOf("PCAP7200") != -1 && control.indexOf("PCAP") != -1)
                            eGalaxCalibrator.deviceType = 9;
                        else if (!(type.indexOf("Venus7700") == -1 &&
                                type.indexOf("VENUS7700") == -1) && !(control.indexOf("Venus")
                                == -1 && control.indexOf("VENUS") == -1 && control.indexOf("PCAP")
                                == -1))
                            eGalaxCalibrator.deviceType = 10;
                        else if ((type.indexOf("PCAP7900") != -1 && control.indexOf("P7900") != -1)
                                || type.indexOf("PCAP7910") != -1 || type.indexOf("PCAP7920") != -1
                                || type.indexOf("PCAP2210") != -1 || type.indexOf("PCAP2220") != -1
                                || type.indexOf("PCAP3000") != -1 || type.indexOf("PCAP9720") != -1
                                || type.indexOf("PCAP3") != -1)
                            eGalaxCalibrator.deviceType = 11;
                        else if (type.indexOf("PCAP80H100") != -1 || type.indexOf("PCAP80H128") != -1
                                || type.indexOf("PCAP80H80") != -1 || type.indexOf("7940+80H SERIES") != -1
                                || type.indexOf("7940+80HX4 SERIES") != -1
                                || type.indexOf("PCAP82H100") != -1 || type.indexOf("PCAP82H80") != -1
                                || type.indexOf("PCAP82HM100") != -1)
                            eGalaxCalibrator.deviceType = 13;
                        else if (type.indexOf("PCAP8") != -1 || type.indexOf("PCAP A") != -1
                                || type.indexOf("PCAP B") != -1 || type.indexOf("PCAP D") != -1
                                || type.indexOf("PCAP E") != -1)
                            eGalaxCalibrator.deviceType = 14;
                        else
                            eGalaxCalibrator.deviceType = 0;

                        // Logs the raw type string and the chosen type, so a device that falls
                        // through to 0 can be identified from the log.
                        Log.d("eGalaxCalibrator", type);
                        Log.d("eGalaxCalibrator", "Device Type:" + String.valueOf(eGalaxCalibrator.deviceType));

                        // Type 0 means no rule matched: the connection error is shown and the menu
                        // grid keeps whatever adapter it had.
                        if (eGalaxCalibrator.deviceType == 0)
                            calibrator.showConnectionError();
                        else {
                            // The existing menuAdapter is reused; its colorMode is changed before
                            // it is set on the grid, so the grid is rebuilt with the new mode.
                            TextListAdapter adapter = calibrator.menuAdapter;
                            GridView grid = calibrator.menuGridView;

                            // Type 9 always gets colorMode 1 and calibrationMode 0 without
                            // consulting usesEepromCalibration. Every other recognised type
                            // chooses on that check: no EEPROM gives colorMode 3 with mode 1,
                            // EEPROM gives colorMode 0 with mode 2.
                            if (eGalaxCalibrator.deviceType == 9) {
                                adapter.colorMode = 1;
                                eGalaxCalibrator.calibrationMode = 0;
                            } else {
                                if (!eGalaxCalibrator.usesEepromCalibration()) {
                                    adapter.colorMode = 3;
                                    eGalaxCalibrator.calibrationMode = 1;
                                } else {
                                    adapter.colorMode = 0;
                                    eGalaxCalibrator.calibrationMode = 2;
                                }
                            }

                            // Setting the adapter again makes the grid rebuild its cells with the
                            // updated colorMode.
                            grid.setAdapter(adapter);
                            grid.refreshDrawableState();
                        }
                        break;
                    }

                    case 2:
                        // Message 2 uses the same static check as message 1. When it reports
                        // EEPROM calibration, the 4-point calibration activity is started and this
                        // activity finishes, so no dialog appears here.
                        if (eGalaxCalibrator.usesEepromCalibration()) {
                            Intent intent = new Intent();
                            intent.setClass(calibrator, Calib4Pts.class);
                            calibrator.startActivity(intent);
                            calibrator.finish();
                        } else {
                            // Otherwise a dialog built from the reset strings reports success, and
                            // ButtonListener(0) handles its close button.
                            CharSequence title = calibrator.getResources().getText(
                                    R.string.app_reseteeprom);
                            String msg = calibrator.getResources().getString(
                                    R.string.str_reseteeprom_ok);

                            (new AlertDialog.Builder(calibrator)).setTitle(title).setMessage(msg)
                                    .setPositiveButton(R.string.str_close,
                                            new ButtonListener(0)).show();
                            // The base Handler.handleMessage does nothing for a plain Handler, so
                            // the dialog is the only visible result.
                            super.handleMessage(message);
                        }
                        break;

                    case 3: {
                        CharSequence title;
                        String msg;

                        // Message 3 always shows the failure variant of the reset dialog and never
                        // switches activity.
                        title = calibrator.getResources().getText(R.string.app_reseteeprom);
                        msg = calibrator.getResources().getString(R.string.str_reseteeprom_fail);

                        (new AlertDialog.Builder(calibrator)).setTitle(title).setMessage(msg)
                                .setPositiveButton(R.string.str_close,
                                        new ButtonListener(0)).show();
                        super.handleMessage(message);
                        break;
                    }

                    default:
                        // Unknown codes only reach the base handler, but waitDialog has already
                        // been dismissed above.
                        super.handleMessage(message);
                }
                break;

            // Kind 0 walks 25 targets, indexed by calib.state from 0 to 24.
            case 0: {
                Calib25Pts calib = (Calib25Pts) activity;
                Bundle bundle = message.getData();
                // 1: point accepted, 0: keep waiting, -1: calibration failed
                int result = -1;

                // Code 1 is a touch report, 2 the device type reply, 3 starts a type query, and 4
                // to 7 finish the run with dialogs or a second write thread.
                switch (message.what) {
                    default:
                        super.handleMessage(message);
                        break;
                    case 1:
                        int inData = 0;
                        int inX = 0;
                        int inY = 0;
                        int touch = 0;
                        int x = 0;
                        int y = 0;
                        int[] targetX = null;
                        int[] targetY = null;

                        // "CallbackBuf" must hold at least six bytes: bit 0 of buf[1] is the touch
                        // flag, and X and Y are little-endian 16-bit values in bytes 2–3 and 4–5.
                        byte buf[] = bundle.getByteArray("CallbackBuf");

                        // Until message 2 sets active to 1, touch reports are dropped; this break
                        // leaves the message switch with no drawing or state change.
                        if (calib.active == 0)
                            break;

                        // Example: buf[2]=0x34 and buf[3]=0x12 give (0x12<<8)|0x34 = 0x1234 =
                        // 4660, shifted right once to 2330. Masking with 0xff first keeps a byte
                        // such as (byte)0xF0, read by Java as -16, from sign-extending into the
                        // upper bits.
                        inData = buf[3];
                        inData = (inData & 0xff) << 8;
                        x = 0xff & buf[2];
                        inX = (inData | x) >> 1;

                        inData = buf[5];
                        inData = (inData & 0xff) << 8;
                        y = buf[4] & 0xff;
                        inY = (inData | y) >> 1;

                        // Only bit 0 of buf[1] is kept, so touch is always 0 or 1.
                        touch = buf[1] & 1;
                        // touchXs/touchYs receive the averaged point for the current target;
                        // rawTouchXs/rawTouchYs are only zeroed in this handler.
                        targetX = calib.touchXs;
                        targetY = calib.touchYs;
                        // While the finger is down, touchReports counts reports. The first 20 are
                        // discarded, reports 21 through 80 are summed (60 samples), and at report
                        // 80 the sums divided by 60 become the stored point. If reports 21 to 80
                        // all read X=2330, the sum is 139800 and 139800/60 = 2330. Reports after
                        // 80 only raise the counter.
                        if (touch == 1) {
                            calib.touchReports++;
                            // otherReports counts reports that are neither a press nor a release;
                            // every press restarts it at zero.
                            calib.otherReports = 0;
                            if (calib.touchReports > 20) {
                                if (calib.touchReports > 20 && calib.touchReports < 80) {
                                    calib.sumX += inX;
                                    calib.sumY += inY;
                                } else if (calib.touchReports == 80) {
                                    calib.sumX += inX;
                                    calib.sumY += inY;

                                    // Integer division truncates, so a sum of 139830 still stores
                                    // 2330.
                                    targetX[calib.state] = calib.sumX / 60;
                                    targetY[calib.state] = calib.sumY / 60;

                                    // Sums are cleared as soon as they are stored, so a later
                                    // touch on the same target starts from zero if this one is
                                    // discarded.
                                    calib.sumX = 0;
                                    calib.sumY = 0;

                                    // averageReady 1 marks a complete average for this target; the
                                    // next release turns it into an accepted point.
                                    calib.averageReady = 1;

                                    // The marker is drawn through the static calibrationView's
                                    // render thread and placed at the on-screen target
                                    // midPoints[state], not at the decoded touch coordinates.
                                    DrawThread drawer = (DrawThread) Calib25Pts.calibrationView.renderThread;
                                    Calib25Pts owner = (Calib25Pts) Calib25Pts.calibrationView.activity;
                                    String ok_string = "OK";
                                    int ok_string_length = ok_string.length();
                                    PointF p = owner.midPoints[owner.state];

                                    float x_touch = p.x;
                                    float y_touch = p.y;

                                    CalibrationSurfaceView surfaceView = (CalibrationSurfaceView) drawer.view;
                                    // The change is made on the Paint object itself, so
                                    // targetPaint stays red for any later drawing that uses it.
                                    surfaceView.targetPaint.setColor(Color.RED);
                                    // The oval fits an 80 by 80 box centred on the target, giving
                                    // a circle of radius 40; "OK" is drawn 5 pixels below the
                                    // centre.
                                    RectF result_bounds = new RectF(x_touch - 40, y_touch - 40,
                                            x_touch + 40, y_touch + 40);

                                    drawer.bufferCanvas.drawOval(result_bounds, surfaceView.targetPaint);
                                    drawer.bufferCanvas.drawText(ok_string, 0, ok_string_length, x_touch,
                                            y_touch + 5, surfaceView.textPaint);
                                    // Both shapes go into bufferCanvas first, and resultPending is
                                    // raised only after that, so the flag never points at a
                                    // half-drawn marker.
                                    drawer.resultPending = true;
                                }
                            }
                            // Any report with the finger down yields 0, so the target never
                            // advances while the screen is still touched.
                            result = 0;
                        } else {
                            // On release, a complete average resets the counters and yields 1. A
                            // release before report 80 discards the partial sums and zeroes both
                            // stored arrays for this target, so the user has to touch it again.
                            if (touch == 0) {
                                calib.otherReports = 0;
                                if (calib.averageReady == 1) {
                                    calib.averageReady = 0;
                                    calib.touchReports = 0;
                                    result = 1;
                                } else {
                                    calib.averageReady = 0;
                                    calib.touchReports = 0;
                                    calib.sumX = 0;
                                    calib.sumY = 0;

                                    targetX[calib.state] = 0;
                                    targetY[calib.state] = 0;
                                    targetX = calib.rawTouchXs;
                                    targetY = calib.rawTouchYs;

                                    targetX[calib.state] = 0;
                                    targetY[calib.state] = 0;
                                    result = 0;
                                }
                            } else {

                                calib.averageReady = 0;
                                calib.touchReports = 0;
                                calib.sumX = 0;
                                calib.sumY = 0;
                                targetX[calib.state] = 0;
                                targetY[calib.state] = 0;
                                targetX = calib.rawTouchXs;
                                targetY = calib.rawTouchYs;

                                targetX[calib.state] = 0;
                                targetY[calib.state] = 0;

                                calib.otherReports++;
                                if (calib.otherReports >= 5)
                                    calib.otherReports = 0;
                                else
                                    result = 0;
                            }
                        }

                        // Result 1 advances to the next target; acceptance of the 25th (state 24)
                        // ends sampling instead.
                        if (result == 1) {
                            if (calib.state < 24) {
                                // state is advanced before drawTouchTarget runs, so any read of
                                // calib.state during drawing already sees the next target.
                                calib.state++;
                                Calib25Pts.calibrationView.drawTouchTarget();
                            } else {

                                // After the last target the status is drawn into the buffer, a
                                // non-cancelable indeterminate progress dialog is shown, and
                                // Calib25Worker(calib, 2) starts. Messages 5 and 7 dismiss
                                // calib.progressDialog, so it must be assigned here before they
                                // arrive.
                                DrawThread drawer = (DrawThread) Calib25Pts.calibrationView.renderThread;
                                String msg = calib.getString(R.string.str_wait_notouch_msg);
                                drawer.drawStatus(drawer.bufferCanvas, true);

                                drawer.drawPending = true;
                                String title = calib.getString(R.string.str_wait_title);
                                calib.progressDialog = ProgressDialog.show(calib, title, msg, true,
                                        false);

                                (new Calib25Worker(calib, 2)).start();
                            }
                        } else if (result == -1) {
                            // On failure the connection is released before the calibration-failed
                            // dialog appears; exitListener is attached to that dialog.
                            calib.releaseConnection();
                            Drawable drawable = calib.getResources().getDrawable(
                                    R.drawable.ic_bullet_key_permission);
                            CharSequence title = calib.getResources().getText(
                                    R.string.str_sorry);
                            CharSequence msg = calib.getResources().getText(
                                    R.string.str_calib_failed);
                            calib.showDialog(drawable, title, msg,
                                    calib.exitListener);
                        }
                        break;

                    case 3:
                        // Message 3 starts a type query only while connection is above 0; the
                        // argument 0 equals this branch's screenKind.
                        if (calib.connection > 0)
                            (new TypeQueryThread(0)).start();
                        break;

                    case 2:
                        // Message 2 must carry a non-null "TypeName". ESC7700 types also call
                        // Native.setSCAPFilter(1), and a negative return releases the connection,
                        // shows the not-ESC dialog and leaves the gate closed.
                        String str = bundle.getString("TypeName");
                        if (str.indexOf("ESC7700", 0) != -1) {
                            if (Native.setSCAPFilter(1) < 0) {
                                calib.releaseConnection();
                                Drawable drawable = calib.getResources().getDrawable(
                                        R.drawable.ic_bullet_key_permission);
                                CharSequence title = calib.getResources().getText(R.string.str_sorry);
                                CharSequence msg = calib.getResources().getText(R.string.str_not_esc);
                                calib.showDialog(drawable, title, msg, calib.exitListener);
                                calib.progressDialog.dismiss();
                                break;
                            }
                            // scapFilter records the family found, 1 for ESC7700 and 2 otherwise;
                            // both paths reset state to 0 and draw the first target.
                            calib.scapFilter = 1;
                            calib.state = 0;
                            Calib25Pts.calibrationView.drawTouchTarget();
                        } else {
                            calib.scapFilter = 2;
                            calib.state = 0;
                            Calib25Pts.calibrationView.drawTouchTarget();
                        }
                        // active 1 opens the gate tested in message 1. The waiting dialog is then
                        // dismissed, so progressDialog must already be set or this throws
                        // NullPointerException.
                        calib.active = 1;
                        calib.progressDialog.dismiss();
                        break;

                    case 4:
                        // Message 4 releases the connection and shows the read-failure dialog with
                        // exitListener.
                        calib.releaseConnection();
                        Drawable drawable = calib.getResources().getDrawable(
                                R.drawable.ic_bullet_key_permission);
                        CharSequence title = calib.getResources().getText(R.string.str_sorry);
                        CharSequence msg = calib.getResources().getText(R.string.str_geteeprom_fail);
                        calib.showDialog(drawable, title, msg, calib.exitListener);
                        break;

                    case 5:
                        // Message 5 closes the progress dialog, sets firmwareResetPending and
                        // releases the connection. It then sleeps one second on this handler's
                        // thread before the completion dialog, so no other message is handled
                        // during that pause.
                        calib.progressDialog.dismiss();
                        calib.firmwareResetPending = 1;
                        calib.releaseConnection();
                        SystemClock.sleep(1000);

                        Drawable finish_drawable = calib.getResources().getDrawable(R.drawable.ic_finish);
                        CharSequence dgOKMsg = calib.getResources().getText(R.string.str_ok);

                        CharSequence dgFinishMsg = calib.getResources().getText(R.string.str_calib_done);

                        calib.showDialog(finish_drawable, dgOKMsg, dgFinishMsg, calib.exitListener);
                        break;

                    case 6:
                        // Message 6 starts another Calib25Worker with argument 1 instead of 2;
                        // the progress dialog from the last target stays up.
                        (new Calib25Worker(calib, 1)).start();
                        break;

                    case 7:
                        // Message 7 also sets firmwareResetPending, then closes the progress
                        // dialog, releases the connection and shows the write-failure dialog.
                        calib.firmwareResetPending = 1;
                        calib.progressDialog.dismiss();
                        calib.releaseConnection();
                        Drawable drawable1 = calib.getResources().getDrawable(
                                R.drawable.ic_bullet_key_permission);
                        CharSequence title1 = calib.getResources().getText(
                                R.string.str_sorry);
                        CharSequence msg1 = calib.getResources().getText(
                                R.string.str_seteeprom_fail);
                        calib.showDialog(drawable1, title1, msg1,
                                calib.exitListener);
                        break;

                }
                break;
            }

            // Kind 1 walks four targets (state 0 to 3); unlike the other two screens, its report
            // layout depends on calib.reportLayout, which message 2 sets.
            case 1: {
                Calib4Pts calib = (Calib4Pts) activity;
                Bundle bundle = message.getData();
                // 1: point accepted, 0: keep waiting, -1: calibration failed
                int result = -1;

                switch (message.what) {
                    default:
                        super.handleMessage(message);
                        break;

                    case 1:
                        Log.d("Calib4Pts", "CALLBACK_UPDATE");
                        int inData = 0;
                        int inX = 0;
                        int inY = 0;
                        int touch = 0;
                        int x = 0;
                        int y = 0;
                        // The log line reads buf[0] to buf[5], so every report needs at least six
                        // bytes, and PCAP reports need ten because bytes 6 to 9 are decoded.
                        byte buf[] = bundle.getByteArray("CallbackBuf");
                        Log.d("Calib4Pts", "mHandler buf: [" + buf[0] + "][" + buf[1] + "]["
                                + buf[2] + "][" + buf[3] + "][" + buf[4] + "][" + buf[5]
                                + "]\n");
                        // reportOffset stays 0 unless reportLayout is 1, 2 or 3; that 0 is tested below
                        // to drop the report before the touch bit is read.
                        int reportOffset = 0;// index of the byte holding the touch bit
                        // reportFormat 0 means message 2 has not run yet, or a failure has reset
                        // it through setReportFormat(0), so reports are ignored.
                        if (calib.reportFormat == 0)
                            break;
                        Log.d("Calib4Pts", "ModelMode="+calib.reportLayout+"\n");
                        // Layouts 1 and 2 use the six-byte layout of the other screens, with each
                        // value halved. Layout 3 reads an unshifted X from bytes 6–7 and Y from
                        // 8–9 and takes the touch bit from buf[4]. Example: buf[6]=0x10 and
                        // buf[7]=0x02 give 0x0210 = 528 with no shift.
                        switch (calib.reportLayout) {
                            case 1://ESC7700
                            case 2://Resistance series
                                Log.d("Calib4Pts", " for RES/SCAP ");
                                reportOffset=1;
                                inData = buf[3];
                                inData = (inData & 0xff) << 8;
                                x = buf[2] & 0xff;
                                inX = (inData | x) >> 1;
                                inData = buf[5];
                                inData = (inData & 0xff) << 8;
                                y = buf[4] & 0xff;
                                inY = (inData | y) >> 1;
                                break;
                            case 3://PCAP
                                Log.d("Calib4Pts", " for PCAP");
                                reportOffset=4;
                                inData = buf[7];
                                inData = (inData & 0xff) << 8;
                                x = buf[6] & 0xff;
                                inX = (inData | x);

                                inData = buf[9];
                                inData = (inData & 0xff) << 8;
                                y = buf[8] & 0xff;

                                inY = (inData | y);
                                break;
                        }
                        Log.d("Calib4Pts", "X= " + inX + " ,Y= " + inY + ".");
                        // With no known layout nothing is counted and no marker is drawn.
                        if (reportOffset == 0)
                            break;

                        touch = buf[reportOffset] & 1;
                        int[] targetX = calib.averageX;
                        int[] targetY = calib.averageY;

                        // Same skip-20, average-60 scheme as the 25-point screen.
                        if (touch == 1) {
                            calib.touchReports++;
                            if (calib.touchReports > 20) {
                                if (calib.touchReports > 20 && calib.touchReports < 80) {
                                    calib.sumX += inX;
                                    calib.sumY += inY;
                                } else if (calib.touchReports == 80) {
                                    calib.sumX += inX;
                                    calib.sumY += inY;

                                    targetX[calib.state] = calib.sumX / 60;
                                    targetY[calib.state] = calib.sumY / 60;

                                    calib.sumX = 0;
                                    calib.sumY = 0;

                                    calib.averageReady = 1;

                                    DrawThread drawer = (DrawThread) Calib4Pts.calibView.renderThread;
                                    Calib4Pts owner = (Calib4Pts) Calib4Pts.calibView.activity;
                                    String ok_string = "OK";
                                    int ok_string_length = ok_string.length();
                                    // samplePoints[state] is the on-screen centre of the current
                                    // target, so the marker sits on the target, not on the touch.
                                    PointF p = owner.samplePoints[owner.state];

                                    float x_touch = p.x;
                                    float y_touch = p.y;

                                    CalibrationSurfaceView surfaceView = (CalibrationSurfaceView) drawer.view;
                                    surfaceView.targetPaint.setColor(Color.RED);
                                    RectF result_bounds = new RectF(x_touch - 40, y_touch - 40,
                                            x_touch + 40, y_touch + 40);

                                    drawer.bufferCanvas.drawOval(result_bounds, surfaceView.targetPaint);
                                    drawer.bufferCanvas.drawText(ok_string, 0, ok_string_length, x_touch,
                                            y_touch + 5, surfaceView.textPaint);
                                    drawer.resultPending = true;
                                }
                            }
                            result = 0;
                        } else if (touch == 0) {
                            // touchReports 0 means no touch report has been counted since the last reset,
                            // so this release leaves the sums and the stored point untouched.
                            if(calib.touchReports==0)
                            {
                                //By pass this command for the case 0x80 after 0x82.
                                Log.d("Calib4Pts", " By Pass this command for the case 0x80 after 0x82.");
                                result = 0;
                            }
                            else if (calib.averageReady == 1) {
                                calib.averageReady = 0;
                                calib.touchReports = 0;
                                result = 1;
                            } else {
                                calib.averageReady = 0;
                                calib.touchReports = 0;
                                calib.sumX = 0;
                                calib.sumY = 0;
                                targetX[calib.state] = 0;
                                targetY[calib.state] = 0;
                                result = 0;
                            }
                        } else {
                            result = 0;
                        }

                        if (result == 1) {
                            Log.d("Calib4Pts", "mCalibPtsIndex="+calib.state);
                            // state 3 is the fourth and last target; after it, Calib4Worker(calib,
                            // 2) starts behind a non-cancelable progress dialog.
                            if (calib.state < 3) {
                                calib.state++;
                                Calib4Pts.calibView.drawTouchTarget();
                            } else {
                                DrawThread drawer = (DrawThread) Calib4Pts.calibView.renderThread;
                                String msg = calib.getString(R.string.str_wait_notouch_msg);
                                drawer.drawStatus(drawer.bufferCanvas, true);

                                drawer.drawPending = true;
                                String title = calib.getString(R.string.str_wait_title);
                                Log.d("Calib4Pts", "[sendRawPoint] FUNCTION IN.");
                                calib.progressDialog = ProgressDialog.show(calib, title, msg, true,
                                        false);

                                (new Calib4Worker(calib, 2)).start();
                            }
                        } else if (result == -1) {
                            // On failure the report format is switched back to 0 before the
                            // calibration-failed dialog with closeListener.
                            calib.setReportFormat(0);
                            Drawable drawable = calib.getResources().getDrawable(
                                    R.drawable.ic_bullet_key_permission);
                            CharSequence title = calib.getResources().getText(
                                    R.string.str_sorry);
                            CharSequence msg = calib.getResources().getText(
                                    R.string.str_calib_failed);
                            calib.showDialog(drawable, title, msg,
                                    calib.closeListener);
                        }
                        break;

                    case 2:
                        Log.d("Calib4Pts", "HWINFO_OK");
                        String str = bundle.getString("TypeName");
                        int setConnection = 0;
                        // setReportFormat(1) runs for every type, but its result is only checked
                        // for ESC7700 types, where a negative value resets the format to 0, shows
                        // the not-ESC dialog and leaves reportFormat at 0.
                        setConnection = calib.setReportFormat(1);

                        // ESC7700 is tested before PCAP, so a name containing both gets layout 1.
                        if (str.indexOf("ESC7700", 0) != -1) {
                            if (setConnection < 0) {
                                calib.setReportFormat(0);
                                Drawable drawable = calib.getResources().getDrawable(
                                        R.drawable.ic_bullet_key_permission);
                                CharSequence title = calib.getResources().getText(R.string.str_sorry);
                                CharSequence msg = calib.getResources().getText(R.string.str_not_esc);
                                calib.showDialog(drawable, title, msg, calib.closeListener);
                                calib.progressDialog.dismiss();
                                break;
                            }
                            // reportLayout picks the decode used by message 1: 1 for ESC7700, 3 for any
                            // name with "PCAP", 2 for everything else.
                            calib.reportLayout = 1;
                            calib.state = 0;
                            Calib4Pts.calibView.drawTouchTarget();
                        } else if (str.indexOf("PCAP", 0) != -1) {
                            Log.d("Calib4Pts", "PCAP series");
                            calib.reportLayout = 3;
                            calib.state = 0;
                            Calib4Pts.calibView.drawTouchTarget();
                        } else {
                            Log.d("Calib4Pts", "Resistance series");
                            calib.reportLayout = 2;
                            calib.state = 0;
                            Calib4Pts.calibView.drawTouchTarget();
                        }
                        // reportFormat is set only after reportLayout, so the first report that passes
                        // the gate already has a layout.
                        calib.reportFormat = 1;
                        calib.progressDialog.dismiss();
                        break;

                    case 3:
                        Log.d("Calib4Pts", "GETEEPROM_OK");
                        // Message 3 queries the type with TypeQueryThread(1) only while deviceHandle
                        // is above 0.
                        if (calib.deviceHandle > 0)
                            (new TypeQueryThread(1)).start();
                        break;

                    case 4:
                        Log.d("Calib4Pts", "GETEEPROM_FAIL");
                        // Message 4 resets the report format and shows the read-failure dialog
                        // with closeListener.
                        calib.setReportFormat(0);
                        Drawable drawable = calib.getResources().getDrawable(
                                R.drawable.ic_bullet_key_permission);
                        CharSequence title = calib.getResources().getText(R.string.str_sorry);
                        CharSequence msg = calib.getResources().getText(R.string.str_geteeprom_fail);
                        calib.showDialog(drawable, title, msg, calib.closeListener);
                        break;

                    case 5:
                        Log.d("Calib4Pts", "SETEEPROM_OK");
                        // Message 5 closes the progress dialog, resets the report format and
                        // blocks this handler's thread for one second before the completion
                        // dialog.
                        calib.progressDialog.dismiss();
                        calib.setReportFormat(0);
                        SystemClock.sleep(1000);

                        Drawable finish_drawable = calib.getResources().getDrawable(R.drawable.ic_finish);
                        CharSequence dgOKMsg = calib.getResources().getText(R.string.str_ok);

                        CharSequence dgFinishMsg = calib.getResources().getText(R.string.str_calib_done);

                        calib.showDialog(finish_drawable, dgOKMsg, dgFinishMsg, calib.closeListener);
                        break;

                    case 6:
                        Log.d("Calib4Pts", "SETEEPROM_FAIL");
                        (new Calib4Worker(calib, 1)).start();
                        break;

                    case 7:
                        Log.d("Calib4Pts", "RECOVEREEPROM");
                        // Message 7 closes the progress dialog, resets the report format and shows
                        // the write-failure dialog; unlike the 25- and 9-point screens, no
                        // firmware-reset field is set here.
                        calib.progressDialog.dismiss();
                        calib.setReportFormat(0);

                        Drawable drawable1 = calib.getResources().getDrawable(
                                R.drawable.ic_bullet_key_permission);
                        CharSequence title1 = calib.getResources().getText(
                                R.string.str_sorry);
                        CharSequence msg1 = calib.getResources().getText(
                                R.string.str_seteeprom_fail);
                        calib.showDialog(drawable1, title1, msg1,
                                calib.closeListener);
                        break;
                }
                break;
            }
            // Kind 2 walks nine targets (state 0 to 8) with the six-byte layout.
            case 2: {
                Calib9Pts calib = (Calib9Pts) activity;
                Bundle bundle = message.getData();
                // 1: point accepted, 0: keep waiting, -1: calibration failed
                int result = -1;

                switch (message.what) {
                    default:
                        super.handleMessage(message);
                        break;
                    case 1:
                        int inData = 0;
                        int inX = 0;
                        int inY = 0;
                        int touch = 0;
                        int x = 0;
                        int y = 0;
                        int[] targetX = null;
                        int[] targetY = null;

                        byte buf[] = bundle.getByteArray("CallbackBuf");
                        Log.d("Calib9Pts", "mHandler buf: [" + buf[0] + "][" + buf[1] + "]["
                                + buf[2] + "][" + buf[3] + "][" + buf[4] + "][" + buf[5]
                                + "]\n");

                        // reportFormat 0 drops reports until message 2 sets it to 1.
                        if (calib.reportFormat == 0)
                            break;

                        // Same decode as the 25-point screen: X from bytes 2–3 and Y from bytes
                        // 4–5, each halved after masking.
                        inData = buf[3];
                        inData = (inData & 0xff) << 8;
                        x = 0xff & buf[2];
                        inX = (inData | x) >> 1;

                        inData = buf[5];
                        inData = (inData & 0xff) << 8;
                        y = buf[4] & 0xff;
                        inY = (inData | y) >> 1;

                        Log.d("Calib9Pts", "X=" + inX + ",Y=" + inY);

                        touch = buf[1] & 1;
                        // rawXs/rawYs receive the averaged point; pointXs/pointYs are only zeroed
                        // in this handler.
                        targetX = calib.rawXs;
                        targetY = calib.rawYs;
                        // touchReports discards the first 20 touch reports and averages reports 21
                        // to 80; otherReports is cleared on every touch report.
                        if (touch == 1) {
                            calib.touchReports++;
                            calib.otherReports = 0;
                            if (calib.touchReports > 20) {
                                if (calib.touchReports > 20 && calib.touchReports < 80) {
                                    calib.sumX += inX;
                                    calib.sumY += inY;
                                } else if (calib.touchReports == 80) {
                                    calib.sumX += inX;
                                    calib.sumY += inY;

                                    targetX[calib.state] = calib.sumX / 60;
                                    targetY[calib.state] = calib.sumY / 60;

                                    calib.sumX = 0;
                                    calib.sumY = 0;

                                    calib.averageReady = 1;

                                    DrawThread drawer = (DrawThread) Calib9Pts.calibView.renderThread;
                                    Calib9Pts owner = (Calib9Pts) Calib9Pts.calibView.activity;
                                    String ok_string = "OK";
                                    int ok_string_length = ok_string.length();
                                    // The marker is placed at samplePoints[state], the on-screen
                                    // centre of the current target.
                                    PointF p = owner.samplePoints[owner.state];

                                    float x_touch = p.x;
                                    float y_touch = p.y;

                                    CalibrationSurfaceView surfaceView = (CalibrationSurfaceView) drawer.view;
                                    surfaceView.targetPaint.setColor(Color.RED);
                                    RectF result_bounds = new RectF(x_touch - 40, y_touch - 40,
                                            x_touch + 40, y_touch + 40);

                                    drawer.bufferCanvas.drawOval(result_bounds, surfaceView.targetPaint);
                                    drawer.bufferCanvas.drawText(ok_string, 0, ok_string_length, x_touch,
                                            y_touch + 5, surfaceView.textPaint);
                                    drawer.resultPending = true;
                                }
                            }
                            result = 0;
                        } else {

                            // A release after a complete average yields 1. Otherwise the sums
                            // reset and the rawXs and pointXs entries for this target are both
                            // zeroed.
                            if (touch == 0) {
                                calib.otherReports = 0;
                                if (calib.averageReady == 1) {
                                    calib.averageReady = 0;
                                    calib.touchReports = 0;
                                    result = 1;
                                } else {
                                    calib.averageReady = 0;
                                    calib.touchReports = 0;
                                    calib.sumX = 0;
                                    calib.sumY = 0;
                                    targetX = calib.rawXs;
                                    targetY = calib.rawYs;
                                    targetX[calib.state] = 0;
                                    targetY[calib.state] = 0;
                                    targetX = calib.pointXs;
                                    targetY = calib.pointYs;
                                    targetX[calib.state] = 0;
                                    targetY[calib.state] = 0;
                                    result = 0;
                                }
                            } else {

                                calib.averageReady = 0;
                                calib.touchReports = 0;
                                calib.sumX = 0;
                                calib.sumY = 0;
                                targetX = calib.rawXs;
                                targetY = calib.rawYs;
                                targetX[calib.state] = 0;
                                targetY[calib.state] = 0;
                                targetX = calib.pointXs;
                                targetY = calib.pointYs;
                                targetX[calib.state] = 0;
                                targetY[calib.state] = 0;

                                calib.otherReports++;
                                if (calib.otherReports >= 5)
                                    calib.otherReports = 0;
                                else
                                    result = 0;
                            }
                        }

                        if (result == 1) {
                            Log.d("Calib9Pts", "mCalibPtsIndex="+calib.state);
                            // state 8 is the ninth and last target; after it the status is drawn,
                            // a progress dialog is shown and Calib9Worker(calib, 2) starts.
                            if (calib.state < 8) {
                                calib.state++;
                                Calib9Pts.calibView.drawTouchTarget();
                            } else {
                                DrawThread drawer = (DrawThread) Calib9Pts.calibView.renderThread;
                                drawer.drawStatus(drawer.bufferCanvas, true);

                                drawer.drawPending = true;
                                String title = calib.getString(R.string.str_wait_title);
                                String msg = calib.getString(R.string.str_wait_notouch_msg);
                                calib.progressDialog = ProgressDialog.show(calib, title,
                                        msg, true,
                                        false);

                                (new Calib9Worker(calib, 2)).start();
                            }
                        } else if (result == -1) {
                            // On failure the device is closed before the calibration-failed dialog
                            // with closeListener appears.
                            calib.closeDevice();
                            Drawable drawable = calib.getResources().getDrawable(
                                    R.drawable.ic_bullet_key_permission);
                            CharSequence title = calib.getResources().getText(
                                    R.string.str_sorry);
                            CharSequence msg = calib.getResources().getText(
                                    R.string.str_calib_failed);
                            calib.showDialog(drawable, title, msg,
                                    calib.closeListener);
                        }
                        break;

                    case 2:
                        // "TypeName" must be non-null. ESC7700 types call Native.setSCAPFilter(1),
                        // and a negative return closes the device, shows the not-ESC dialog and
                        // leaves reportFormat at 0.
                        String str = bundle.getString("TypeName");
                        if (str.indexOf("ESC7700", 0) != -1) {
                            if (Native.setSCAPFilter(1) < 0) {
                                calib.closeDevice();
                                Drawable drawable = calib.getResources().getDrawable(
                                        R.drawable.ic_bullet_key_permission);
                                CharSequence title = calib.getResources().getText(R.string.str_sorry);
                                CharSequence msg = calib.getResources().getText(R.string.str_not_esc);
                                calib.showDialog(drawable, title, msg, calib.closeListener);
                                calib.progressDialog.dismiss();
                                break;
                            }
                            // scapFilter records the family, 1 for ESC7700 and 2 otherwise; the decode
                            // in message 1 does not read it.
                            calib.scapFilter = 1;
                            calib.state = 0;
                            Calib9Pts.calibView.drawTouchTarget();
                        } else {
                            calib.scapFilter = 2;
                            calib.state = 0;
                            Calib9Pts.calibView.drawTouchTarget();
                        }
                        // reportFormat becomes 1 only after state is reset to 0 and the first
                        // target is drawn, so reports begin counting against target 0.
                        calib.reportFormat = 1;
                        calib.progressDialog.dismiss();
                        break;

                    case 3:
                        // Message 3 starts TypeQueryThread(2) only while deviceHandle is above 0.
                        if (calib.deviceHandle > 0)
                            (new TypeQueryThread(2)).start();
                        break;

                    case 4:
                        // Message 4 closes the device and shows the read-failure dialog.
                        calib.closeDevice();
                        Drawable drawable = calib.getResources().getDrawable(
                                R.drawable.ic_bullet_key_permission);
                        CharSequence title = calib.getResources().getText(R.string.str_sorry);
                        CharSequence msg = calib.getResources().getText(R.string.str_geteeprom_fail);
                        calib.showDialog(drawable, title, msg, calib.closeListener);
                        break;

                    case 5:
                        // Message 5 sets firmwareResetPending and closes the device. It sleeps one
                        // second on this handler's thread before the completion dialog appears.
                        calib.progressDialog.dismiss();
                        calib.firmwareResetPending = 1;
                        calib.closeDevice();
                        SystemClock.sleep(1000);

                        Drawable finish_drawable = calib.getResources().getDrawable(R.drawable.ic_finish);
                        CharSequence dgOKMsg = calib.getResources().getText(R.string.str_ok);

                        CharSequence dgFinishMsg = calib.getResources().getText(R.string.str_calib_done);

                        calib.showDialog(finish_drawable, dgOKMsg, dgFinishMsg, calib.closeListener);
                        break;

                    case 6:
                        (new Calib9Worker(calib, 1)).start();
                        break;

                    case 7:
                        // Message 7 sets firmwareResetPending, closes the progress dialog and the
                        // device, then shows the write-failure dialog.
                        calib.firmwareResetPending = 1;
                        calib.progressDialog.dismiss();
                        calib.closeDevice();

                        Drawable drawable1 = calib.getResources().getDrawable(
                                R.drawable.ic_bullet_key_permission);
                        CharSequence title1 = calib.getResources().getText(R.string.str_sorry);
                        CharSequence msg1 = calib.getResources().getText(R.string.str_seteeprom_fail);
                        calib.showDialog(drawable1, title1, msg1, calib.closeListener);
                        break;

                }
                break;
            }

        }
    }

}
