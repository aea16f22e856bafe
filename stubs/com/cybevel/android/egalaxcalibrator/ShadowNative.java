/*
 * Stand-in for the touch controller and its JNI driver, which can't be had here; it is not the
 * real device. A Robolectric shadow of Native (registered in robolectric.properties) that replaces
 * the library load and acts as one attached controller, keeping what the app writes so tests can
 * read it. The system properties controller.type, controller.model and controller.firmware name
 * the controller; no type, or the type "none", means nothing is attached. touch() is its device
 * side: it sends one report to the JNICallback that the app registered.
 */
package com.cybevel.android.egalaxcalibrator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Native.class)
public class ShadowNative {
   public static boolean open;
   /** Names of the members that answer -1, as a controller that refuses them would. */
   public static final Set<String> refused = new HashSet<>();
   public static final int[] eeprom = new int[64];
   public static final byte[] paramTable = new byte[64];
   /** The largest coordinate, reported by GetReportInfo in bytes 1 and 2, low byte first. */
   public static int reportMax = 4095;
   /** EX5960 raw corner points 0 to 3, X and Y each. */
   public static final int[][] caliRaw = new int[4][2];
   public static int caliRawCommits;
   public static int workingMode;
   public static int[] table9;
   public static int[] table25;
   public static int format = 1;
   public static int calibFormat = 1;
   public static int scapFilter;
   /** Hook commands, each as "index,cmd". */
   public static final Set<String> hooks = new HashSet<>();
   public static int firmwareResets;
   public static Method callback;

   /** Robolectric resets no shadow named in robolectric.properties: tests call this first. */
   public static void reset() {
      open = false;
      refused.clear();
      Arrays.fill(eeprom, 0);
      Arrays.fill(paramTable, (byte) 0);
      reportMax = 4095;
      for (int[] point : caliRaw) Arrays.fill(point, 0);
      caliRawCommits = workingMode = scapFilter = firmwareResets = 0;
      table9 = table25 = null;
      format = calibFormat = 1;
      hooks.clear();
      callback = null;
   }

   @Implementation
   protected static void __staticInitializer__() {
   }

   static String type() {
      return System.getProperty("controller.type", "none");
   }

   private static boolean ok(String member) {
      return open && !refused.contains(member);
   }

   /** Callback and hooks live in the driver, so they need no open connection. */
   private static boolean driverOk(String member) {
      return !refused.contains(member);
   }

   private static int copyName(String name, byte[] out) {
      byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
      int length = Math.min(bytes.length, out.length);
      System.arraycopy(bytes, 0, out, 0, length);
      return length;
   }

   @Implementation
   protected static int openConnection(int opt) {
      if (type().equals("none") || refused.contains("openConnection")) return -1;
      open = true;
      return 1;
   }

   @Implementation
   protected static int closeConnection() {
      open = false;
      return 0;
   }

   @Implementation
   protected static int getFWVersion(byte[] out) {
      return ok("getFWVersion") ? copyName(System.getProperty("controller.firmware", ""), out) : -1;
   }

   @Implementation
   protected static int getTypeName(byte[] out) {
      return ok("getTypeName") ? copyName(type(), out) : -1;
   }

   @Implementation
   protected static int getModelName(byte[] out) {
      return ok("getModelName") ? copyName(System.getProperty("controller.model", ""), out) : -1;
   }

   @Implementation
   protected static int getEEPROMData(int[] out) {
      if (!ok("getEEPROMData")) return -1;
      System.arraycopy(eeprom, 0, out, 0, Math.min(out.length, eeprom.length));
      return 0;
   }

   @Implementation
   protected static int setEEPROMData(int[] in) {
      if (!ok("setEEPROMData")) return -1;
      System.arraycopy(in, 0, eeprom, 0, Math.min(in.length, eeprom.length));
      return 0;
   }

   @Implementation
   protected static int resetDevFirmware() {
      if (!ok("resetDevFirmware")) return -1;
      firmwareResets++;
      return 0;
   }

   @Implementation
   protected static int GetReportInfo(byte[] out) {
      if (!ok("GetReportInfo")) return -1;
      out[1] = (byte) reportMax;
      out[2] = (byte) (reportMax >> 8);
      return 0;
   }

