/*
 * Builds the EEPROM packet for a 4-point calibration from the four raw touches and the existing
 * sample data. It checks each corner against fixed bounds, writes the packet through the native
 * call and sends what 5 or 6 to Calib4Pts.handler. Where the raw points go depends on whether
 * sampleX[8..32] is all zero. rawX and rawY are cleared after the report.
 */
package com.cybevel.android.egalaxcalibrator;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

final class Calib4PtsThread extends Thread
{
    final Calib4Pts pts;

    Calib4PtsThread(Calib4Pts calibpts)
    {
        pts=calibpts;
    }

    public final void run()
    {
        int i, result;
        int touchFlag = 0;
        Log.d("Calib4Pts", "Get screen resolution: " + Calib4Pts.screenWidth + "x" + Calib4Pts.screenHeight);
        Message msg = new Message();
        Bundle data = new Bundle();

        // Check whether sampleX[8]~[32] hold any non-zero value.
        for (i = 8; i < 33; i++)
        {
            // A single nonzero value is enough; e.g. sampleX[20]=5 selects the second layout.
            if (pts.sampleX[i] != 0)
            {
                touchFlag = 1;
            }
        }

        // If sampleX[8]~[32] are all 0
        if (touchFlag==0)
        {
            // Store the new calibrated 4 points raw data to sampleY[0]~[7].
            pts.sampleY[0]=pts.rawX[0];
            // Raw points are stored in the order 0, 1, 3, 2, each as an X then Y pair.
            pts.sampleY[1]=pts.rawY[0];
            pts.sampleY[2]=pts.rawX[1];
            pts.sampleY[3]=pts.rawY[1];
            pts.sampleY[4]=pts.rawX[3];
            pts.sampleY[5]=pts.rawY[3];
            pts.sampleY[6]=pts.rawX[2];
            pts.sampleY[7]=pts.rawY[2];

            // Copies up to index packetSize-2, leaving the last packet slot as it was.
            for (i=8;i<(Calib4Pts.packetSize-1);i++)
            {
                pts.sampleY[i]=pts.sampleX[i];
            }
        }
        else
        {
            // Everything except the last slot comes from sampleX, then slots 33 to 40 are
            // overwritten with the new points.
            for (i=0;i<(Calib4Pts.packetSize-1);i++)
            {
                pts.sampleY[i]=pts.sampleX[i];
            }
            // Store the new calibrated 4 points raw data to sampleY[33]~[40].
            pts.sampleY[33]=pts.rawX[0];
            pts.sampleY[34]=pts.rawY[0];
            pts.sampleY[35]=pts.rawX[1];
            pts.sampleY[36]=pts.rawY[1];
            pts.sampleY[37]=pts.rawX[3];
            pts.sampleY[38]=pts.rawY[3];
            pts.sampleY[39]=pts.rawX[2];
            pts.sampleY[40]=pts.rawY[2];
        }
            Log.d("Calib4Pts","AverageX[0]:"+pts.rawX[0]);
            Log.d("Calib4Pts","AverageY[0]:"+pts.rawY[0]);
            Log.d("Calib4Pts","AverageX[1]:"+pts.rawX[1]);
            Log.d("Calib4Pts","AverageY[1]:"+pts.rawY[1]);
            Log.d("Calib4Pts","AverageX[2]:"+pts.rawX[2]);
            Log.d("Calib4Pts","AverageY[2]:"+pts.rawY[2]);
            Log.d("Calib4Pts","AverageX[3]:"+pts.rawX[3]);
            Log.d("Calib4Pts","AverageY[3]:"+pts.rawY[3]);

        // Point 0 needs X at most 550 and Y at least 1450, point 1 both at least 1450, point 2 X
        // at least 1450 and Y at most 550, and point 3 both at most 550; e.g. rawY[3]=600 gives -1
        // and message 6 with no write.
        if((pts.rawX[0]>550)||(pts.rawY[0]<1450)||
                (pts.rawX[1]<1450)||(pts.rawY[1]<1450)||
                (pts.rawX[2]<1450)||(pts.rawY[2]>550) ||
                (pts.rawX[3]>550) ||(pts.rawY[3]>550))
        {
            result=-1;
            Log.d("Calib4Pts","Calibration fail!");		
        }
        else
        {
            // A negative return from the write also ends in message 6.
            result=Native.setEEPROMData(pts.sampleY);
        }

        if(result<0)
        {
            msg.what=6; // SETEEPROM_FAIL
        }
        else
        {
            msg.what=5; // calibration written
        }
        Calib4Pts.handler.sendMessage(msg);

        // Re-initialize array
        for(i=0;i<=pts.pointIndex;i++)
        {
            // Clears entries 0 through pointIndex inclusive.
            pts.rawX[i]=0;
            pts.rawY[i]=0;
        }
    }
}
