/*
 * Full-screen activity for 25-point touch calibration. onCreate opens the native connection,
 * registers this class for native callbacks, clears hook commands and sets format 0. It then lays
 * out a 5×5 grid of screen targets, their midpoints and a raw-coordinate table, adds a
 * CalibrationSurfaceView, and starts a HandlerThread whose CalibrationHandler receives native data
 * through the static JNICallback. A progress dialog stays up while Calib25Worker mode 0 runs.
 * releaseConnection undoes the native setup, and it runs on connection errors, on Back and on
 * every pause.
 */
package com.cybevel.android.egalaxcalibrator;

import app.calibration.CalibrationHandler;
import app.calibration.CalibrationSurfaceView;
import app.calibration.Calib25Worker;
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
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

public class Calib25Pts extends Activity
{
	private static final String LOG_TAG = Calib25Pts.class.getSimpleName();

	/**
	 * These are static, so they hold the size from the most recent onCreate of any instance.
	 */
	public static int screenHeight;
	public static int screenWidth;

	/**
	 * These are static because JNICallback is static and has no instance, so callbackHandler must
	 * be assigned before any callback arrives.
	 */
	public static CalibrationSurfaceView calibrationView;
	public static HandlerThread calibThread;
	public static Looper calibLooper;
	public static CalibrationHandler callbackHandler;
	public ProgressDialog progressDialog;
	public int connection = 0;
	/**
	 * Each 25-element point array is filled in onCreate with one entry per grid position.
	 */
	public final PointF[] screenPoints = new PointF[25];
	public final PointF[] midPoints = new PointF[25];
	public final PointF[] rawPoints = new PointF[25];
	public int state = 0;
	public int scapFilter = 0;
	public int touchReports = 0;
	public int sumX = 0;
	public int sumY = 0;
	public final int[] touchXs = new int[25];
	public final int[] touchYs = new int[25];
	public final int[] rawTouchXs = new int[25];
	public final int[] rawTouchYs = new int[25];
	public int averageReady = 0;
	public int otherReports = 0;
	public int firmwareResetPending = 0;
	public int active = 0;
	/**
	 * Raw coordinate values for each row and column, filled in onCreate and combined into
	 * rawPoints.
	 */
	public final int[] tableX = new int[5];
	public final int[] tableY = new int[5];
	public final int[] eepromData = new int[64];
	public final int[] tableBuffer = new int[72];
	public final RestartClickListener exitListener = new RestartClickListener(this,0);

	public Calib25Pts()
	{

	}

	/**
	 * Wraps the native buffer in a Bundle under CallbackBuf and posts it as message 1, so it is
	 * handled on calibThread's looper.
	 */
	public static void JNICallback(byte[] data)
	{
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putByteArray("CallbackBuf", data);
		message.what = 1;
		message.setData(bundle);
		callbackHandler.sendMessage(message);
	}

	public final void showConnectionError()
	{
		// The native state is released first, then the dialog offers exitListener.
		releaseConnection();
		this.showDialog(getResources().getDrawable(R.drawable.ic_bullet_key_permission), getResources().getText(R.string.str_sorry), getResources().getText(R.string.str_connection_fail), exitListener);
	}

