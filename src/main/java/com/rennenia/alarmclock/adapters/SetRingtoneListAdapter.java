/*
 * Lists music files with a name, a play button that previews the file and a radio button marking
 * the chosen row. checkedId holds the chosen position, -1 for none, and getView checks only the
 * row at that position. playSample and stopMediaPlayer share one MediaPlayer field, so starting a
 * new preview first stops and releases the previous one.
 */
package com.rennenia.alarmclock.adapters;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.models.MusicFileModel;

import java.util.ArrayList;

public class SetRingtoneListAdapter extends ArrayAdapter<MusicFileModel> {
    private Activity context;
    private ArrayList<MusicFileModel> values;
    private MediaPlayer mediaPlayer;
    /**
     * Set through setCheckedId, which does not redraw; the caller must refresh the list for the
     * radio buttons to change.
     */
    private int checkedId;

    public SetRingtoneListAdapter(Activity context, ArrayList<MusicFileModel> values) {
        super(context, -1, values);
        this.context = context;
        this.values = values;

        checkedId = -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // If view is null then inflate the custom row layout
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.dialog_set_ringtone_list_row, null);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.mainTv = rowView.findViewById(R.id.dialog_set_ringtone_list_row_tv);
            viewHolder.playBtn = rowView.findViewById(R.id.dialog_set_ringtone_list_row_sound_test_btn);
            viewHolder.radioButton = rowView.findViewById(R.id.dialog_set_ringtone_list_row_rb);

            rowView.setTag(viewHolder);
        }

        // Fill the view
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.mainTv.setText(values.get(position).getName());

        // The listener is replaced on every bind so a recycled row plays the file of its current
        // position, not the one it was first built for.
        holder.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSample(position);
            }
        });

        // Fill the radiobutton
        if (checkedId == position) {
            holder.radioButton.setChecked(true);
        }
        else {
            holder.radioButton.setChecked(false);
        }

        return rowView;
    }

    private class ViewHolder {
        public TextView mainTv;
        public RadioButton radioButton;
        public Button playBtn;
    }

    private void playSample(int position) {
        try {
            this.stopMediaPlayer();
            // MediaPlayer.create returns null when the file cannot be prepared; the resulting
            // exception on start lands in the catch and shows the error toast.
            mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(values.get(position).getPath()));
            mediaPlayer.start();
        }
        catch(Exception exc) {
            exc.printStackTrace();
            Toast.makeText(context, context.getString(R.string.error_playing_sample), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public so the owner can end a preview; with no player it does nothing, and any exception
     * from the player is printed and swallowed.
     */
    public void stopMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                // The player is stopped only while it is playing; a finished one is released too.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                // Clearing the field marks the player as released, so a later call does not touch
                // it again.
                mediaPlayer = null;
            }
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
    }

    public ArrayList<MusicFileModel> getValues() {
        return values;
    }

    public void setCheckedId(int id) {
        this.checkedId = id;
    }
}
