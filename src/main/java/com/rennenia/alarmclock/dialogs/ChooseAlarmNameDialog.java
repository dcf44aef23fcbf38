/*
 * Asks the user for an alarm name in a text field prefilled with the previous name, and reports
 * the result to a ChooseAlarmNameClickListener. The two-argument constructor supplies the listener
 * and name. onCreate recovers a listener after the system recreates the fragment. onCreateDialog
 * builds the themed AlertDialog, and its show hook wires the OK button so that an empty field
 * shows a toast and keeps the dialog open. Both buttons hide the soft keyboard and dismiss before
 * calling the listener, so the callback runs with the dialog already closing.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.interfaces.ChooseAlarmNameClickListener;
import com.rennenia.alarmclock.utils.ThemeManager;

/**
 * Dialog choosing alarm name
 * @args name - previous name
 */

public class ChooseAlarmNameDialog extends DialogFragment {

    /**
     * Receives either OK with the typed name or Cancel. The two-argument constructor sets it, or,
     * after recreation, it is taken from the host activity.
     */
    private ChooseAlarmNameClickListener clickListener;
    private AlarmDialog dialog;
    /**
     * Previous name shown in the field. Only the two-argument constructor sets it, so after
     * recreation it is null and setText leaves the field empty.
     */
    private String name;
    /**
     * Kept as a field because the OK handler in onShow and setImeVisibility both read it after
     * onCreateDialog has returned.
     */
    private EditText et;

    /**
     * The system recreates fragments through this constructor, which leaves the listener and name
     * unset.
     */
    public ChooseAlarmNameDialog() {

    }

    @SuppressLint("ValidFragment")
    public ChooseAlarmNameDialog(ChooseAlarmNameClickListener clickListener, String name) {
        this.clickListener = clickListener;
        this.name = name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener: the host activity takes the
        // answer, or, where it cannot (a dialog was the listener), the dialog closes.
        if (clickListener == null && getActivity() instanceof ChooseAlarmNameClickListener) {
            clickListener = (ChooseAlarmNameClickListener) getActivity();
        } else if (clickListener == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_choose_name, null);
        et = view.findViewById(R.id.dialog_choose_name_et);
        et.setText(name);
        // The OK button gets its listener in onShow, as AlertDialog's own handler would close the
        // dialog even on an empty name.
        builder.setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the keyboard before dismissing, while et is still attached and has
                        // a window token to pass.
                        setImeVisibility(false);
                        ChooseAlarmNameDialog.this.dismiss();
                        clickListener.chooseAlarmNameOnNoClick();
                    }
                });

        final ThemeManager themeManager = ThemeManager.getInstance(getActivity());

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons exist only once the dialog is shown, so they are coloured here rather
                // than on the builder.
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(themeManager.getAccentColor());
                dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(themeManager.getAccentColor());
                dialog.getButton(dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A single space passes this check, since only a string of length zero
                        // counts as empty.
                        if(!et.getText().toString().equalsIgnoreCase("") && !et.getText().toString().isEmpty()){
                            setImeVisibility(false);
                            ChooseAlarmNameDialog.this.dismiss();
                            clickListener.chooseAlarmNameOnYesClick(et.getText().toString());
                        }
                        else{
                            Toast.makeText(getActivity(), getString(R.string.name_cant_be_empty), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Requests the keyboard once the window is up, so the user can type at once.
                setImeVisibility(true);
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeManager.getPrimaryColor()));

        // Also asks for the soft input to be visible on the host activity's window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    /**
     * Shows or hides the soft keyboard for et. It goes through getActivity(), so the fragment must
     * still be attached.
     */
    private void setImeVisibility(boolean visible) {
        if (visible) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // TODO: Find better way to show keyboard
            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);

        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }
}
