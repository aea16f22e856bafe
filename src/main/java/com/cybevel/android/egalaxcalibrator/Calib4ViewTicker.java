package com.cybevel.android.egalaxcalibrator;

/** A Runnable posted by the view once its surface is created;
 *  it reads the current point index while the draw thread runs.
 */
final class Calib4ViewTicker implements Runnable
{
    final Calib4PtsView view;
    Calib4ViewTicker(Calib4PtsView calibview){view=calibview;}

    public final void run()
    {
        // Runs once per posting and does not repost itself. It acts only while the draw thread is
        // RUNNABLE.
        if (view.drawThread.getState()==Thread.State.RUNNABLE)
        {
            int pointIndex=view.pts.state;
        }
    }
}
