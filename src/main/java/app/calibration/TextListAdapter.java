/*
 * List adapter that shows items as text rows with a leading space, inflating each row from
 * list_item_medium and greying entries according to colorMode. inflater and items must be set
 * before the list asks for rows.
 */
package app.calibration;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cybevel.android.egalaxcalibrator.R;

public final class TextListAdapter extends BaseAdapter {
   public LayoutInflater inflater;
   public String[] items;
   public int colorMode;

   @Override
   public final int getCount() {
      // items must be non-null; an empty array gives an empty list.
      return this.items.length;
   }

   @Override
   public final Object getItem(int position) {
      return this.items[position];
   }

   @Override
   public final long getItemId(int position) {
      return position;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      // A row is built only when no recycled view is passed in; its ItemHolder is stored as the
      // row's tag.
      if(convertView == null) {
         String text = " " + this.items[position];
         View itemView = this.inflater.inflate(R.layout.list_item_medium, null);
         ItemHolder holder = new ItemHolder();
         holder.label = (TextView)itemView.findViewById(R.id.myCheckedTextView1);
         holder.label.setText(text);
         holder.label.setTextColor(Color.WHITE);
         // Grey out entries that are unavailable in the current mode.
         if(this.colorMode == 1 && (position == 1 || position == 2 || position == 3 || position == 4)) {
            holder.label.setTextColor(Color.DKGRAY);
         } else if(this.colorMode == 2 && (position == 2 || position == 3)) {
            holder.label.setTextColor(Color.DKGRAY);
         } else if(this.colorMode == 3 && (position == 2 || position == 3)) {
            holder.label.setTextColor(Color.DKGRAY);
         }

         itemView.setTag(holder);
         convertView = itemView;
      }

      return convertView;
   }
}
