/*
 * Offers a fixed set of nap lengths as radio buttons, preselects the previous one, and reports the
 * choice to a ChooseNapTimeClickListener. The constructor takes the previous length as 1, 2, 5,
 * 10, 15 or 20. OK, however, reports the position of the checked button in that list, counting
 * from 0, so the receiver has to map the index back. onCreate recovers a listener after
 * recreation, and the show hook only recolours the two buttons.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.interfaces.ChooseNapTimeClickListener;
import com.rennenia.alarmclock.utils.ThemeManager;

/**
 * Dialog choosing nap time
 * @args napTime - previous nap time
 */

public class ChooseNapTimeDialog extends DialogFragment {

    /**
     * Target of OK and Cancel. After recreation it comes from the host activity, if the activity
     * implements the interface.
     */
    private ChooseNapTimeClickListener clickListener;
    private AlarmDialog dialog;
    /**
     * Previous nap length as one of the listed numbers. It stays 0 when the fragment is built
     * through the no-argument constructor, and 0 falls to the default case below.
     */
    private int napTime;

    /**
     * Used by the system on recreation. The fields set by the other constructor are not restored.
     */
    public ChooseNapTimeDialog() {

    }

    @SuppressLint("ValidFragment")
    public ChooseNapTimeDialog(ChooseNapTimeClickListener clickListener, int napTimeNumber) {
        this.clickListener = clickListener;
        this.napTime = napTimeNumber;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener: the host activity takes the
        // answer, or, where it cannot (a dialog was the listener), the dialog closes.
        if (clickListener == null && getActivity() instanceof ChooseNapTimeClickListener) {
            clickListener = (ChooseNapTimeClickListener) getActivity();
        } else if (clickListener == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_set_nap_time, null);

        final RadioGroup group = view.findViewById(R.id.dialog_set_nap_time_radio_group);

        // Maps the stored number to a button. Any other value, such as 0 or 7, preselects the 5
        // button.
        switch (napTime) {
            case 1:
                group.check(R.id.dialog_set_nap_time_1_rb);
                break;
            case 2:
                group.check(R.id.dialog_set_nap_time_2_rb);
                break;
            case 5:
                group.check(R.id.dialog_set_nap_time_5_rb);
                break;
            case 10:
                group.check(R.id.dialog_set_nap_time_10_rb);
                break;
            case 15:
                group.check(R.id.dialog_set_nap_time_15_rb);
                break;
            case 20:
                group.check(R.id.dialog_set_nap_time_20_rb);
                break;
            default:
                group.check(R.id.dialog_set_nap_time_5_rb);
                break;
        }

        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses first, so the listener is called with the dialog already
                        // closing.
                        ChooseNapTimeDialog.this.dismiss();
                        // Converts the checked button to its index. For example, with the 10
                        // button checked the listener gets 3, and with 20 it gets 5. The switch
                        // above always checks one button, and the user cannot clear a radio group,
                        // so one case matches.
                        switch (group.getCheckedRadioButtonId()) {
                            case R.id.dialog_set_nap_time_1_rb:
                                clickListener.chooseNapTimeOnOkClick(0);
                                break;
                            case R.id.dialog_set_nap_time_2_rb:
                                clickListener.chooseNapTimeOnOkClick(1);
                                break;
                            case R.id.dialog_set_nap_time_5_rb:
                                clickListener.chooseNapTimeOnOkClick(2);
                                break;
                            case R.id.dialog_set_nap_time_10_rb:
                                clickListener.chooseNapTimeOnOkClick(3);
                                break;
                            case R.id.dialog_set_nap_time_15_rb:
                                clickListener.chooseNapTimeOnOkClick(4);
                                break;
                            case R.id.dialog_set_nap_time_20_rb:
                                clickListener.chooseNapTimeOnOkClick(5);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChooseNapTimeDialog.this.dismiss();
                        // Cancel passes no value. The receiver only learns that the dialog closed
                        // without a choice.
                        clickListener.chooseNapTimeOnCancelClick();
                    }
                });

        final ThemeManager themeManager = ThemeManager.getInstance(getActivity());

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons exist only after show, so their accent colour is set here. The window
                // background below can be set earlier, because the window exists from create().
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(themeManager.getAccentColor());
                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(themeManager.getAccentColor());
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeManager.getPrimaryColor()));
        return dialog;
    }
}
