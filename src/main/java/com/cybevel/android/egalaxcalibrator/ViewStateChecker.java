/*
 * Runnable that CalibView posts 500 ms after its surface is created. It reads the owner's state
 * only while the render thread is RUNNABLE.
 */
package com.cybevel.android.egalaxcalibrator;

final class ViewStateChecker implements Runnable
{
    private final CalibView view;

    ViewStateChecker(CalibView view)
    {
        this.view = view;
    }

    @Override
    public final void run()
    {
        if (this.view.drawThread.getState() == Thread.State.RUNNABLE)
        {
            int index = this.view.owner.state;
        }
    }
}
