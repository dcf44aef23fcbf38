/*
 * Shows a yes/no AlertDialog with the caller's message and forwards the tapped button to the
 * listener passed to the constructor. Both buttons dismiss the fragment before the listener is
 * called. The buttons take the accent colour and the window the primary colour from ThemeManager.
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

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.interfaces.AreYouSureClickListener;
import com.rennenia.alarmclock.utils.ThemeManager;

/**
 * Yes/no confirmation dialog showing the given message and reporting the answer to its listener.
 */
public class AreYouSureDialog extends DialogFragment {

    private AreYouSureClickListener clickListener;
    private String message;

    /**
     * The system uses this constructor when it recreates the fragment. It leaves the listener and
     * message null, which onCreate handles.
     */
    public AreYouSureDialog() {

    }

    @SuppressLint("ValidFragment")
    public AreYouSureDialog(AreYouSureClickListener clickListener, String message) {
        this.clickListener = clickListener;
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener, which nothing here can give
        // back: it closes.
        if (clickListener == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment is dismissed first, so whatever the listener does happens
                        // with this dialog already closing.
                        AreYouSureDialog.this.dismiss();
                        clickListener.areYouSureOnYesClick();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AreYouSureDialog.this.dismiss();
                        clickListener.areYouSureOnNoClick();
                    }
                });

        final ThemeManager themeManager = ThemeManager.getInstance(getActivity());

        final AlertDialog dialog = builder.create();
        // getButton returns null until the dialog is shown, so the button colours are set in the
        // show listener. The window background can be set at once.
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
