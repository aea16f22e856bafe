/*
 * Shared by the full-screen screens on API 30 and newer: does with the insets controller what the
 * older branch does with the immersive-sticky flags, so hidden bars come back only for a moment
 * after a swipe from the edge.
 */
package app.calibration;

import android.view.WindowInsetsController;

public final class SystemUiHelper {
   public static void applyBarsBehavior(WindowInsetsController controller) {
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
   }
}
