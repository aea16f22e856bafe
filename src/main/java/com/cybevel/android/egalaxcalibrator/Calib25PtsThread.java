/*
 * Packs the 25 raw touch points into sampleY and checks four corner points against fixed bounds.
 * It then passes the array to the native 25-point calibration and sends the result to
 * Calib25Pts.handler as what 5 or 6.
 */
package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

final class Calib25PtsThread extends Thread
{
    final Calib25Pts pts;

    Calib25PtsThread(Calib25Pts calibpts)
    {
        pts=calibpts;
    }

    public final void run()
    {
        int i,result;
        Message msg = new Message();

        Bundle data = new Bundle();
        // sampleY[0..24] take the X values and sampleY[25..49] take the Y values.
        for (i=0;i<25;i++)
        {
            pts.sampleY[i] = pts.rawX[i];
            Log.d("Calib25Pts","AverageX["+i+"]="+pts.sampleY[i]);		
        }

        for (i=0;i<25;i++)
        {
            pts.sampleY[i+25] = pts.rawY[i];
            Log.d("Calib25Pts","AverageY["+i+"]="+pts.sampleY[i+25]);			
        }

        // Slots 50 to 71 come from sampleX[41] through sampleX[62].
        for (i=50;i<72;i++)
        {
            pts.sampleY[i]=pts.sampleX[i-9];
        }

        // Point 0 needs X at most 550 and Y at least 1450; e.g. rawX[0]=600 sets result to -1 and
        // sends message 6 without calling native code.
        if ((pts.rawX[0]>550)||(pts.rawY[0]<1450)||
                (pts.rawX[4]<1450)||(pts.rawY[4]<1450)||
                (pts.rawX[20]>550)||(pts.rawY[20]>550)||
                (pts.rawX[24]<1450)||(pts.rawY[24]>550))
        {
            result = -1;
            Log.d("Calib25Pts","Calibration fail! out of 1/4 TP edge range");	
        }
        else
        {
            result=Native.calib25Pts(pts.sampleY);
        }

        if(result<0)
        {
            msg.what=6; // calibration failed
        }
        else
        {
            msg.what=5; // calibration written
        }
        Calib25Pts.handler.sendMessage(msg);          

        // Re-initialize array
        for (i=0;i<=pts.pointIndex;i++)
        {
            // Clears entries 0 through pointIndex inclusive, hold arrays too.
            pts.rawX[i]=0; pts.rawY[i]=0;
            pts.holdX[i]=0; pts.holdY[i]=0;
        }
    }
}
