/*
 * Shows a dialog of three number pickers for hours, minutes and seconds, preset from a millisecond
 * "time" argument, and hands the chosen duration in milliseconds to a SetTimerClickListener. The
 * listener must be set through setClickListener before the dialog is created. onCreateDialog
 * builds the view, and the start button's handler, installed once the dialog is shown, reads the
 * pickers through getTime. A zero duration keeps the dialog open with a toast instead of calling
 * the listener.
 */
package com.rennenia.alarmclock.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.interfaces.SetTimerClickListener;
import com.rennenia.alarmclock.utils.ThemeManager;

public class TimerDialog extends DialogFragment {

    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private NumberPicker secondsPicker;

    /**
     * Receives the start and cancel results; it is set only through setClickListener and is not
     * kept across recreation.
     */
    private SetTimerClickListener clickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener, which nothing here can give
        // back: it closes.
        if (clickListener == null) {
            dismiss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle bundle = getArguments();
        // The arguments bundle must be present; an absent "time" key reads as 0, which leaves the
        // pickers at their defaults.
        long time = bundle.getLong("time");
        Log.d("Alarm", "Timer time: " + time);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_set_timer, null);
        // The start button gets a null listener here and its real handler in onShow, because a
        // listener given to the builder would let AlertDialog close the dialog on every press,
        // even with a zero time.
        builder.setView(view)
                .setPositiveButton(R.string.start, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            clickListener.setTimerOnCancelClick();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

        hoursPicker = view.findViewById(R.id.timer_hours_picker);
        hoursPicker.setMinValue(0);
        // Hours reach 99, so the longest timer is 99:59:59, or 359,999,000 ms, which still fits in
        // an int inside getTime.
        hoursPicker.setMaxValue(99);

        minutesPicker = view.findViewById(R.id.timer_minutes_picker);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);

        secondsPicker = view.findViewById(R.id.timer_seconds_picker);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);

        // Splits the milliseconds into whole units, dropping any remainder below a second:
        // 3,725,000 ms gives s = 3725, m = 62, h = 1, so the pickers show 1, 2 and 5.
        if (time != 0) {
            long s = time / 1000;
            long m = s / 60;
            long h = m / 60;
            Log.d("Alarm", "Timer h: " + h + " m: " + m + " s: " + s);
            hoursPicker.setValue((int) h);
            minutesPicker.setValue((int) (m % 60));
            secondsPicker.setValue((int) (s % 60));
        }

        final ThemeManager themeManager = ThemeManager.getInstance(getActivity());
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button positiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                positiveBtn.setTextColor(themeManager.getAccentColor());
                negativeBtn.setTextColor(themeManager.getAccentColor());

                // Set on the button itself, this replaces AlertDialog's own handler, so the dialog
                // closes only through the dismiss call below.
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        long timerTime = getTime();
                        if (timerTime != 0) {
                            try {
                                clickListener.setTimerOnOkClick(timerTime);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Dismisses even when the listener throws, so a failed start still
                            // closes the dialog.
                            dismiss();
                        } else {
                            Toast.makeText(
                                    getActivity(),
                                    getActivity().getString(R.string.choose_correct_time),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            }
        });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeManager.getPrimaryColor()));
        return alertDialog;

    }

    public void setClickListener(SetTimerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Converts the picker values to milliseconds: 1 h 2 min 5 s gives 3,600,000 + 120,000 + 5,000
     * = 3,725,000. The products use int arithmetic, which holds at the 99:59:59 maximum.
     */
    private long getTime() {
        int hour = hoursPicker.getValue();
        int min = minutesPicker.getValue();
        int sec = secondsPicker.getValue();
        long time = hour * 1000 * 60 * 60 + min * 1000 * 60 + sec * 1000;
        return time;
    }

}