   /** Function 0 reads the table into data, 1 writes data into it; length is big-endian. */
   @Implementation
   protected static int PCAPAccessParamTable(byte functionType, byte blcType, byte[] data, byte[] length) {
      if (!ok("PCAPAccessParamTable")) return -1;
      int count = Math.min(ByteBuffer.wrap(length).getInt(), Math.min(data.length, paramTable.length));
      if (functionType == 0) System.arraycopy(paramTable, 0, data, 0, count);
      else if (functionType == 1) System.arraycopy(data, 0, paramTable, 0, count);
      else return -1;
      return 1;
   }

   @Implementation
   protected static int EX5960SetWorkingMode(int mode) {
      if (!ok("EX5960SetWorkingMode")) return -1;
      workingMode = mode;
      return 0;
   }

   /** (0, point, x low, x high, y low, y high) sets a corner; 255 first commits them. */
   @Implementation
   protected static int EX5960SetCaliRaw(int xa, int ya, int xb, int yb, int xDim, int yDim) {
      if (!ok("EX5960SetCaliRaw")) return -1;
      if (xa == 255) {
         caliRawCommits++;
      } else {
         caliRaw[ya][0] = xb | yb << 8;
         caliRaw[ya][1] = xDim | yDim << 8;
      }
      return 0;
   }

   @Implementation
   protected static int calib9Pts(int[] out) {
      if (!ok("calib9Pts")) return -1;
      table9 = out.clone();
      return 0;
   }

   @Implementation
   protected static int calib25Pts(int[] out) {
      if (!ok("calib25Pts")) return -1;
      table25 = out.clone();
      return 0;
   }

   @Implementation
   protected static int setFormat(int value) {
      if (!ok("setFormat")) return -1;
      format = value;
      return 0;
   }

   @Implementation
   protected static int setCalibFormat(int value) {
      if (!ok("setCalibFormat")) return -1;
      calibFormat = value;
      return 0;
   }

   @Implementation
   protected static int setSCAPFilter(int mode) {
      if (!ok("setSCAPFilter")) return -1;
      scapFilter = mode;
      return 0;
   }

   /** Resolves exactly the slash-form class named; it must declare a static JNICallback(byte[]). */
   @Implementation
   protected static int registerJNICallback(String packageName) {
      if (!driverOk("registerJNICallback")) return -1;
      try {
         Class<?> owner = Class.forName(packageName.replace('/', '.'), false, ShadowNative.class.getClassLoader());
         Method method = owner.getDeclaredMethod("JNICallback", byte[].class);
         if (!Modifier.isStatic(method.getModifiers())) return -1;
         callback = method;
         return 0;
      } catch (ReflectiveOperationException e) {
         return -1;
      }
   }

   @Implementation
   protected static void unregisterJNICallback() {
      callback = null;
   }

   @Implementation
   protected static int registerHookCommand(int index, int cmd) {
      if (!driverOk("registerHookCommand")) return -1;
      hooks.add(index + "," + cmd);
      return 0;
   }

   @Implementation
   protected static int clearHookCommand() {
      if (!driverOk("clearHookCommand")) return -1;
      hooks.clear();
      return 0;
   }

   /**
    * The device side: one touch sample as a 12-byte report, values low byte first. PCAP types put
    * the touch bit in byte 4, X in bytes 6-7 and Y in 8-9; the others the touch bit in bit 0 of
    * byte 1, X in bytes 2-3 and Y in 4-5.
    */
   public static void touch(boolean down, int x, int y) throws Exception {
      if (callback == null) throw new IllegalStateException("no JNICallback registered");
      boolean pcap = type().contains("PCAP");
      int at = pcap ? 6 : 2;
      byte[] report = new byte[12];
      report[pcap ? 4 : 1] = (byte) (down ? 1 : 0);
      report[at] = (byte) x;
      report[at + 1] = (byte) (x >> 8);
      report[at + 2] = (byte) y;
      report[at + 3] = (byte) (y >> 8);
      callback.invoke(null, (Object) report);
   }
}
