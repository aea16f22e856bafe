/*
 * Shows a fullscreen drawing test. onCreate hides the system bars, reads the real screen size into
 * static fields, and computes two button rectangles and an alignment strip from that size. It then
 * adds a DrawTestSurfaceView that is given this activity. The rectangles are public fields, set before
 * the view is created so they are ready when it is built. The back key returns to the main
 * eGalaxCalibrator screen.
 */
package com.cybevel.android.egalaxcalibrator;

import app.calibration.DrawTestSurfaceView;
import app.calibration.SystemUiHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

public class DrawTest extends Activity
{
	/**
	 * The static view and size fields are replaced on every onCreate.
	 */
	public static DrawTestSurfaceView drawTestView;
	public static int screenWidth;
	public static int screenHeight;
		
	// Button areas
	public RectF leftRect;
	public RectF rightRect;	
	public RectF fpsRect;

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.drawtest);

		// Make fullscreen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				SystemUiHelper.applyBarsBehavior(insetsController);
			}
		} else {
			// Immersive sticky fullscreen flags
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// Get screen dimension
		DisplayMetrics metrics = new DisplayMetrics();
		Display realScreen = getWindowManager().getDefaultDisplay();
		
		realScreen.getRealMetrics(metrics);
		
		screenHeight = metrics.heightPixels;
		screenWidth  = metrics.widthPixels;
		
		Log.d("DrawTest", "Get screen resolution: " + screenWidth + "x" + screenHeight);

		// Get button size
		float buttonX1;
		float buttonY1;
		float buttonX2;
		float buttonY2;

		final int w = screenWidth;
		final int h = screenHeight;
		// Integer division truncates before the float assignment. On 1000x600 the left button
		// spans x 125 to 250 and y 450 to 525, and a width of 1001 still gives 125. Both buttons
		// lie between 6/8 and 7/8 of the height; the right one spans 6/8 to 7/8 of the width.
		buttonX1 = (w*1)/8;
		buttonX2 = (w*2)/8;
		buttonY1 = (h*6)/8;
		buttonY2 = (h*7)/8;
		leftRect = new RectF();
		leftRect.set(buttonX1,buttonY1,buttonX2,buttonY2);
		buttonX1 = (w*6)/8;
		buttonX2 = (w*7)/8;
		buttonY1 = (h*6)/8;
		buttonY2 = (h*7)/8;
		rightRect = new RectF();
		rightRect.set(buttonX1,buttonY1,buttonX2,buttonY2);

		// The strip starts 15% in from the top-left corner and has a fixed 290x28 pixel size,
		// whatever the screen size.
		buttonX1 = (w*0.15f);
		buttonY1 = (h*0.15f);
		fpsRect = new RectF();
		fpsRect.set(buttonX1,buttonY1,buttonX1+290,buttonY1+28);

		
		// Create and put layouts together
		drawTestView = new DrawTestSurfaceView(this, DrawTest.this);
		FrameLayout  layout   = (FrameLayout) findViewById(R.id.FrameLayout01);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);	
		layout.addView(drawTestView, lp);	
		
	}
	
	// Process back key pressed
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back returns true and consumes the event, so super.onKeyDown is never reached for it.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent();				
				intent.setClass(DrawTest.this,eGalaxCalibrator.class);
				startActivity(intent);
				finish();
				return true;
			default:
				
			break;
	
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onPause() {
		super.onPause();
	}
}
