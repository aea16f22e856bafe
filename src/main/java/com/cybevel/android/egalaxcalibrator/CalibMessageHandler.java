/*
 * Reacts to messages sent to the calibrator screen: every message first dismisses its progress
 * dialog, then the what code picks the action. Code 1 carries the TypeName, ModelName and
 * FWVersion strings in its Bundle. Those strings are shown in the info grid and matched against
 * the controller families to set controllerType. That value then decides between an exit dialog, a
 * menu with calibration options grayed out, or the full menu. Code 2 switches to the 4-point
 * calibration activity, and the remaining codes end in the base Handler.
 */
package com.cybevel.android.egalaxcalibrator;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

/**
 * A custom Handler-derived class for eGalaxCalibrator's calibration processing,
 * overrides the inherited handleMessage() method.
 */
final class CalibMessageHandler extends Handler
{
    /**
     * Activity whose progress dialog, grids, menu adapter and flags the messages update.
     */
    final eGalaxCalibrator calibrator;
     
    CalibMessageHandler(eGalaxCalibrator calibrator) 
    {            
        this.calibrator = calibrator;
    }
    
    public final void handleMessage(Message msg) 
    {
        Bundle bundle;
        Intent intent;
        String str1=null, str2=null;
        
        // Dismiss progress bar
        calibrator.progressDialog.dismiss();
        
        // The dismiss above runs for every code, including ones this switch does not handle.
        switch(msg.what) {
        
            // Test get type name, model name, firmware version; identify controller ID
            case 1: 
                // Retrieve the Bundle containing packet data
                bundle = msg.getData();
                
                // Retrieve test strings from the bundle
                calibrator.infoValues[0] = bundle.getString("TypeName");
                calibrator.infoValues[1] = bundle.getString("ModelName");
                calibrator.infoValues[2] = bundle.getString("FWVersion");
                
                // Set info list view bars using above values
                calibrator.infoGrid.setAdapter(new ArrayAdapter<String>(calibrator, R.layout.list_item_small, calibrator.infoValues));
                calibrator.infoGrid.refreshDrawableState();
                
                // Identify controller type by firmware strings
                str1 = calibrator.infoValues[0];
                // Matching is by substring and the first branch that matches wins, so order
                // matters: a ModelName containing PCAP gives family 9 only when TypeName holds
                // PCAP7200, while a Venus7700 or VENUS7700 type with the same model falls through
                // to family 10.
                str2 = calibrator.infoValues[1];
                
                // Identify controller type
                if((str1.indexOf("SAT") != -1) && (str2.indexOf("SATURN") != -1)) {
                    calibrator.controllerType = 1;
                }
                else if((str1.indexOf("W") != -1) && (str2.indexOf("ETR4000") != -1)) {
                    calibrator.controllerType = 2;
                }
                else if((str1.indexOf("MER") != -1) && (str2.indexOf("MERCURY") != -1)) {
                    calibrator.controllerType = 3;
                }
                else if((str1.indexOf("ESCAP7000") != -1) && (str2.indexOf("ESCAP7000") != -1)) {
                    calibrator.controllerType = 4;
                }
                else if((str1.indexOf("ESC7700") != -1) && (str2.indexOf("ESC7700") != -1)) {
                    calibrator.controllerType = 5;
                }
                else if((str1.indexOf("Titan") != -1) && (str2.indexOf("Titan") != -1)) {
                    calibrator.controllerType = 6;
                }
                else if((str1.indexOf("SUN") != -1) && (str2.indexOf("SUN") != -1)) {
                    calibrator.controllerType = 7;
                }
                else if((str1.indexOf("EMR") != -1) && (str2.indexOf("EMR") != -1)) {
                    calibrator.controllerType = 8;
                }
                else if((str1.indexOf("PCAP7200") != -1) && (str2.indexOf("PCAP") != -1)) {
                    calibrator.controllerType = 9;
                }
                // Venus controller
                else if(( (str1.indexOf("Venus7700") != -1) || (str1.indexOf("VENUS7700") != -1) ) && 
                        ( (str2.indexOf("Venus") != -1) || (str2.indexOf("VENUS") != -1) || (str2.indexOf("PCAP") != -1) )
                ) {
                    calibrator.controllerType = 10;
                }
                else if(( (str1.indexOf("PCAP7900") != -1) && (str2.indexOf("P7900") != -1) ) || 
                		(str1.indexOf("PCAP7910") != -1) || (str1.indexOf("PCAP7920") != -1) || 
                		(str1.indexOf("PCAP2210") != -1) || (str1.indexOf("PCAP2220") != -1) || 
                		(str1.indexOf("PCAP3000") != -1) || (str1.indexOf("PCAP9720") != -1) ) {
                    // A PCAP7910, 7920, 2210, 2220, 3000 or 9720 type matches whatever the
                    // ModelName is; only PCAP7900 also needs P7900 in the model.
                    calibrator.controllerType = 11;
                }
                else {
                    // 0 marks an unrecognised controller and leads to the exit dialog below.
                    calibrator.controllerType = 0;
                }
                
                if(calibrator.controllerType == 0) {
                    // Its Close button runs ExitClickListener, which finishes the activity and
                    // ends the process.
                    new AlertDialog.Builder(calibrator)
                        .setIcon(R.drawable.ic_menu_close_clear_cancel)
                        .setTitle(R.string.str_sorry)
                        .setMessage(R.string.str_connection_fail)
                        .setPositiveButton(R.string.str_close, new ExitClickListener(calibrator)).show();
                } 
                else  {
                    // Families 8 to 11 get mode 1, which OptionAdapter uses to gray menu rows 1 to
                    // 4, and calibration is not allowed.
                    if(calibrator.controllerType >= 8) { 
                        // Gray out unsupported options
                        calibrator.menuAdapter.setMode(1);
                        // Setting the adapter again makes the grid rebuild its rows under the new
                        // mode.
                        calibrator.menuGrid.setAdapter(calibrator.menuAdapter);
                        calibrator.menuGrid.refreshDrawableState();
                        calibrator.canCalibrate = false;
                    }
                    else { // Enable all options
                        // Families 1 to 7 get mode 0, with all rows white and calibration allowed.
                        calibrator.menuAdapter.setMode(0);
                        calibrator.menuGrid.setAdapter(calibrator.menuAdapter);
                        calibrator.menuGrid.refreshDrawableState();
                        calibrator.canCalibrate = true;
                    }
                }
                break;
            // Enter 4-point calibration mode
            case 2:
                // Open 4-point activity
                intent = new Intent();
                intent.setClass(calibrator, Calib4Pts.class);
                calibrator.startActivity(intent);
                // Finishing here means the back key in Calib4Pts does not return to this screen.
                calibrator.finish();
                break;
            // Attempted calibration failed
            case 3:
                // Failed
                Drawable icon = calibrator.getResources().getDrawable(R.drawable.ic_bullet_key_permission);
                CharSequence title = calibrator.getResources().getText(R.string.app_reseteeprom);
                String m = calibrator.getResources().getString(R.string.str_reseteeprom_fail);
                // Code 3 loads a failure icon, title and message from resources, then defers to
                // the base Handler like the default case.
                super.handleMessage(msg);
                break;
            // Other messages
            default:
                super.handleMessage(msg);
                break;

        }   // End of switch
    }

}   // End of CalibMessageHandler class
