/*
 * Shows theme names, each with a radio button, and checks only the row whose position equals
 * rowChecked; setRowChecked changes that position and redraws the list.
 */
package com.rennenia.alarmclock.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rennenia.alarmclock.R;

import java.util.ArrayList;

public class ThemesListAdapter extends ArrayAdapter<String> {
    private Activity context;
    private ArrayList<String> values;
    /**
     * Starts at 0 as an int field default, so the first row is checked until setRowChecked is
     * called.
     */
    private int rowChecked;

    public ThemesListAdapter(Activity context, ArrayList<String> values) {
        // -1 is passed as the layout resource because getView inflates themes_list_row itself.
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // If view is null then inflate the custom row layout
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.themes_list_row, null);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleTv = rowView.findViewById(R.id.themes_list_row_tv);
            viewHolder.radioButton = rowView.findViewById(R.id.themes_list_row_rb);

            rowView.setTag(viewHolder);
        }

        // Fill the view
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.titleTv.setText(values.get(position));

        // Fill the radiobutton
        if (rowChecked == position) {
            holder.radioButton.setChecked(true);
        }
        else {
            holder.radioButton.setChecked(false);
        }

        return rowView;
    }

    public void setRowChecked(int rowId) {
        rowChecked = rowId;
        // Without this redraw the radio buttons would keep showing the old choice.
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView titleTv;
        public RadioButton radioButton;
    }
}
