/*
 * Runs a nine-point touch calibration on a 3x3 grid. onCreate opens the controller through Native,
 * registers this class for reports and switches the report format. It then computes target, sample
 * and raw points, starts a CalibrationHandler on its own HandlerThread, and launches a
 * Calib9Worker. Controller reports reach the static JNICallback and are posted to that handler, so
 * they are processed on the calibration thread. closeDevice is the single release path, used by
 * the connection error dialog, the back key and onPause; the connection is opened only in
 * onCreate.
 */
package com.cybevel.android.egalaxcalibrator;

import app.calibration.Calib9Worker;
import app.calibration.CalibrationHandler;
import app.calibration.CalibrationSurfaceView;
import app.calibration.RestartClickListener;
import app.calibration.SystemUiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

public class Calib9Pts extends Activity
{
    /**
     * Above 0 while the connection is open; closeDevice sets it back to 0.
     */
    public int deviceHandle = 0;

    /**
     * Static and replaced on every onCreate, so the handler thread, looper, handler and view can
     * be reached without a reference to the activity.
     */
    public static HandlerThread calibThread = null;

    public static Looper calibLooper = null;

    public static CalibrationHandler calibHandler = null;

    public ProgressDialog progressDialog = null;

    public static CalibrationSurfaceView calibView = null;

    /**
     * Real display size in pixels, set in onCreate before any point is computed.
     */
    public static int screenWidth;

    public static int screenHeight;

    /** Target points in screen coordinates. */
    public final PointF targetPoints[] = new PointF[9];

    /** Sampled points in screen coordinates. */
    public final PointF samplePoints[] = new PointF[9];

    /** Points in raw coordinates. */
    public final PointF rawPoints[] = new PointF[9];

    public int state = 0;

    /**
     * When this is 1, closeDevice switches the SCAP filter off before restoring the format;
     * nothing in this class sets it.
     */
    public int scapFilter = 0;

    public int touchReports = 0;

    public int sumX = 0;

    public int sumY = 0;

    /**
     * Nine slots each, one per grid point index.
     */
    public final int rawXs[] = new int[9];

    public final int rawYs[] = new int[9];

    public final int pointXs[] = new int[9];

    public final int pointYs[] = new int[9];

    public int averageReady = 0;

    public int otherReports = 0;

    /** Set when a software reset has to be done before the device is released */
    public int firmwareResetPending = 0;

    /**
     * The only write in this class resets it to 0 inside closeDevice.
     */
    public int reportFormat = 0;

    /**
     * The three raw coordinates per axis that make up the rawPoints grid, filled in onCreate.
     */
    public final int RawPointX[] = new int[3];

    public final int RawPointY[] = new int[3];

    public final int[] eepromData = new int[64];

    public final int[] calibrationData = new int[64];

    // Callback into java
    public static void JNICallback(byte[] buf) {
        // buf must hold at least 12 bytes or this log line throws. The buffer is not parsed here:
        // it goes into a Bundle under "CallbackBuf" with what = 1 and is posted to calibHandler.
        // Processing therefore happens on the calibration thread, and calibHandler must be
        // non-null when a report arrives.
        Log.d("Calib9Pts","Callback buf: [" + buf[0]+ "][" + buf[1]+ "]["
                                              + buf[2]+ "][" + buf[3]+ "]["
                                              + buf[4]+ "][" + buf[5]+ "]["
                                              + buf[6]+ "][" + buf[7]+ "]["
                                              + buf[8]+ "][" + buf[9]+ "]["
                                              + buf[10]+ "][" + buf[11]+"]");

        // Send data
        Message m = new Message();
        Bundle data = new Bundle();
        data.putByteArray("CallbackBuf",buf);
        m.what = 1;
        m.setData(data);
        calibHandler.sendMessage(m);
    }

    public final void showConnectionError() {
    	// Releases the device before showing the failure dialog, whose close button goes to
    	// closeListener.
    	closeDevice();

        showDialog( getResources().getDrawable(R.drawable.ic_bullet_key_permission),
                    getResources().getText(R.string.str_sorry),
                    getResources().getText(R.string.str_connection_fail),
                    closeListener);
    }

