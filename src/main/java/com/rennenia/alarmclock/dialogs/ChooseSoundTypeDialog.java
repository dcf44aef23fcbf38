/*
 * Shows a dialog with three radio buttons for the alarm's sound type (ringtone, vibrations or
 * both) and reports the choice to a listener. The constructor supplies the listener and the
 * current type. After recreation, onCreate recovers the listener from the host activity or closes
 * the dialog. onCreateDialog preselects the current type, maps the checked button back to a
 * SoundType on OK, and colours the buttons and background from ThemeManager.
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
import com.rennenia.alarmclock.enums.SoundType;
import com.rennenia.alarmclock.interfaces.ChooseSoundTypeClickListener;
import com.rennenia.alarmclock.utils.ThemeManager;

/**
 * Dialog choosing sound type (ringtone, vibrations or both), with the current one preselected.
 */
public class ChooseSoundTypeDialog extends DialogFragment {

    /**
     * Both fields are set only by the two-argument constructor. A system-recreated instance starts
     * with both null.
     */
    private ChooseSoundTypeClickListener clickListener;
    private SoundType soundType;

    /**
     * Used by the system on recreation. The soundType left null here preselects ringtone in
     * onCreateDialog.
     */
    public ChooseSoundTypeDialog() {

    }

    @SuppressLint("ValidFragment")
    public ChooseSoundTypeDialog(ChooseSoundTypeClickListener clickListener, SoundType soundType) {
        this.clickListener = clickListener;
        this.soundType = soundType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener: the host activity takes the
        // answer, or, where it cannot (a dialog was the listener), the dialog closes.
        if (clickListener == null && getActivity() instanceof ChooseSoundTypeClickListener) {
            clickListener = (ChooseSoundTypeClickListener) getActivity();
        } else if (clickListener == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated without a parent because the AlertDialog becomes its container
        // through setView.
        View view = inflater.inflate(R.layout.dialog_choose_sound_type, null);

        final RadioGroup group = view.findViewById(R.id.dialog_choose_sound_type_radio_group);

        // Null and RINGTONE both fall to the last branch. Example: a recreated dialog with a null
        // type opens with ringtone checked.
        if (soundType == SoundType.VIBRATIONS) {
            group.check(R.id.dialog_choose_sound_type_vibrations_rb);
        } else if (soundType == SoundType.RINGTONE_VIBRATIONS) {
            group.check(R.id.dialog_choose_sound_type_ringtone_vibrations_rb);
        } else {
            group.check(R.id.dialog_choose_sound_type_ringtone_rb);
        }

        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChooseSoundTypeDialog.this.dismiss();
                        // Maps the checked radio id back to its SoundType. An id matching none of
                        // the three cases reports nothing.
                        switch (group.getCheckedRadioButtonId()) {
                            case R.id.dialog_choose_sound_type_ringtone_rb:
                                clickListener.chooseSoundTypeOnOkClick(SoundType.RINGTONE);
                                break;
                            case R.id.dialog_choose_sound_type_vibrations_rb:
                                clickListener.chooseSoundTypeOnOkClick(SoundType.VIBRATIONS);
                                break;
                            case R.id.dialog_choose_sound_type_ringtone_vibrations_rb:
                                clickListener.chooseSoundTypeOnOkClick(SoundType.RINGTONE_VIBRATIONS);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChooseSoundTypeDialog.this.dismiss();
                        // Cancel is reported through chooseAlarmNameOnCancelClick of the same
                        // listener interface.
                        clickListener.chooseAlarmNameOnCancelClick();
                    }
                });

        final ThemeManager themeManager = ThemeManager.getInstance(getActivity());

        final AlertDialog dialog = builder.create();
        // The buttons exist only after show, so their colour is set in the show listener, as in
        // AreYouSureDialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(themeManager.getAccentColor());
                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(themeManager.getAccentColor());
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeManager.getPrimaryColor()));
        return dialog;
    }
}
