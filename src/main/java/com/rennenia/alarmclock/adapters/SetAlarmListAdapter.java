/*
 * Lists rows of two strings each, where element 0 of every String[] is the main text and element 1
 * a description that is hidden when empty; getView reuses recycled rows through a ViewHolder kept
 * in the row tag.
 */
package com.rennenia.alarmclock.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennenia.alarmclock.R;

import java.util.ArrayList;

public class SetAlarmListAdapter extends ArrayAdapter<String[]> {
    private Activity context;
    private ArrayList<String[]> values;

    public SetAlarmListAdapter(Activity context, ArrayList<String[]> values) {
        // -1 is passed as the layout resource because getView inflates dialog_set_alarm_list_row
        // itself.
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
            rowView = inflater.inflate(R.layout.dialog_set_alarm_list_row, null);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.mainTv = rowView.findViewById(R.id.dialog_set_alarm_list_main_tv);
            viewHolder.descTv = rowView.findViewById(R.id.dialog_set_alarm_list_desc_tv);

            rowView.setTag(viewHolder);
        }

        // Fill the view
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Each array needs at least two elements, or reading element 1 throws.
        holder.mainTv.setText(values.get(position)[0]);
        holder.descTv.setText(values.get(position)[1]);

        // Hide an empty description
        if (holder.descTv.getText().toString().isEmpty()) {
            holder.descTv.setVisibility(View.GONE);
        } else {
            holder.descTv.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    private class ViewHolder {
        public TextView mainTv;
        public TextView descTv;
    }
}
