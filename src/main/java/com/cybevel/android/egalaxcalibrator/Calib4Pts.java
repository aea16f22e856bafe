/*
 * Runs a four-point touch calibration screen: onCreate opens the controller through Native,
 * registers this class to receive controller reports, computes four target points and four sample
 * points from the real screen size, then starts a CalibrationHandler on its own HandlerThread and
 * a Calib4Worker. Reports arrive in the static JNICallback, which forwards each buffer to that
 * handler, so the handler must exist before reports come in. Every exit path (back key, pause,
 * connection error) goes through setReportFormat(0), which restores the controller and releases
 * the connection. Nothing reopens the connection afterwards, because it is opened only in
 * onCreate.
 */
package com.cybevel.android.egalaxcalibrator;

import app.calibration.Calib4Worker;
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
import android.view.WindowManager;
import android.widget.FrameLayout;

public class Calib4Pts extends Activity
{
	/**
	 * Connection handle from Native.openConnection; any value above 0 means the device is open,
	 * and it is set back to 0 whenever the device is released.
	 */
	public int deviceHandle = 0;
	
	/**
	 * These are static, so the handler thread, its looper, the handler and the view can be reached
	 * without a reference to the activity; every onCreate replaces them.
	 */
	public static HandlerThread calibThread = null;
	public static Looper calibLooper = null;
	public static CalibrationHandler calibHandler = null;

	public ProgressDialog progressDialog = null;
	public static CalibrationSurfaceView calibView = null;
	
	/**
	 * Real display size in pixels, filled in onCreate before any target or sample point is
	 * computed.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/** Target points in screen coordinates. */
	public final PointF[] targetPoints = new PointF[4];

	/** Sampled points in screen coordinates. */
	public final PointF[] samplePoints = new PointF[4];

	public int state = 0;
	public int reportLayout = 0;
	public int touchReports = 0;
	public int sumX = 0;
	public int sumY = 0;

	/**
	 * Four slots each, one per calibration point index used by targetPoints.
	 */
	public final int[] averageX = new int[4];
	public final int[] averageY = new int[4];
	public int averageReady = 0;

	/** Set when a software reset has to be done before the device is released */
	public int firmwareResetPending = 0;
    
	/**
	 * The only write in this class sets it back to 0 when the device is released.
	 */
	public int reportFormat = 0;

	public final int[] eepromData = new int[64];
	public final int[] calibrationData = new int[64];

	// Callback into java
	static public void JNICallback(byte[] buf) {
		// Runs on whatever thread the native side calls from, and buf must hold at least 12 bytes
		// or this log line throws. The bytes are not parsed here: they go into a Bundle under
		// "CallbackBuf" with what = 1 and are posted to calibHandler. Processing therefore happens
		// on the calibration thread, and calibHandler must be non-null when a report arrives.
		Log.d("Calib4Pts", "Callback buf: [" + buf[0] + "][" + buf[1]
				+ "][" + buf[2] + "][" + buf[3] + "][" + buf[4] + "][" + buf[5]
				+ "][" + buf[6] + "][" + buf[7] + "][" + buf[8] + "][" + buf[9]
				+ "][" + buf[10] + "][" + buf[11] + "]");
		Message m = new Message();
		Bundle data = new Bundle();
		data.putByteArray("CallbackBuf", buf);
		m.what = 1;
		m.setData(data);
		calibHandler.sendMessage(m);
	}

