/*
 * Shows stopwatch laps in a list, newest first: addLap puts each new LapModel at index 0 of the
 * shared list and asks the list to redraw, and getView fills a recycled or newly inflated row from
 * the lap at its position. Each row shows the two-digit lap id, the lap time and the running
 * total, the two times formatted by convertTimeToString as hours, minutes, seconds and hundredths.
 * Text style and the shading of alternate rows follow the current ThemeManager theme, read again
 * on each getView call.
 */
package com.rennenia.alarmclock.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.models.LapModel;
import com.rennenia.alarmclock.utils.ThemeManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LapsListAdapter extends ArrayAdapter<LapModel> {
    private Activity context;
    /**
     * The same list object handed to the superclass, so laps added here through addLap are what
     * the adapter displays.
     */
    private ArrayList<LapModel> lapModels;

    public LapsListAdapter(Activity context, ArrayList<LapModel> lapModels) {
        super(context, R.layout.lap_list_row, lapModels);
        this.context = context;
        this.lapModels = lapModels;
    }

    public void addLap (LapModel lapModel) {
        // Index 0 keeps the newest lap on top; every older lap moves down one position, so its row
        // shading flips on the next redraw.
        lapModels.add(0, lapModel);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // If view is null then inflate the custom row layout
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.lap_list_row, null);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.lapIdTv = rowView.findViewById(R.id.lap_id_tv);
            viewHolder.lapTimeTv = rowView.findViewById(R.id.lap_time_tv);
            viewHolder.totalTimeTv = rowView.findViewById(R.id.lap_total_tv);

            rowView.setTag(viewHolder);
        }

        // Get current theme
        ThemeManager themeManager = ThemeManager.getInstance(getContext());

        // Fill the view
        LapModel lapModel = lapModels.get(position); // 0 is the newest lap!
        // The holder was stored as the tag when the row was first inflated, so recycled rows skip
        // the findViewById lookups.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Ids below 10 get a leading zero: 7 shows as "07", 12 as "12".
        holder.lapIdTv.setText(lapModel.getId() < 10 ? "0" + lapModel.getId() : "" + lapModel.getId());
        holder.lapTimeTv.setText(convertTimeToString(lapModel.getLapTime()));
        holder.totalTimeTv.setText(convertTimeToString(lapModel.getTotalTime()));

        // Check current theme and color views
        if (themeManager.getCurrentTheme() == ThemeManager.Theme.DARK) {
            holder.lapIdTv.setTextAppearance(getContext(), R.style.TextViewLightThemeDark);
            holder.lapTimeTv.setTextAppearance(getContext(), R.style.TextViewLightThemeDark);
            holder.totalTimeTv.setTextAppearance(getContext(), R.style.TextViewLightThemeDark);
        }
        else if (themeManager.getCurrentTheme() == ThemeManager.Theme.BLUE) {
            holder.lapIdTv.setTextAppearance(getContext(), R.style.TextViewLightThemeBlue);
            holder.lapTimeTv.setTextAppearance(getContext(), R.style.TextViewLightThemeBlue);
            holder.totalTimeTv.setTextAppearance(getContext(), R.style.TextViewLightThemeBlue);
        }

        // Alternate background for other to see time of each list item
        if (position % 2 == 0) {
            if (themeManager.getCurrentTheme() == ThemeManager.Theme.DARK) {
                rowView.setBackgroundColor(context.getResources().getColor(R.color.colorBackgroundLightThemeDark));
            }
            else if (themeManager.getCurrentTheme() == ThemeManager.Theme.BLUE) {
                rowView.setBackgroundColor(context.getResources().getColor(R.color.colorBackgroundLightThemeBlue));
            }
        }
        else {
            rowView.setBackgroundColor(Color.TRANSPARENT);
        }

        rowView.setOnClickListener(null);

        return rowView;
    }

    /**
     * Formats a duration as HH:MM:SS.hh with hundredths last. For 3723456 ms: hours 1, minutes 62
     * % 60 = 2, seconds 3723 % 60 = 3, millis 456 gives "01:02:03.45"; a remainder of 56 ms gives
     * "0" + 5 = "05". Hours are not wrapped, so 25 hours shows as "25".
     */
    private String convertTimeToString(long milliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;
        long millis = milliseconds % 1000;

        return (hours < 10 ? "0"+hours : hours) +":"+ (minutes < 10 ? "0"+minutes : minutes) +":"+ (seconds < 10 ? "0"+seconds : seconds) +"."+ (millis < 100 ? "0"+millis / 10 : millis / 10);
    }

    private static class ViewHolder {
        public TextView lapIdTv;
        public TextView lapTimeTv;
        public TextView totalTimeTv;
    }
}
