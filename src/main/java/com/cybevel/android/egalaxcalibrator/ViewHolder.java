package com.cybevel.android.egalaxcalibrator;

import android.widget.TextView;

/**
 * Adapter class helper for the eGalaxCalibrator ListView menu option items
 *
 */
public final class ViewHolder
{
    /**
     * Holds the row label so it can be stored as the row view's tag.
     */
    final OptionAdapter adapter;
    TextView label;
    
    public ViewHolder(OptionAdapter adapter)
    {
        this.adapter = adapter;
    }
}
