/*
 * The host's part of the start, beside the controller stand-in; not a test. Robolectric is the
 * Android host here and runs only under a JUnit runner, so main() hands this class to JUnitCore.
 * It launches the activity that the manifest names MAIN/LAUNCHER, waits for the controller read
 * to finish and prints what the screen shows: title, info cells, menu entries (greyed or not) and
 * any open dialog.
 */
package com.cybevel.android.egalaxcalibrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HostStart {
   public static void main(String[] args) {
      Result result = new JUnitCore().run(HostStart.class);
      for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
      System.exit(result.wasSuccessful() ? 0 : 1);
   }

   /** Runs the main looper until no progress dialog is left open, five seconds at most. */
   static void waitForController() throws InterruptedException {
      for (int i = 0; i < 500 && waiting(); i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      }
   }

   private static boolean waiting() {
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
         if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
      }
      return false;
   }

   @Test
   public void start() throws Exception {
      Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
      Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(main, launch).setup().get();
      waitForController();

      System.out.println("Title: " + activity.getTitle());
      ListAdapter info = ((GridView) activity.findViewById(R.id.info_grid_view)).getAdapter();
      for (int i = 0; i < info.getCount(); i++) System.out.println("Info: " + info.getItem(i));
      GridView menu = activity.findViewById(R.id.grid_view_list);
      for (int i = 0; i < menu.getAdapter().getCount(); i++) {
         TextView row = (TextView) menu.getAdapter().getView(i, null, menu);
         boolean greyed = row.getCurrentTextColor() == Color.DKGRAY;
         System.out.println("Menu: " + row.getText().toString().trim() + (greyed ? " (greyed out)" : ""));
      }
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
         if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                  + " - " + shadowOf((AlertDialog) dialog).getMessage());
         }
      }
   }
}
