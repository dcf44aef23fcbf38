/*
 * Lets the user pick how long the alarm takes to reach maximum volume, from the options 5, 10, 15,
 * 30, 45, 60 and 90, and preselects the previous value. The result goes to a
 * ChooseTimeToMaxVolumeClickListener. The constructor takes the previous value as one of those
 * numbers, while OK reports the checked button's position counting from 0. onCreate recovers a
 * listener after recreation, and the show hook only recolours the buttons.
 */
package com.rennenia.alarmclock.dialogs;

import android.annotation.SuppressLint;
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
import android.widget.RadioGroup;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.interfaces.ChooseTimeToMaxVolumeClickListener;
import com.rennenia.alarmclock.utils.ThemeManager;

/**
 * Dialog choosing time to reach max volume in settings
 * @args time - previous time
 */

public class ChooseTimeToMaxVolumeDialog extends DialogFragment {

    /**
     * Target of OK and Cancel. After recreation it falls back to the host activity, if the
     * activity implements the interface.
     */
    private ChooseTimeToMaxVolumeClickListener clickListener;
    private AlarmDialog dialog;
    /**
     * Previous value as one of the listed numbers. It is 0 when the fragment is built through the
     * no-argument constructor.
     */
    private int timeToMaxVolumeTime;

    /**
     * Used by the system on recreation, which leaves both fields unset.
     */
    public ChooseTimeToMaxVolumeDialog() {

    }

    @SuppressLint("ValidFragment")
    public ChooseTimeToMaxVolumeDialog(ChooseTimeToMaxVolumeClickListener clickListener, int timeToMaxVolumeTime) {
        this.clickListener = clickListener;
        this.timeToMaxVolumeTime = timeToMaxVolumeTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener: the host activity takes the
        // answer, or, where it cannot (a dialog was the listener), the dialog closes.
        if (clickListener == null && getActivity() instanceof ChooseTimeToMaxVolumeClickListener) {
            clickListener = (ChooseTimeToMaxVolumeClickListener) getActivity();
        } else if (clickListener == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_set_time_to_max_volume_time, null);

        final RadioGroup group = view.findViewById(R.id.dialog_set_time_to_max_volume_radio_group);
        // Logs the incoming value before the switch picks a button. For example, 0 after
        // recreation shows why the default was checked.
        Log.d("AlarmNew", "Time to max: "+ this.timeToMaxVolumeTime);

        // Maps the number to its button. Unknown values, such as 0 or 20, preselect the 60 button.
        switch (timeToMaxVolumeTime) {
            case 5:
                group.check(R.id.dialog_time_to_max_volume_5_rb);
                break;
            case 10:
                group.check(R.id.dialog_time_to_max_volume_10_rb);
                break;
            case 15:
                group.check(R.id.dialog_time_to_max_volume_15_rb);
                break;
            case 30:
                group.check(R.id.dialog_time_to_max_volume_30_rb);
                break;
            case 45:
                group.check(R.id.dialog_time_to_max_volume_45_rb);
                break;
            case 60:
                group.check(R.id.dialog_time_to_max_volume_60_rb);
                break;
            case 90:
                group.check(R.id.dialog_time_to_max_volume_90_rb);
                break;
            default:
                group.check(R.id.dialog_time_to_max_volume_60_rb);
                break;
        }

        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses before reporting, so the listener runs with the dialog already
                        // closing.
                        ChooseTimeToMaxVolumeDialog.this.dismiss();
                        // Reports the checked button's position rather than its number. For
                        // example, 30 gives 3, 60 gives 5 and 90 gives 6. One button is always
                        // checked from the switch above, so a case matches.
                        switch (group.getCheckedRadioButtonId()) {
                            case R.id.dialog_time_to_max_volume_5_rb:
                                clickListener.chooseTimeToMaxVolumeOnOkClick(0);
                                break;
                            case R.id.dialog_time_to_max_volume_10_rb:
                                clickListener.chooseTimeToMaxVolumeOnOkClick(1);
                                break;
                            case R.id.dialog_time_to_max_volume_15_rb:
                                clickListener.chooseTimeToMaxVolumeOnOkClick(2);
                                break;
                            case R.id.dialog_time_to_max_volume_30_rb:
                                clickListener.chooseTimeToMaxVolumeOnOkClick(3);
                                break;
                            case R.id.dialog_time_to_max_volume_45_rb:
                                clickListener.chooseTimeToMaxVolumeOnOkClick(4);
                                break;
                            case R.id.dialog_time_to_max_volume_60_rb:
                                clickListener.chooseTimeToMaxVolumeOnOkClick(5);
                                break;
                            case R.id.dialog_time_to_max_volume_90_rb:
                                clickListener.chooseTimeToMaxVolumeOnOkClick(6);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChooseTimeToMaxVolumeDialog.this.dismiss();
                        // Cancel reports no value, only that the dialog was closed.
                        clickListener.chooseTimeToMaxVolumeOnCancelClick();
                    }
                });

        final ThemeManager themeManager = ThemeManager.getInstance(getActivity());

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons exist only after show, so they are coloured here. The background below
                // is set straight after create().
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(themeManager.getAccentColor());
                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(themeManager.getAccentColor());
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeManager.getPrimaryColor()));

        return dialog;
    }
}
