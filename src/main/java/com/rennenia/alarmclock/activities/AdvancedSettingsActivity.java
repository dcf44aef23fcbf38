/*
 * Runs the advanced-options screen for the alarm being set up: slide to dismiss, nap-time change,
 * nap length, and the time taken to reach maximum volume. All state passes through the
 * SetAlarmHelper singleton, which holds an AlarmHelper and, when an existing alarm is open, an
 * AlarmModel. initWidgets fills the views from the helper's values, then overrides them with the
 * model's values when a model is present. The checkbox listeners and the dialog OK callbacks write
 * each change back to the helper, and to the model when there is one. Tapping the upper layout
 * closes the screen, and tapping the nap or volume rows opens picker dialogs.
 */
package com.rennenia.alarmclock.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.dialogs.ChooseNapTimeDialog;
import com.rennenia.alarmclock.dialogs.ChooseTimeToMaxVolumeDialog;
import com.rennenia.alarmclock.helpers.AlarmHelper;
import com.rennenia.alarmclock.helpers.SetAlarmHelper;
import com.rennenia.alarmclock.interfaces.ChooseNapTimeClickListener;
import com.rennenia.alarmclock.interfaces.ChooseTimeToMaxVolumeClickListener;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.utils.ThemeManager;

public class AdvancedSettingsActivity extends AppCompatActivity implements View.OnClickListener,
        ChooseNapTimeClickListener, ChooseTimeToMaxVolumeClickListener {

    private LinearLayout backLayout;

    private LinearLayout napTimeLayout;

    private LinearLayout timeToMaxVolumeLayout;

    private CheckBox slideToDismissCbx;

    private CheckBox napTimeChangeCbx;

    /**
     * Nap lengths in minutes. The position passed to chooseNapTimeOnOkClick indexes this array
     * directly, so it must lie in 0–5.
     */
    private int napTimes[];

    private TextView napTimeTimeTv;

    private TextView timeToMaxVolumeValueTv;

    /**
     * Ramp-up times in seconds, indexed directly by the position the max-volume dialog returns,
     * which must lie in 0–6.
     */
    private int timeToMaxVolumeTimes[];

    private RelativeLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_advanced_settings);

        Log.d("Alarm", "onCreate(@Nullable Bundle savedInstanceState)");

        initWidgets();
    }

    @Override
    protected void onDestroy() {
        Log.d("Alarm", "onDestroy 1");
        super.onDestroy();

        Log.d("Alarm", "onDestroy 2");

    }


    @Override
    protected void onPause() {
        Log.d("Alarm", "onPause 1");
        super.onPause();

        Log.d("Alarm", "onPause 2");
    }

    @Override
    public void onClick(View view) {
        // Each row layout registers this activity as its click listener in initWidgets, so the
        // view id alone selects the action.
        switch (view.getId()) {
            case R.id.adv_settings_upper_layout:
                finish();
                break;
            case R.id.nap_time_layout:
                showSetNapTimeDialog();
                break;
            case R.id.time_to_max_volume_layout:
                showSetTimeToMaxVolumeDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void chooseNapTimeOnOkClick(int position) {
        // Example: position 3 maps to 10, so the label shows "10" followed by the minutes suffix.
        // Setting the Set flag makes initWidgets show this value the next time the screen opens.
        napTimeTimeTv.setText(napTimes[position] + " " + getString(R.string.nap_min));
        SetAlarmHelper.getInstance().getAlarmHelper().setNapTime(napTimes[position]);
        SetAlarmHelper.getInstance().getAlarmHelper().setNapTimeSet(true);
        Log.d("Alarm", "Nap time set? " + (SetAlarmHelper.getInstance().getAlarmHelper().isNapTimeSet() ? "yes" : "no"));
        // When an alarm is being edited, the value is also written into its model so the change
        // belongs to that alarm.
        if (SetAlarmHelper.getInstance().getAlarmModel() != null) {
            SetAlarmHelper.getInstance().getAlarmHelper().getAlarmModel().setNapTime(napTimes[position]);
        }
    }

    /**
     * Cancel leaves every stored value and label unchanged.
     */
    @Override
    public void chooseNapTimeOnCancelClick() {

    }


    @Override
    public void chooseTimeToMaxVolumeOnOkClick(int position) {
        // Works the same way as the nap callback. For example, position 5 maps to 60, and the
        // label shows the value with the seconds suffix.
        timeToMaxVolumeValueTv.setText(timeToMaxVolumeTimes[position] + " " + getString(R.string.nap_sec));
        SetAlarmHelper.getInstance().getAlarmHelper().setTimeToMaxVolumeTime(timeToMaxVolumeTimes[position]);
        SetAlarmHelper.getInstance().getAlarmHelper().setTimeToMaxVolumeTimeSet(true);
        if (SetAlarmHelper.getInstance().getAlarmModel() != null) {
            SetAlarmHelper.getInstance().getAlarmHelper().getAlarmModel().setTimeToMaxVolumeTime(timeToMaxVolumeTimes[position]);
        }
    }

    @Override
    public void chooseTimeToMaxVolumeOnCancelClick() {

    }

    private void initWidgets() {
        ThemeManager themeManager = ThemeManager.getInstance(this);

        container = findViewById(R.id.advanced_settings_container);
        container.setBackgroundColor(themeManager.getBackgroundColor());
        backLayout = findViewById(R.id.adv_settings_upper_layout);
        backLayout.setOnClickListener(this);

        napTimeLayout = findViewById(R.id.nap_time_layout);
        napTimeLayout.setOnClickListener(this);
        napTimeTimeTv = findViewById(R.id.nap_time_time_tv);

        timeToMaxVolumeLayout = findViewById(R.id.time_to_max_volume_layout);
        timeToMaxVolumeLayout.setOnClickListener(this);
        timeToMaxVolumeValueTv = findViewById(R.id.time_to_max_volume_value_tv);

        slideToDismissCbx = findViewById(R.id.dialog_alarm_slide_to_dismiss_cbx);
        napTimeChangeCbx = findViewById(R.id.dialog_alarm_nap_change_cbx);


        // These arrays are filled before any dialog can call back, because callbacks need a
        // visible screen and this runs in onCreate.
        napTimes = new int[]{1, 2, 5, 10, 15, 20};
        timeToMaxVolumeTimes = new int[]{5, 10, 15, 30, 45, 60, 90};

        AlarmModel alarmModel = SetAlarmHelper.getInstance().getAlarmModel();
        AlarmHelper helper = SetAlarmHelper.getInstance().getAlarmHelper();
        // The Set flags record that the user changed a value earlier in this setup, so only those
        // values are restored. Otherwise the layout's default check state stays.
        if (helper.isSlideToDismissSet()) {
            slideToDismissCbx.setChecked(helper.isSlideToDismiss());
        }
        if (helper.isNapTimeChangeSet()) {
            napTimeChangeCbx.setChecked(helper.isNapTimeChange());
        }

        if (helper.isNapTimeSet()) {
            napTimeTimeTv.setText(helper.getNapTime() + " " + getString(R.string.nap_min));
        }
        if (helper.isTimeToMaxVolumeTimeSet()) {
            timeToMaxVolumeValueTv.setText(helper.getTimeToMaxVolumeTime() + " " + getString(R.string.nap_sec));
        }

        // An existing alarm's own values take priority. They are copied into the helper so that
        // the dialogs, which preselect from the helper, open on this alarm's settings.
        if (alarmModel != null) {
            helper.setNapTime(alarmModel.getNapTime());
            helper.setSlideToDismiss(alarmModel.isSlideToDismiss());
            helper.setTimeToMaxVolumeTime(alarmModel.getTimeToMaxVolumeTime());
            helper.setNapTimeChange(alarmModel.isNapTimeChange());

            // Boxes are only checked here, never unchecked, so a box the helper restored as
            // checked stays checked even when the model's value is false.
            if (alarmModel.isSlideToDismiss()) {
                slideToDismissCbx.setChecked(true);
            }
            if (alarmModel.isNapTimeChange()) {
                napTimeChangeCbx.setChecked(true);
            }
            napTimeTimeTv.setText(alarmModel.getNapTime() + " " + getString(R.string.nap_min));
            timeToMaxVolumeValueTv.setText(alarmModel.getTimeToMaxVolumeTime() + " " + getString(R.string.nap_sec));
        } else {
            // For a new alarm with nothing chosen yet, the labels show napTimes[2] = 5 minutes and
            // timeToMaxVolumeTimes[5] = 60 seconds. These match the fallback values used in the
            // show-dialog methods.
            if (!helper.isNapTimeSet()) {
                napTimeTimeTv.setText(napTimes[2] + " " + getString(R.string.nap_min));
            }
            if (!helper.isTimeToMaxVolumeTimeSet()) {
                timeToMaxVolumeValueTv.setText(timeToMaxVolumeTimes[5] + " " + getString(R.string.nap_sec));
            }
        }

        // The listeners are attached after the setChecked calls above, so that filling in the
        // initial state does not fire them and wrongly mark the values as user-set.
        slideToDismissCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (SetAlarmHelper.getInstance().getAlarmModel() != null) {
                    SetAlarmHelper.getInstance().getAlarmModel().setSlideToDismiss(isChecked);
                }
                SetAlarmHelper.getInstance().getAlarmHelper().setSlideToDismiss(isChecked);
                SetAlarmHelper.getInstance().getAlarmHelper().setSlideToDismissSet(true);
            }
        });

        napTimeChangeCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (SetAlarmHelper.getInstance().getAlarmModel() != null) {
                    SetAlarmHelper.getInstance().getAlarmModel().setNapTimeChange(isChecked);
                }
                SetAlarmHelper.getInstance().getAlarmHelper().setNapTimeChange(isChecked);
                SetAlarmHelper.getInstance().getAlarmHelper().setNapTimeChangeSet(true);
            }
        });
    }

    /**
     * Shows dialog where you can set time for nap.
     */
    private void showSetNapTimeDialog() {
        // The dialog receives the current value, presumably to preselect it. With no helper it
        // falls back to 5 minutes, the same default the label shows.
        if (SetAlarmHelper.getInstance().getAlarmHelper() != null) {
            ChooseNapTimeDialog dialog = new ChooseNapTimeDialog(this,
                    SetAlarmHelper.getInstance().getAlarmHelper().getNapTime());
            dialog.show(getSupportFragmentManager(), "ChooseNapTimeDialog");
        } else {
            ChooseNapTimeDialog dialog = new ChooseNapTimeDialog(this, 5);
            dialog.show(getSupportFragmentManager(), "ChooseNapTimeDialog");
        }
    }


    /**
     * Shows dialog where you can set time to reach max volume.
     */
    private void showSetTimeToMaxVolumeDialog() {
        // Works the same way as the nap dialog, with 60 seconds as the fallback when no helper
        // exists.
        if (SetAlarmHelper.getInstance().getAlarmHelper() != null) {
            ChooseTimeToMaxVolumeDialog dialog = new ChooseTimeToMaxVolumeDialog(this,
                    SetAlarmHelper.getInstance().getAlarmHelper().getTimeToMaxVolumeTime());
            dialog.show(getSupportFragmentManager(), "ChooseTimeToMaxVolumeDialog");
        } else {
            ChooseTimeToMaxVolumeDialog dialog = new ChooseTimeToMaxVolumeDialog(this, 60);
            dialog.show(getSupportFragmentManager(), "ChooseTimeToMaxVolumeDialog");
        }
    }
}
