/*
 * Shows the supplied ringtones in a list, marks the one whose path matches the current ringtone,
 * and reports the chosen list position to a SetRingtoneClickListener. Item taps update
 * selectedPosition and the adapter's checked row together. Each button calls the adapter's
 * stopMediaPlayer before anything else. OK is wired in the show hook, so that with nothing
 * selected it shows a toast and keeps the dialog open. The window is sized to a share of the
 * screen.
 */
package com.rennenia.alarmclock.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.adapters.SetRingtoneListAdapter;
import com.rennenia.alarmclock.interfaces.SetRingtoneClickListener;
import com.rennenia.alarmclock.models.MusicFileModel;
import com.rennenia.alarmclock.utils.ThemeManager;

import java.util.ArrayList;

/**
 * Dialog to choose ringtone for alarm
 * @args musicFileModels - list of MusicFileModels representing ringtones
 * @args ringtonePath - path to ringtone file
 */

public class SetRingtoneDialog extends DialogFragment {

    /**
     * Receives either OK with a list position or Cancel. Only the three-argument constructor sets
     * it.
     */
    private SetRingtoneClickListener clickListener;
    private AlarmDialog dialog;
    /**
     * The position handed to the listener on OK is an index in this list's order.
     */
    private ArrayList<MusicFileModel> musicFileModels;
    /**
     * Path of the current ringtone. Null or empty leaves nothing preselected.
     */
    private String ringtonePath;
    private SetRingtoneListAdapter adapter;
    /**
     * -1 means nothing is chosen, and OK refuses to close while it stays -1.
     */
    private int selectedPosition;
    private ListView listView;

    public SetRingtoneDialog() {

    }

    @SuppressLint("ValidFragment")
    public SetRingtoneDialog(SetRingtoneClickListener clickListener, ArrayList<MusicFileModel> musicFileModels,  String ringtonePath) {
        this.clickListener = clickListener;
        this.musicFileModels = musicFileModels;
        this.ringtonePath = ringtonePath;
        // Starts with no selection. The path match in onCreateDialog or a tap sets it.
        selectedPosition = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its list and listener, which nothing here
        // can give back: it closes.
        if (musicFileModels == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view  = inflater.inflate(R.layout.dialog_set_ringtone, null);

        // The OK button gets its listener in onShow, as AlertDialog's own handler would close the
        // dialog even with no ringtone chosen.
        builder.setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.stopMediaPlayer();
                        SetRingtoneDialog.this.dismiss();
                        clickListener.setRingtoneOnCancelClick();
                    }
                });

        ListView listView = view.findViewById(R.id.dialog_set_ringtone_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the field and the adapter's check mark in step. notifyDataSetChanged
                // redraws the rows so the mark moves.
                selectedPosition = position;
                adapter.setCheckedId(position);
                adapter.notifyDataSetChanged();
            }
        });
        adapter = new SetRingtoneListAdapter(getActivity(), musicFileModels);
        listView.setAdapter(adapter);
        // Paths are compared ignoring case, and the loop does not stop at the first hit. If
        // several entries match, the last one ends up selected: matches at 2 and 5 leave 5.
        if(ringtonePath!=null && !ringtonePath.isEmpty()){
            for(int i=0; i<adapter.getValues().size(); i++){
                if(adapter.getValues().get(i).getPath().equalsIgnoreCase(ringtonePath)){
                    selectedPosition = i;
                    adapter.setCheckedId(selectedPosition);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        final ThemeManager themeManager = ThemeManager.getInstance(getActivity());

        final AlertDialog dialog  = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(themeManager.getAccentColor());
                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(themeManager.getAccentColor());
                dialog.getButton(dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops playback on every OK press, including one that only shows the
                        // toast below.
                        adapter.stopMediaPlayer();
                        if(selectedPosition!=-1){
                            SetRingtoneDialog.this.dismiss();
                            clickListener.setRingtoneOnOkClick(selectedPosition);
                        }
                        else{
                            Toast.makeText(getActivity(), getString(R.string.ringtone_not_selected), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeManager.getPrimaryColor()));

        DisplayMetrics metrics = getDeviceMetrics(getContext());
        // Sets the window's layout size to 85% of the screen width and 70% of its height. For
        // example, 1080 by 1920 pixels gives 918 by 1344, and the int cast drops any fraction.
        dialog.getWindow().getAttributes().width = (int) (metrics.widthPixels * 0.85);
        dialog.getWindow().getAttributes().height = (int) (metrics.heightPixels * 0.7);

        return dialog;
    }

    /**
     * Reads the default display's metrics through the window service, in pixels.
     */
    private DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }
}
