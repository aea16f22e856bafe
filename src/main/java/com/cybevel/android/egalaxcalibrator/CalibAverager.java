/*
 * Background thread that packs the nine per-point averages of a Calib9Pts session into calibBuf
 * and runs the native nine-point calibration. It posts message 5 to Calib9Pts.handler on success
 * and 6 on failure. Indexes 0–8 hold the X averages, 9–17 the Y averages, and 18–39 are copied
 * from calibBufX entries 41–62.
 */
package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

final class CalibAverager extends Thread
{
    private final Calib9Pts owner;

    CalibAverager(Calib9Pts owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        Message msg = new Message();
        Bundle b = new Bundle();
        
        for (int i = 0; i < 9; i++)
        {
            this.owner.calibBuf[i] = this.owner.averageX[i];
            Log.d("Calib9Pts", "AverageX[" + i + "]=" + this.owner.calibBuf[i]);
        }
        for (int i = 0; i < 9; i++)
        {
            this.owner.calibBuf[i + 9] = this.owner.averageY[i];
            Log.d("Calib9Pts", "AverageY[" + i + "]=" + this.owner.calibBuf[i + 9]);
        }
        for (int i = 18; i < 40; i++)
        {
            this.owner.calibBuf[i] = this.owner.calibBufX[i + 23];
        }

        int ret;
        // Corner averages must lie near the expected device corners.
        if (this.owner.averageX[0] <= 550 && this.owner.averageY[0] >= 1450 &&
        		this.owner.averageX[2] >= 1450 && this.owner.averageY[2] >= 1450 &&
        		this.owner.averageX[6] <= 550 && this.owner.averageY[6] <= 550 &&
        		this.owner.averageX[8] >= 1450 && this.owner.averageY[8] <= 550)
        {
            // The native call runs only if all four corner averages (indexes 0, 2, 6, 8) pass the
            // 550/1450 bounds. For example, averageX[0]=600 fails the check and gives -1 with no
            // native call.
            ret = Native.calib9Pts(this.owner.calibBuf);
        }
        else
        {
        	Log.d("Calib9Pts", "Calibration fail!");
        	ret = -1;
        }

        if (ret < 0)
        {
            msg.what = 6;
        }
        else
        {
            msg.what = 5;
        }
        Calib9Pts.handler.sendMessage(msg);
        // Clearing happens after the message is sent and covers indexes 0 through pointIndex
        // inclusive, so a pointIndex of 8 clears all nine entries.
        for (int i = 0; i <= this.owner.pointIndex; i++)
        {
            this.owner.averageX[i] = 0;
            this.owner.averageY[i] = 0;
            this.owner.sampleX[i] = 0;
            this.owner.sampleY[i] = 0;
        }
    }
}