    // Show pop-up message
    public final void showDialog(Drawable Icon,CharSequence Title, CharSequence Message, RestartClickListener listener)
    {
        new AlertDialog.Builder(this)
                        .setIcon(Icon)
                        .setTitle(Title)
                        .setMessage(Message)
                        .setPositiveButton(R.string.str_close, listener)
                        .show();
    }

    /**
     * Built during field initialisation, so it already exists when onCreate calls
     * showConnectionError.
     */
    public final RestartClickListener closeListener = new RestartClickListener(this,2);

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) 
    {
        // Reset before anything else, so every creation starts from state 0.
        state = 0;

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calib9pts);

		// Make fullscreen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On API 30 and newer the bars are hidden through the insets controller; older
			// versions use the legacy visibility flags below.
			final WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				SystemUiHelper.applyBarsBehavior(insetsController);
			}
		} else {
			// Immersive sticky fullscreen flags
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

        // The device is opened before the report format changes; the setFormat(0) below is undone
        // by the setFormat(1) in closeDevice.
        this.deviceHandle = Native.openConnection(1);

        // Each step runs only when the previous one returned 0. The first nonzero result, or a
        // handle of 0 or below, releases the device and shows the error dialog.
        if (this.deviceHandle > 0) {
            if (Native.registerJNICallback("com/cybevel/android/egalaxcalibrator/Calib9Pts") != 0)
                showConnectionError();
            else if (Native.clearHookCommand() != 0)
                showConnectionError();
            else if (Native.setFormat(0) != 0)
                showConnectionError();
        } else {
            showConnectionError();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        Display realScreen = getWindowManager().getDefaultDisplay();

        // getRealMetrics gives the full display size, including system bar areas, which matches
        // the fullscreen window.
        realScreen.getRealMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        Log.d("Calib9Pts", "Get screen resolution: " + screenWidth + "x" + screenHeight);

        // Targets form a 3x3 grid stored row by row, starting with the bottom row, since screen y
        // grows downward. Columns sit at 5%, 50% and 95% of the width, and rows at 95%, 50% and 5%
        // of the height. On 1000x800 that gives x values 50, 500, 950 and y values 760, 400, 40.
        final int w = screenWidth;
        final int h = screenHeight;

        // Set point for calibration
        targetPoints[0] = new PointF(w * 0.05f, h * 0.95f);
        targetPoints[1] = new PointF(w * 0.5f, h * 0.95f);
        targetPoints[2] = new PointF(w * 0.95f, h * 0.95f);
        targetPoints[3] = new PointF(w * 0.05f, h * 0.5f);
        targetPoints[4] = new PointF(w * 0.5f, h * 0.5f);
        targetPoints[5] = new PointF(w * 0.95f, h * 0.5f);
        targetPoints[6] = new PointF(w * 0.05f, h * 0.05f);
        targetPoints[7] = new PointF(w * 0.5f, h * 0.05f);
        targetPoints[8] = new PointF(w * 0.95f, h * 0.05f);

        // Each sample coordinate is the midpoint of a target coordinate and a fixed 25% or 75%
        // line. On 1000x800, x = {(250+50)/2, (750+500)/2, (750+950)/2} = {150, 625, 850} and y =
        // {(600+760)/2, (200+400)/2, (200+40)/2} = {680, 300, 120}. The local x and y arrays
        // hold these three coordinates per axis.
        final float quarterX = 0.25f * w;
        final float threeQuarterY = 0.75f * h;
        final float[] x = {(quarterX + targetPoints[ 0].x) / 2,
                           (0.75f * w + targetPoints[1].x) / 2,
                           (0.75f * w + targetPoints[2].x) / 2};
        final float[] y = {(threeQuarterY + targetPoints[0].y) / 2,
                           (0.25f * h + targetPoints[3].y) / 2,
                           (0.25f * h + targetPoints[6].y) / 2};

        // Sample points use the same row-by-row order as targetPoints.
        samplePoints[0] = new PointF(x[0], y[0]);
        samplePoints[1] = new PointF(x[1], y[0]);
        samplePoints[2] = new PointF(x[2], y[0]);
        samplePoints[3] = new PointF(x[0], y[1]);
        samplePoints[4] = new PointF(x[1], y[1]);
        samplePoints[5] = new PointF(x[2], y[1]);
        samplePoints[6] = new PointF(x[0], y[2]);		
        samplePoints[7] = new PointF(x[1], y[2]);
        samplePoints[8] = new PointF(x[2], y[2]);

        RawPointX[0] = 102;	RawPointX[1] = 1024;RawPointX[2] = 1945;
        RawPointY[0] = 102;	RawPointY[1] = 1024;RawPointY[2] = 1945;

        // rawPoints index i takes RawPointX[i / 3] and RawPointY[i % 3], so X stays fixed across
        // each group of three while Y steps through its three values.
        rawPoints[0] = new PointF(RawPointX[0],RawPointY[0]);
        rawPoints[1] = new PointF(RawPointX[0],RawPointY[1]);
        rawPoints[2] = new PointF(RawPointX[0],RawPointY[2]);
        rawPoints[3] = new PointF(RawPointX[1],RawPointY[0]);
        rawPoints[4] = new PointF(RawPointX[1],RawPointY[1]);
        rawPoints[5] = new PointF(RawPointX[1],RawPointY[2]);
        rawPoints[6] = new PointF(RawPointX[2],RawPointY[0]);
        rawPoints[7] = new PointF(RawPointX[2],RawPointY[1]);
        rawPoints[8] = new PointF(RawPointX[2],RawPointY[2]);

        // Create and put layouts together
        calibView = new CalibrationSurfaceView(this, Calib9Pts.this);
        // The view fills the FrameLayout and is also kept in the static calibView.
        FrameLayout layout = (FrameLayout) findViewById(R.id.FrameLayout01);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        layout.addView(calibView, lp);

        // Create calibration handler thread
        calibThread = new HandlerThread("Calib9PtsThread", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // start must precede getLooper, which waits until the thread's looper exists. Handler
        // messages, including JNICallback buffers, then run on that thread at urgent display
        // priority.
        calibThread.start();
        calibLooper = calibThread.getLooper();
        calibHandler = new CalibrationHandler(Calib9Pts.this, calibLooper, 2);

        // Use the android progress dialog to block user interaction
        progressDialog = ProgressDialog.show(this, getString(R.string.str_wait_title),
                                             getString(R.string.str_wait_notouch_msg), true, false);

        // Start the calibration work
        new Calib9Worker(Calib9Pts.this, 0).start();
    }
    
    /**
     * With an open handle, this restores the controller in order: SCAP filter off when scapFilter is 1,
     * report format back to 1, any pending firmware reset run once and cleared, then the
     * connection closed. Resetting the fields, clearing the hooks and unregistering the callback
     * always run, so a second call does no device I/O.
     */
    public final void closeDevice() {
    	if (this.deviceHandle > 0) {
            if (scapFilter==1)
                Native.setSCAPFilter(0);
            
            // Restore report format
            Native.setFormat(1);

            if (this.firmwareResetPending == 1) {
                Native.resetDevFirmware();
                this.firmwareResetPending = 0;
            }
            
            // Release handle
            Native.closeConnection();
        }
        this.deviceHandle = 0;
        this.reportFormat = 0;
        Native.clearHookCommand();
        Native.unregisterJNICallback(); 
    }

    // Process back key pressed
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // On back, the device is released, the main eGalaxCalibrator screen is started and this
        // activity finishes; the key event still passes on to super.onKeyDown. The onPause that
        // follows calls closeDevice again, which then does no device I/O.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                closeDevice();

                Intent intent = new Intent();
                intent.setClass(Calib9Pts.this, eGalaxCalibrator.class);
                startActivity(intent);
                finish();
            break;
            default:

                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Releasing on pause means the connection does not come back on resume; only a new
        // onCreate opens it again.
        Log.d("Calib9Pts", "onPause Event\n");
        
        closeDevice();
    }
}
