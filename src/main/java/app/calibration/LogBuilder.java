/*
 * Appends a value, logs the line, returns a fresh builder holding the next label.
 */
package app.calibration;

import android.util.Log;

public abstract class LogBuilder {
   public static StringBuilder appendAndLog(StringBuilder builder, int value, String tag, String continuation) {
      builder.append(value);
      Log.d(tag, builder.toString());
      return new StringBuilder(continuation);
   }
}
