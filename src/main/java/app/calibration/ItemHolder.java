/*
 * Keeps a row's label so the row view can carry it as its tag.
 */
package app.calibration;

import android.widget.TextView;

public final class ItemHolder {
   public TextView label;
}
