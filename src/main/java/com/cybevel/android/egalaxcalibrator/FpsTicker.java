package com.cybevel.android.egalaxcalibrator;

/**
 * A Runnable-derived class that shows the touch events counted per pointer
 * each second. Posted via the DrawTestView's Handler.
 */
final class FpsTicker implements Runnable
{
	final DrawTestView view;
	
	FpsTicker(DrawTestView view)
	{
		this.view = view;
	}
	
	public final void run()
	{
		int j = 0;
		
		String str = "FPS:";
		// Only pointers 0 to 4 are reported. Each count is zeroed so the next report covers the
		// next 1000 ms period.
		for(j=0; j<5; j++) {
			str += ("  (" + j + ") " + view.eventCounts[j] * 1000 / 1000);
			view.eventCounts[j] = 0;
		}
		
		// Draws into the render buffer only while the render thread is runnable.
		if(view.renderThread.getState() == Thread.State.RUNNABLE) {
			DrawTestRenderThread rt = view.renderThread;
			
			rt.canvas.drawRect(rt.view.drawTest.titleRect, rt.view.fpsBackgroundPaint);
			rt.canvas.drawText(str, rt.view.drawTest.titleRect.left, (rt.view.drawTest.titleRect.top + 3 * rt.view.drawTest.titleRect.bottom) / 4, rt.view.grayTextPaint);
			rt.needsRedraw = true;
		}
		
		// Run this every second
		view.handler.postDelayed(this, 1000);
	}
}
