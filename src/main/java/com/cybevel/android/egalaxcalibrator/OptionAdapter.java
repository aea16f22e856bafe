/*
 * Supplies menu rows from a string array, one inflated text row per entry, each colored by the
 * mode set through setMode. Mode 0 leaves every row white, mode 1 grays rows 1 to 4 and mode 2
 * grays rows 2 and 3.
 */
package com.cybevel.android.egalaxcalibrator;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter class for the eGalaxCalibrator ListView menu option items
 *
 */
public final class OptionAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private String[] items;
    /**
     * Read only when a row is inflated, so a change applies to rows built afterwards.
     */
    private int mode;
    
    public final void setMode(int m)
    {
        mode = m;
    }
    
    public final int getCount() 
    {
        return items.length;
    }
    
    public final Object getItem(int position) 
    {
        return items[position];
    }
    
    public final long getItemId(int position) 
    {
        // Ids are simply the row positions.
        return position;
    }
    
    // Returns the view for the item at the given position
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        
        if(convertView == null) {
            String label = items[position];
            // Labels are shown indented by one leading space.
            label = " " + label;
            convertView = inflater.inflate(R.layout.list_item_medium, null);
            holder = new ViewHolder(this);
            holder.label = (TextView)convertView.findViewById(R.id.myCheckedTextView1);
            holder.label.setText(label);
            holder.label.setTextColor(Color.WHITE);
            
            // Gray out options that the current mode does not support
            if((mode == 1) && ((position == 1) || (position == 2) || (position == 3) || (position == 4))) {
                holder.label.setTextColor(Color.DKGRAY);
            }
            else if((mode == 2) && ((position == 2) || (position == 3))) {
                holder.label.setTextColor(Color.DKGRAY);
            }
            convertView.setTag(holder);
        } 
        else {
            // A recycled view is returned as it stands, keeping the text and color set when it was
            // inflated.
            convertView.getTag();
        }
        
        return convertView;
    }

}
