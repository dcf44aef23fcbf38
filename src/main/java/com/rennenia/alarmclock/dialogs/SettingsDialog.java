/*
 * Shows app-wide settings: a theme list, a keep-screen-on switch for the stopwatch and an
 * analytics switch. Each takes effect as it changes, and OK only closes the dialog. The theme row
 * and the screen flag are read from the default shared preferences, and analytics goes through
 * Settings. Theme taps and the screen switch call into the host, which must be MainActivity for
 * the casts to succeed, and the open dialog then recolours itself from ThemeManager.
 */
package com.rennenia.alarmclock.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.adapters.ThemesListAdapter;
import com.rennenia.alarmclock.utils.ThemeManager;
import com.rennenia.applib.logic.Settings;

import java.util.ArrayList;

public class SettingsDialog extends DialogFragment {

    private ListView themesListView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog dialog;
        final ThemeManager themeManager;
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_settings, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        themesListView = view.findViewById(R.id.themes_list_view);
        // Row order fixes what an index means: 0 is dark and 1 is blue. The stored "theme" value
        // and the click handler below both rely on this.
        ArrayList<String> themesList = new ArrayList<String>();
        themesList.add(getString(R.string.dark));
        themesList.add(getString(R.string.blue));
        final ThemesListAdapter listAdapter = new ThemesListAdapter(getActivity(), themesList);
        themesListView.setAdapter(listAdapter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editor = prefs.edit();
        // A missing "theme" value checks row 0, the dark theme.
        listAdapter.setRowChecked(prefs.getInt("theme", 0));

        CheckBox keepScrOnCbx = view.findViewById(R.id.dialog_settings_keep_screen_on_cbx);
        // Defaults to on when the preference was never written.
        keepScrOnCbx.setChecked(prefs.getBoolean("keep_screen_on_stopwatch", true));
        keepScrOnCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("keep_screen_on_stopwatch", isChecked);
                // commit writes synchronously, so the value is stored before the wake state
                // changes below.
                editor.commit();

                // 2 is the stopwatch fragment
                if(((MainActivity)getActivity()).getCurrentFragment() == 2){
                    // The wake lock changes at once only while fragment 2 is current. Otherwise
                    // only the stored preference changes.
                    if(isChecked){
                        ((MainActivity)getActivity()).wakeUp();
                    }else{
                        ((MainActivity)getActivity()).releaseWakeLock();
                    }
                }
            }
        });

        TextView setAnalyticsTitleTV = view.findViewById(R.id.settings_analytics_title_tv);
        TextView setAnalyticsDescTV = view.findViewById(R.id.settings_analytics_desc_tv);
        CheckBox setAnalyticsCbx = view.findViewById(R.id.dialog_settings_analytics_cbx);
        // Starts from the flag that Settings holds, and each toggle writes straight back through
        // Settings.setAnalyticsOn without waiting for OK.
        setAnalyticsCbx.setChecked(Settings.isAnalyticsOn(getActivity(), true));
        setAnalyticsCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setAnalyticsOn(getActivity(), isChecked);
            }
        });

        themeManager = ThemeManager.getInstance(getActivity());

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button exists only after show, so it is coloured here.
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(themeManager.getAccentColor());
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeManager.getPrimaryColor()));
        // Clicks are wired after create() because the handler recolours the dialog object itself.
        themesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listAdapter.setRowChecked(position);
                // Position 0 picks the dark theme. Any other position, here only 1, picks blue.
                if(position == 0){
                    ((MainActivity)getActivity()).setTheme(ThemeManager.Theme.DARK);
                } else {
                    ((MainActivity)getActivity()).setTheme(ThemeManager.Theme.BLUE);
                }

                // Re-reads the colours from ThemeManager after the theme switch, so the dialog
                // that is already open can take them on. getButton has a value here because rows
                // can be tapped only while the dialog is shown.
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(themeManager.getAccentColor());
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeManager.getPrimaryColor()));
            }
        });
        DisplayMetrics metrics = getDeviceMetrics(getContext());
        // Widens the window to 90% of the screen width, for example 972 pixels on a 1080-pixel
        // screen. The height is left unchanged.
        dialog.getWindow().getAttributes().width = (int) (metrics.widthPixels * 0.9);

        return dialog;
    }

    /**
     * Reads the default display's metrics in pixels through the window service.
     */
    private DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }
}