	// Switch the report format; 0 restores the format and releases the device.
	public final int setReportFormat(int format) {

		Log.d("Calib4Pts", "[SetReportFormat]");

		// format 1 selects fmt 0, which reconfigures the open device, and format 0 selects fmt 1,
		// which restores it and releases it. Any other value leaves fmt at -1, does nothing and
		// returns -1. ret holds the result of the last native call made, and it stays -1 when no
		// device is open.
		int fmt = -1, ret = -1;
		
		if (format==1) {
			fmt = 0;
		}
		else if (format==0) {
			fmt = 1;
		}

		// Release path. When deviceType is 5 the SCAP filter is switched off first. While the
		// calibration lives in EEPROM the formats are restored and a pending firmware reset runs
		// once and is cleared; otherwise the working mode is written instead. The connection is
		// closed last.
		if (fmt == 1) {
		    if (this.deviceHandle > 0) {
		        if (eGalaxCalibrator.deviceType == 5)
		            Native.setSCAPFilter(0);
		        if (eGalaxCalibrator.usesEepromCalibration()) {
                    // Only the setFormat result survives in ret, because the setCalibFormat result
                    // is overwritten on the next line.
                    ret = Native.setCalibFormat(1);
                    ret = Native.setFormat(fmt);
                    if (this.firmwareResetPending == 1) {
                        Log.d("Calib4Pts", "[SetReportFormat]Software reset.");
                        Native.resetDevFirmware();
                        this.firmwareResetPending = 0;
                    }
		        }
		        else {
                    ret = Native.EX5960SetWorkingMode(0x0000);
		        }
		        Native.closeConnection();
		    }
		    // These steps run even when no device is open, so a second release does no device I/O
		    // and only clears the hooks and unregisters the callback again.
		    this.deviceHandle = 0;
		    this.reportFormat = 0;
			Native.clearHookCommand();
			Native.unregisterJNICallback();			
		}
		else if (fmt == 0) {					    
		    if (this.deviceHandle > 0) {
		        if (eGalaxCalibrator.deviceType == 5)
		            Native.setSCAPFilter(1);
                if (eGalaxCalibrator.usesEepromCalibration())
                    ret = Native.setFormat(fmt);
                else
                    ret = Native.EX5960SetWorkingMode(0x2002);
            }
		}		
		
		return ret;
	}

	/**
	 * Releases the device first, then shows the failure dialog, whose close button is handled by
	 * closeListener.
	 */
	public final void showConnectionError() {
		setReportFormat(0);

		showDialog(getResources().getDrawable(R.drawable.ic_bullet_key_permission),
				getResources().getText(R.string.str_sorry),
				getResources().getText(R.string.str_connection_fail),
				closeListener);
	}

	// Show pop-up message
	public final void showDialog(Drawable Icon, CharSequence Title,
			CharSequence Message, RestartClickListener listener) {

		new AlertDialog.Builder(this)
				.setIcon(Icon)
				.setTitle(Title)
				.setMessage(Message)
				.setPositiveButton(R.string.str_close, listener).show();
	}

