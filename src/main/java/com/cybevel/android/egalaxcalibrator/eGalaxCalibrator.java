/*
 * An activity that shows a hardware-info grid and a one-column menu, restores a saved "DevValid"
 * flag, opens a native connection and, once a handle is obtained, starts InitThread behind a wait
 * dialog. The public fields are state shared with the helper classes that receive this activity,
 * such as CalibrationHandler, MenuItemListener, InitThread and ExitDialogListener. onCreate must
 * fill the item arrays before their adapters are attached, and onPause writes devValid back so the
 * next onCreate can read it.
 */
package com.cybevel.android.egalaxcalibrator;

import app.calibration.CalibrationHandler;
import app.calibration.ExitDialogListener;
import app.calibration.InitThread;
import app.calibration.MenuItemListener;
import app.calibration.TextListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

public class eGalaxCalibrator extends Activity {
	public static int calibrationMode = 0;
	/**
	 * The controller family that CalibrationHandler finds, 0 for none. usesEepromCalibration
	 * reads it: types 1 to 8 keep their calibration in EEPROM, 9 and higher do not.
	 */
	public static int deviceType = 0;
	public GridView infoGridView;
	public GridView menuGridView; 
	public TextListAdapter menuAdapter; 
	// wait dialog
	public ProgressDialog waitDialog;	
	public boolean devValid = false;
	/**
	 * Its size of 3 matches the three columns set on infoGridView, so all the info labels form a
	 * single row.
	 */
	public final String[] infoItems = new String[3];
	public final String[] menuItems = new String[6];
	// handles
	public int connectionHandle = 0;
	public String typeName = "";
	public String modelName = "";
	public String firmwareVersion = "";
	public final CalibrationHandler handler = new CalibrationHandler(this);
	
	/**
	 * The text is added to modelName with no separator.
	 */
	public static void appendModelName(eGalaxCalibrator activity, String message) {
		activity.modelName += message;
	}
	
	public static boolean usesEepromCalibration() {
		return deviceType < 9;
	}
	
	/**
	 * This runs when the final open attempt in onCreate still yields no positive handle, and its
	 * close button uses ExitDialogListener with argument 1.
	 */
	public final void showConnectionError() {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_menu_close_clear_cancel)
		.setTitle(R.string.str_sorry)
		.setMessage(R.string.str_connection_fail)
		.setPositiveButton(R.string.str_close, new ExitDialogListener(this, 1))
		.show();
	}

	 /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setTitle(R.string.app_title);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        // information list view
        infoGridView = (GridView)findViewById(R.id.info_grid_view);
        infoGridView.setNumColumns(3);                
        
		// The ArrayAdapter is built over this same array, so the labels are filled in first.
		infoItems[0] = getResources().getString(R.string.str_hw_type);		
		infoItems[1] = getResources().getString(R.string.str_hw_model);
		infoItems[2] = getResources().getString(R.string.str_hw_version);
		infoGridView.setAdapter(new ArrayAdapter<String>(
    			this,
    			R.layout.list_item_small,
    			infoItems));              
        infoGridView.refreshDrawableState();
        
        // setup list view
        menuGridView = (GridView) findViewById(R.id.grid_view_list); 
        menuGridView.setNumColumns(1);        
        
        menuItems[0] = getResources().getString(R.string.app_drawtest);
    	menuItems[1] = getResources().getString(R.string.app_calib4pts);
    	menuItems[2] = getResources().getString(R.string.app_calib9pts);   	    	
    	menuItems[3] = getResources().getString(R.string.app_calib25pts);
    	menuItems[4] = getResources().getString(R.string.app_reseteeprom);
    	menuItems[5] = getResources().getString(R.string.app_about);
    	
    	menuAdapter = new TextListAdapter();
        // A colorMode of 0 greys out no entry until the controller has been classified.
        menuAdapter.colorMode = 0;
        menuAdapter.inflater = LayoutInflater.from(this);
        menuAdapter.items = menuItems;
        
        menuGridView.setAdapter(menuAdapter);        
        Log.d("eGalaxCalibrator", getResources().getString(R.string.app_about_msg_calibration));
        // set listener to handle menu item click
        menuGridView.setOnItemClickListener(new MenuItemListener(this));
        // setup text view
        TextView tv = (TextView) findViewById(R.id.copyright_text);
        tv.setText(getResources().getString(R.string.str_copyright_msg));
        // get validate state 
        SharedPreferences settings = getSharedPreferences("Resistant_Settings", MODE_PRIVATE);
    	devValid = settings.getBoolean("DevValid", false);    	
    	Log.d("eGalaxCalibrator", "getPrefs is done.");
    	
        // open the device connection unless it was marked valid before
        if (devValid==false) {
        	// This attempt runs only when the stored flag is false. On success the flag becomes
        	// true and onPause saves it.
        	connectionHandle = Native.openConnection(1);
        	if (connectionHandle<=0) {
        		devValid = false;
        		new AlertDialog.Builder(eGalaxCalibrator.this)
        		.setIcon(R.drawable.ic_menu_close_clear_cancel)
        		.setTitle(R.string.str_sorry)
        		.setMessage(R.string.str_connection_fail)
        		.setPositiveButton(R.string.str_close, new ExitDialogListener(this, 0))
        		.show();
        	}
        	else
        		devValid = true;
        }
    	// This also covers a stored flag of true, where the handle is still 0. It also covers a
    	// failed first attempt, so the open is always tried at least once. If both attempts fail,
    	// two error dialogs are shown.
    	if (connectionHandle<=0)
    		connectionHandle = Native.openConnection(1);    		
    	if (connectionHandle>0) {    		
    		// The dialog is indeterminate and not cancelable (true, false), so the user waits
    		// while InitThread runs.
    		waitDialog = ProgressDialog.show(this, 
    				getString(R.string.str_wait_title), 
    				getString(R.string.str_wait_msg),
    				true, 
    				false);
    		new InitThread(this, 0).start();
    	}
    	else {
    		showConnectionError();
    	}
    }
     
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {    	
    	if ((keyCode == KeyEvent.KEYCODE_BACK)){			
    		finish();
    		// After finish, the whole process is killed, so Back never leaves this process in the
    		// background.
    		Process.killProcess(Process.myPid());    	    		
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public final void onPause() {
		super.onPause();
		Log.d("eGalaxCalibrator", "onPause Event\n");
		// The same private preferences file that onCreate reads. commit writes the flag before
		// the method returns.
		SharedPreferences settings = getSharedPreferences("Resistant_Settings", MODE_PRIVATE);
		// add prefs value changes here
		settings.edit().putBoolean("DevValid",devValid).commit();
		Log.d("eGalaxCalibrator", "savePrefs is done.");
    }
    
}
