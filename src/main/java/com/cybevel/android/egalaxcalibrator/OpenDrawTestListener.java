package com.cybevel.android.egalaxcalibrator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * OnClickListener class that opens the DrawTest activity
 */
final class OpenDrawTestListener implements DialogInterface.OnClickListener
{
    final Calib25Pts activity;
    
    // Constructor
    OpenDrawTestListener(Calib25Pts activity)
    {
        this.activity = activity;
    }
    
    // Get here from activity dialog alert button callback
    public final void onClick(DialogInterface dialog, int which)     
    {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        // MODE 2 is passed to DrawTest in the intent extras.
        b.putInt("MODE", 2);
        intent.putExtras(b);
        intent.setClass(activity, DrawTest.class);
        activity.startActivity(intent);
        activity.finish();
    }
    
}