	/**
	 * Built during field initialisation, so it already exists when onCreate reaches
	 * showConnectionError.
	 */
	public final RestartClickListener closeListener = new RestartClickListener(
			this, 1);

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		// Reset before anything else, so every creation starts from state 0.
		state = 0;
		
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calib4pts);

		// Make fullscreen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On API 30 and newer the bars are hidden through the insets controller; if the window
			// returns no controller, the bars stay visible.
			final WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				SystemUiHelper.applyBarsBehavior(insetsController);
			}
		} else {
			// Immersive sticky fullscreen flags
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Open the device connection
		this.deviceHandle = Native.openConnection(1);
		
		// Each check runs only when the one before it returned 0. The first nonzero result
		// releases the device and shows the error dialog. A handle of 0 or below skips
		// registration entirely.
		if (this.deviceHandle > 0) {
            if (Native.registerJNICallback("com/cybevel/android/egalaxcalibrator/Calib4Pts") != 0)
                showConnectionError();
            else if (Native.clearHookCommand() != 0)
                showConnectionError();

			Native.registerHookCommand(0x36, 0x13);
		}
		else {
			showConnectionError();
		}

		// Get screen dimension
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics reports the full display size, including the areas used by system bars,
		// which matches the fullscreen window.
		Display realScreen = getWindowManager().getDefaultDisplay();

		realScreen.getRealMetrics(metrics);

		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		Log.d("Calib4Pts", "Get screen resolution: " + screenWidth + "x"
				+ screenHeight);

		// Set point for calibration
		final int w = screenWidth;
		final int h = screenHeight;
		
		// Targets run counter-clockwise from the bottom-left, since screen y grows downward. They
		// sit 5% in from each edge when the calibration lives in EEPROM and 12.5% in otherwise.
		// On a 1000x800 screen the first case gives (50,760), (950,760), (950,40) and (50,40).
		if(eGalaxCalibrator.usesEepromCalibration()) {
			targetPoints[0] = new PointF(w * 0.05f, h * 0.95f);
			targetPoints[1] = new PointF(w * 0.95f, h * 0.95f);
			targetPoints[2] = new PointF(w * 0.95f, h * 0.05f);
			targetPoints[3] = new PointF(w * 0.05f, h * 0.05f);			
		}
		else {
			targetPoints[0] = new PointF(w * 0.125f, h * 0.875f);
			targetPoints[1] = new PointF(w * 0.875f, h * 0.875f);
			targetPoints[2] = new PointF(w * 0.875f, h * 0.125f);
			targetPoints[3] = new PointF(w * 0.125f, h * 0.125f);
		}		

		// Each sample coordinate is the midpoint between a target coordinate and the 25% or 75%
		// line on the same side. On 1000x800 in the EEPROM case, x = {(250+50)/2, (750+950)/2}
		// = {150, 850} and y = {(600+760)/2, (200+40)/2} = {680, 120}. The local arrays x and y
		// hold these two coordinates per axis.
		float quarterX = 0.25f * w;
		float threeQuarterY = 0.75f * h;
		final float[] x = { (quarterX + targetPoints[0].x) / 2,
				(0.75f * w + targetPoints[1].x) / 2 };
		final float[] y = { (threeQuarterY + targetPoints[0].y) / 2,
				(0.25f * h + targetPoints[2].y) / 2 };

		// Sample points follow the same corner order as the targets.
		samplePoints[0] = new PointF(x[0], y[0]);
		samplePoints[1] = new PointF(x[1], y[0]);
		samplePoints[2] = new PointF(x[1], y[1]);
		samplePoints[3] = new PointF(x[0], y[1]);

		// Create and put layouts together
		calibView = new CalibrationSurfaceView(this, Calib4Pts.this);
		// The view fills the FrameLayout and is also kept in the static calibView.
		FrameLayout  layout = (FrameLayout) findViewById(R.id.FrameLayout01);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		layout.addView(calibView, lp);

		// Create calibration handler thread
		calibThread = new HandlerThread("Calib4PtsThread",
				android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		// start must come before getLooper, which waits until the thread's looper exists. The
		// handler then runs its messages, including JNICallback buffers, on that thread.
		calibThread.start();
		calibLooper = calibThread.getLooper();
		calibHandler = new CalibrationHandler(Calib4Pts.this, calibLooper,
				1);

		// Use the android progress dialog to block user interaction
		progressDialog = ProgressDialog.show(this,
				getString(R.string.str_wait_title),
				getString(R.string.str_wait_notouch_msg), true, false);

		// Start the calibration work
		new Calib4Worker(Calib4Pts.this, 0).start();
	}

	// Process back key pressed
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, the device is released, the main eGalaxCalibrator screen is started and this
		// activity finishes; the event still passes on to super.onKeyDown. The onPause that
		// follows calls setReportFormat(0) again, which then does no device I/O.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Restore report format and release the device
			setReportFormat(0);

			Intent intent = new Intent();
			intent.setClass(Calib4Pts.this, eGalaxCalibrator.class);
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

		// Releasing here means a paused calibration cannot resume its connection; only a new
		// onCreate opens it again.
		Log.d("Calib4Pts", "onPause Event\n");

		// Restore report format and release the device
        setReportFormat(0);
	}
}
