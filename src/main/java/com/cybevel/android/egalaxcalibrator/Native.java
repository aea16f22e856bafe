/*
 * Declares the Java side of the JNI bridge to the touch controller. Every method is a static
 * native implemented in the egalaxcalibratorjni library, which the static initializer loads when
 * the class is first used. Callers in this document treat an openConnection result above 0 as an
 * open handle, and any nonzero result from the setup calls as failure. The calibration screens
 * call openConnection, registerJNICallback and clearHookCommand first, then change the format. On
 * release they restore the format, then call closeConnection, clearHookCommand and
 * unregisterJNICallback.
 */
package com.cybevel.android.egalaxcalibrator;

public class Native
{
	private final static String LogTag = "Native";
	
	static {
		// Runs once during class initialisation, before any native method can be called; a caught
		// Exception is only printed and the class still loads.
		try {
			System.loadLibrary("egalaxcalibratorjni");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Close the device connection
	public static native int    closeConnection();

	public static native int    getInterface();

	// Open the device connection
	public static native int    openConnection(int opt);

	/**
	 * Array arguments are Java arrays passed by reference, so the native side can fill an out
	 * array in place; the caller allocates them.
	 */
	public static native int	setEEPROMData(int[] in);
	
	public static native int	getEEPROMData(int[] out);
	
	public static native int	setEEPROMBlc3Data(int[] in);
	
	public static native int	getEEPROMBlc3Data(int[] out);
	
	public static native int	getFWVersion(byte[] out);
	
	public static native int	saveSaturnCalib();
	
	public static native int	enableSaturnCalib();
		
	public static native int	abortSaturnCalib();
	
	public static native int	enableAutoCalib(int fingerCnt);
	
	public static native int	abortAutoCalib();
	
	public static native int	resetAutoCalibration();	
	
	public static native int	saveAutoCalib(int _mode);
	
	public static native int	sleepWaitDevReady();
	
	public static native int	setCalibFormat(int value);
	
	/**
	 * The calibration screens pass 0 while calibrating and 1 when restoring.
	 */
	public static native int	setFormat(int format);
	
	public static native int	enableEMRCalib(int _mode, byte[] _windowSize);

	public static native int	saveEMRCalib(int _mode);
	
	public static native int	abortEMRCalib(int _mode);
    
    public static native int	setLoopback();

    public static native int	invalidIAPAppInfo();

    public static native int	resetIAPMCU();

    public static native int	eraseIAPFlash();
	
	public static native int	checkDevice();
	
	public static native int	queryIAPVersion(byte[] out);
	
	public static native int	queryIAPSupport(byte[] out);
	
	public static native int	queryIAPReady();
	
	public static native int	writeIAPFlash();
	
	public static native int	loadFWImage(String path);
	
	public static native int	completeIAR();
	
	public static native int	getTypeName(byte[] out);
    
    public static native int	getModelName(byte[] out);
    
	// PCAP functions
	public static native int    PCAPSetCalibrationParameter();

	public static native int	PCAPGetCalibrationParameter();

	public static native int	getPCAPXYDim(byte[] out);
	
	public static native int	EX5960SetCaliRaw(int xa, int ya, int xb, int yb, int xDim, int yDim);
	
	/**
	 * The four-point screen uses this instead of setFormat for controllers that keep no
	 * calibration in EEPROM.
	 */
	public static native int	EX5960SetWorkingMode(int mode);
	
	public static native int	resetEEPROM();

	public static native int	setPalmMode(int palm);
	
	public static native int	setReportRawPoint(int mode);

	public static native int	setPCAPDiagADLevel();

	public static native int	setPCAPDiagOpen(int num, int attack, int falling, int level);
	
	public static native int	setPCAPDiagShort(int num, int attack, int falling, int level);
	
	public static native int	setPCAPDiagMutual(int freq, int posi);
	
	public static native int	setPCAPDrawTestMode(int mode);

	public static native int	startTuningService();
	
	public static native int	resetDevFirmware();

	public static native int	setControllerWakeup();
	
	public static native int	setControllerSleep(int batCheck);

	public static native int	calib9Pts(int[] out);

	public static native int	calib25Pts(int[] out);
	
	// SCAP calibration
	public static native int	setSCAPReprotMode(int mode);
	
	// SCAP calibration
	public static native int	setSCAPFilter(int mode);
	
	public static native int	setRS232ReportFormat(int rptInputSource, int mode);
	
	/**
	 * Callers pass their own class name in slash-separated form, naming a class that declares a
	 * static JNICallback(byte[]); a return of 0 is treated as success.
	 */
	public static native int	registerJNICallback(String package_name);

	/**
	 * Called last on every release path, after the hooks are cleared.
	 */
	public static native void	unregisterJNICallback();
	
	/**
	 * The four-point screen calls this after clearHookCommand; every release clears the hooks
	 * again, so they do not outlast a calibration screen.
	 */
	public static native int	registerHookCommand(int index, int cmd);
	
	public static native int	unregisterHookCommand(int index, int cmd);
	
	public static native int	clearHookCommand();

	public static native int 	PCAPAccessParamTable(byte _functionType, byte _blcType, byte[] _inChar, byte[] _outChar);

	public static native int 	PCAPStopGetData();

	public static native int 	GetReportInfo(byte[] _outChar);
}