	public final void showDialog(Drawable iconResId , CharSequence title, CharSequence message, RestartClickListener onClickListener)
	{
		new AlertDialog.Builder(this)
		.setIcon(iconResId)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.str_close, onClickListener)
		.show();
	}

	public final void releaseConnection()
	{

		// Steps that need the open connection run only when connection > 0: the filter is turned
		// off if scapFilter is 1, the format goes back to 1, the firmware is reset if requested,
		// and then the connection is closed.
		if (connection > 0)
		{

			if (scapFilter == 1)
			{
				Native.setSCAPFilter(0);
			}

			Native.setFormat(1);

			if (firmwareResetPending == 1)
			{
				Native.resetDevFirmware();
				// firmwareResetPending is cleared so that a later release does not reset the
				// firmware again.
				firmwareResetPending = 0;
			}

			Native.closeConnection();
		}

		// These reset steps, hook clearing and callback unregistering run every time, even when no
		// connection was open.
		connection = 0;
		active = 0;
		Native.clearHookCommand();
		Native.unregisterJNICallback();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		state = 0;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calib25pts);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			WindowInsetsController controller = getWindow().getInsetsController();

			if (controller != null)
			{
				controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				SystemUiHelper.applyBarsBehavior(controller);
			}

		} 
		else
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// Each setup step runs only if the one before it succeeded (a positive handle, then a
		// status of 0). The first failure shows the connection error, and the rest of onCreate
		// still runs.
		connection = Native.openConnection(1);

		if (connection > 0)
		{
			int status = Native.registerJNICallback("com/cybevel/android/egalaxcalibrator/Calib25Pts");

			if (status == 0)
			{
				status = Native.clearHookCommand();

				if (status == 0)
				{
					status = Native.setFormat(0);

					if (status != 0)
					{
						showConnectionError();
					}

				}
				else
				{
					showConnectionError();
				}

			}
			else
			{
				showConnectionError();
			}

		}
		else
		{
			showConnectionError();
		}

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		Log.d(LOG_TAG, "Get screen resolution: " + screenWidth + "x"+ screenHeight);
		// Rows run from the bottom (95% of height) to the top (5%), and columns run left to right
		// at 5, 25, 50, 75 and 95% of the width. On 1080×1920, point 0 is (54, 1824), point 12 is
		// (540, 960) and point 24 is (1026, 96).
		screenPoints[0] = new PointF((float)screenWidth * 0.05F,(float)screenHeight * 0.95F);
		screenPoints[1] = new PointF((float)screenWidth * 0.25F,(float)screenHeight * 0.95F);
		screenPoints[2] = new PointF((float)screenWidth * 0.5F,(float)screenHeight * 0.95F);
		screenPoints[3] = new PointF((float)screenWidth * 0.75F,(float)screenHeight * 0.95F);
		screenPoints[4] = new PointF((float)screenWidth * 0.95F,(float)screenHeight * 0.95F);
		screenPoints[5] = new PointF((float)screenWidth * 0.05F,(float)screenHeight * 0.75F);
		screenPoints[6] = new PointF((float)screenWidth * 0.25F,(float)screenHeight * 0.75F);
		screenPoints[7] = new PointF((float)screenWidth * 0.5F,(float)screenHeight * 0.75F);
		screenPoints[8] = new PointF((float)screenWidth * 0.75F,(float)screenHeight * 0.75F);
		screenPoints[9] = new PointF((float)screenWidth * 0.95F,(float)screenHeight * 0.75F);
		screenPoints[10] = new PointF((float)screenWidth * 0.05F,(float)screenHeight * 0.5F);
		screenPoints[11] = new PointF((float)screenWidth * 0.25F,(float)screenHeight * 0.5F);
		screenPoints[12] = new PointF((float)screenWidth * 0.5F,(float)screenHeight * 0.5F);
		screenPoints[13] = new PointF((float)screenWidth * 0.75F,(float)screenHeight * 0.5F);
		screenPoints[14] = new PointF((float)screenWidth * 0.95F,(float)screenHeight * 0.5F);
		screenPoints[15] = new PointF((float)screenWidth * 0.05F,(float)screenHeight * 0.25F);
		screenPoints[16] = new PointF((float)screenWidth * 0.25F,(float)screenHeight * 0.25F);
		screenPoints[17] = new PointF((float)screenWidth * 0.5F,(float)screenHeight * 0.25F);
		screenPoints[18] = new PointF((float)screenWidth * 0.75F,(float)screenHeight * 0.25F);
		screenPoints[19] = new PointF((float)screenWidth * 0.95F,(float)screenHeight * 0.25F);
		screenPoints[20] = new PointF((float)screenWidth * 0.05F,(float)screenHeight * 0.05F);
		screenPoints[21] = new PointF((float)screenWidth * 0.25F,(float)screenHeight * 0.05F);
		screenPoints[22] = new PointF((float)screenWidth * 0.5F,(float)screenHeight * 0.05F);
		screenPoints[23] = new PointF((float)screenWidth * 0.75F,(float)screenHeight * 0.05F);
		screenPoints[24] = new PointF((float)screenWidth * 0.95F,(float)screenHeight * 0.05F);
		// Midpoints average neighbouring targets; for example, midXs[0] = (0.25w + 0.05w)/2 =
		// 0.15w and midYs[0] = (0.75h + 0.95h)/2 = 0.85h, so on 1080×1920 midPoints[0] is (162,
		// 1632).
		final float[] midXs = { (screenPoints[1].x + screenPoints[0].x) / 2.0F, (screenPoints[2].x + screenPoints[1].x) / 2.0F, (screenPoints[2].x + screenPoints[3].x) / 2.0F, (screenPoints[4].x + screenPoints[3].x) / 2.0F, (screenPoints[3].x + screenPoints[4].x) / 2.0F };
		final float[] midYs = { (screenPoints[5].y + screenPoints[0].y) / 2.0F, (screenPoints[10].y + screenPoints[5].y) / 2.0F, (screenPoints[10].y + screenPoints[15].y) / 2.0F, (screenPoints[20].y + screenPoints[15].y) / 2.0F, (screenPoints[15].y + screenPoints[20].y) / 2.0F };
		// The row comes from midYs and the column from midXs, in the same index order as
		// screenPoints.
		midPoints[0] = new PointF(midXs[0], midYs[0]);
		midPoints[1] = new PointF(midXs[1], midYs[0]);
		midPoints[2] = new PointF(midXs[2], midYs[0]);
		midPoints[3] = new PointF(midXs[3], midYs[0]);
		midPoints[4] = new PointF(midXs[4], midYs[0]);
		midPoints[5] = new PointF(midXs[0], midYs[1]);
		midPoints[6] = new PointF(midXs[1], midYs[1]);
		midPoints[7] = new PointF(midXs[2], midYs[1]);
		midPoints[8] = new PointF(midXs[3], midYs[1]);
		midPoints[9] = new PointF(midXs[4], midYs[1]);
		midPoints[10] = new PointF(midXs[0], midYs[2]);
		midPoints[11] = new PointF(midXs[1], midYs[2]);
		midPoints[12] = new PointF(midXs[2], midYs[2]);
		midPoints[13] = new PointF(midXs[3], midYs[2]);
		midPoints[14] = new PointF(midXs[4], midYs[2]);
		midPoints[15] = new PointF(midXs[0], midYs[3]);
		midPoints[16] = new PointF(midXs[1], midYs[3]);
		midPoints[17] = new PointF(midXs[2], midYs[3]);
		midPoints[18] = new PointF(midXs[3], midYs[3]);
		midPoints[19] = new PointF(midXs[4], midYs[3]);
		midPoints[20] = new PointF(midXs[0], midYs[4]);
		midPoints[21] = new PointF(midXs[1], midYs[4]);
		midPoints[22] = new PointF(midXs[2], midYs[4]);
		midPoints[23] = new PointF(midXs[3], midYs[4]);
		midPoints[24] = new PointF(midXs[4], midYs[4]);
		// The raw table runs from 102 to 1945 on both axes, and its outer values match the corners
		// InitThread writes to EEPROM.
		tableX[0] = 102;
		tableX[1] = 512;
		tableX[2] = 1024;
		tableX[3] = 1535;
		tableX[4] = 1945;
		tableY[0] = 102;
		tableY[1] = 512;
		tableY[2] = 1024;
		tableY[3] = 1535;
		tableY[4] = 1945;
		// Here x follows index / 5 and y follows index % 5, the reverse of screenPoints; for
		// example, rawPoints[1] is (102, 512).
		rawPoints[0] = new PointF(tableX[0], tableY[0]);
		rawPoints[1] = new PointF(tableX[0], tableY[1]);
		rawPoints[2] = new PointF(tableX[0], tableY[2]);
		rawPoints[3] = new PointF(tableX[0], tableY[3]);
		rawPoints[4] = new PointF(tableX[0], tableY[4]);
		rawPoints[5] = new PointF(tableX[1], tableY[0]);
		rawPoints[6] = new PointF(tableX[1], tableY[1]);
		rawPoints[7] = new PointF(tableX[1], tableY[2]);
		rawPoints[8] = new PointF(tableX[1], tableY[3]);
		rawPoints[9] = new PointF(tableX[1], tableY[4]);
		rawPoints[10] = new PointF(tableX[2], tableY[0]);
		rawPoints[11] = new PointF(tableX[2], tableY[1]);
		rawPoints[12] = new PointF(tableX[2], tableY[2]);
		rawPoints[13] = new PointF(tableX[2], tableY[3]);
		rawPoints[14] = new PointF(tableX[2], tableY[4]);
		rawPoints[15] = new PointF(tableX[3], tableY[0]);
		rawPoints[16] = new PointF(tableX[3], tableY[1]);
		rawPoints[17] = new PointF(tableX[3], tableY[2]);
		rawPoints[18] = new PointF(tableX[3], tableY[3]);
		rawPoints[19] = new PointF(tableX[3], tableY[4]);
		rawPoints[20] = new PointF(tableX[4], tableY[0]);
		rawPoints[21] = new PointF(tableX[4], tableY[1]);
		rawPoints[22] = new PointF(tableX[4], tableY[2]);
		rawPoints[23] = new PointF(tableX[4], tableY[3]);
		rawPoints[24] = new PointF(tableX[4], tableY[4]);
		calibrationView = new CalibrationSurfaceView(this, this);
		final FrameLayout mFrameLayout = (FrameLayout)findViewById(R.id.FrameLayout01);
		// The view fills the FrameLayout.
		final FrameLayout.LayoutParams mFrameLayoutLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mFrameLayout.addView(calibrationView, mFrameLayoutLP);
		// Native callbacks are handled on this dedicated thread at urgent-display priority, off
		// the UI thread.
		calibThread = new HandlerThread("Calib25PtsThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
		calibThread.start();
		calibLooper = calibThread.getLooper();
		callbackHandler = new CalibrationHandler(this, calibLooper, 0);
		// The dialog is not cancelable, so Back cannot dismiss it while Calib25Worker mode 0
		// runs.
		progressDialog = ProgressDialog.show(this, getString(R.string.str_wait_title), getString(R.string.str_wait_notouch_msg), true, false);
		new Calib25Worker(this, 0).start();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent msg)
	{

		// On Back the connection is released, the eGalaxCalibrator menu is started and
		// this activity finishes. The event still passes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			releaseConnection();
			final Intent mIntent = new Intent();
			mIntent.setClass(this, eGalaxCalibrator.class);
			startActivity(mIntent);
			finish();
		}

		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// Any pause releases the connection and the callback registration, and only onCreate sets
		// them up.
		releaseConnection();
	}
}
