/*
 * Displays a stopwatch whose time and laps are kept by the StopperHelper singleton; the fragment
 * only draws them and forwards button presses. The two buttons act as Start/Reset while the
 * stopwatch is idle and as Stop/Lap while it runs. While it runs, a java.util.Timer polls the
 * helper's milliseconds on a background thread, and updateTime posts the formatted digits to the
 * UI thread. initWidgets rebuilds the screen from the helper's state on every view creation, so a
 * running or paused stopwatch and its laps reappear. Start and stop also start and stop
 * StopwatchService, and visibility changes hold or release the activity's wake lock.
 */
package com.rennenia.alarmclock.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.adapters.LapsListAdapter;
import com.rennenia.alarmclock.helpers.StopperHelper;
import com.rennenia.alarmclock.models.LapModel;
import com.rennenia.alarmclock.services.StopwatchService;
import com.rennenia.alarmclock.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class StoperFragment extends Fragment implements View.OnClickListener {

    private LapsListAdapter lapsAdapter;

    private TextView minutesTv, secondsTv, millisTv, totalTv, mTv, sTv;
    private Button startBtn, resetBtn;

    private Timer timer;

    private ListView listView;

    private LinearLayout mainLayout;

    private LinearLayout stopperContainer;

    /**
     * Set the first time three-digit minutes are drawn, so the delayed re-centering in updateTime
     * is scheduled only once per fragment instance.
     */
    private boolean adjustedForBiggerValues;

    public static StoperFragment newInstance() {
        StoperFragment fragment = new StoperFragment();
        return fragment;
    }

    public StoperFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stoper, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initWidgets();
        // The page shown at start had its hint set before it was attached, so it is applied now.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the polling stops here; StopperHelper keeps the time, so a running stopwatch
        // continues and initWidgets resumes polling when the view is rebuilt.
        stopTimer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Any exception is swallowed, for example when getActivity() is null because the fragment
        // is not attached yet, or when the host is not a MainActivity.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (isVisibleToUser) {
                // The preference defaults to true, so with no stored value the screen is kept on
                // while this page is visible and the lock is released when it is hidden.
                if (prefs.getBoolean("keep_screen_on_stopwatch", true)) {
                    ((MainActivity) getActivity()).wakeUp();
                }
            } else {
                if (prefs.getBoolean("keep_screen_on_stopwatch", true)) {
                    ((MainActivity) getActivity()).releaseWakeLock();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The same two buttons change meaning with the running state; the labels set in
        // startAction and stopAction match that state.
        switch (v.getId()) {
            case R.id.start_btn:
                if (StopperHelper.getInstance().isRunning()) { //stop is going to be executed
                    stopAction();
                } else {
                    startAction(); //start is going to be executed
                }
                break;
            case R.id.reset_btn:
                if (StopperHelper.getInstance().isRunning()) { //lap is going to be executed
                    lapAction();
                } else {
                    resetAction(); //reset is going to be executed
                }
                break;
        }
    }

    /**
     * Centers the container by hand: the left margin is half the free width minus the
     * activity_vertical_margin dimension, e.g. (1080 - 600) / 2 - 48 = 192 px. The new
     * WRAP_CONTENT params replace the old ones entirely, so any other margins from the layout file
     * are dropped.
     */
    private void adjustStopwatchParams() {
        int width = stopperContainer.getWidth();
        Log.d("Alarm", "adjust params: " + width);
        int marginLeft = ((mainLayout.getWidth() - width) / 2) - ((int) getResources().getDimension(R.dimen.activity_vertical_margin));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = marginLeft;
        stopperContainer.setLayoutParams(params);
    }

    private void initWidgets() {
        mainLayout = getActivity().findViewById(R.id.stopper_main_layout);
        stopperContainer = getActivity().findViewById(R.id.stopper_container);
        // Widths are 0 until the first layout pass, so centering waits for it; the listener
        // removes itself so it runs only once, using the older method name before Jelly Bean.
        stopperContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    stopperContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    stopperContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                adjustStopwatchParams();
            }
        });

        // Views are looked up through the activity, not the fragment's root view, so these ids
        // must be unique in the activity's view tree.
        minutesTv = getActivity().findViewById(R.id.stoper_minutes_tv);
        secondsTv = getActivity().findViewById(R.id.stoper_seconds_tv);
        millisTv = getActivity().findViewById(R.id.stoper_milliseconds_tv);
        mTv = getActivity().findViewById(R.id.stopper_m);
        sTv = getActivity().findViewById(R.id.stopper_s);

        minutesTv.setTextColor(Color.WHITE);
        secondsTv.setTextColor(Color.WHITE);
        millisTv.setTextColor(Color.WHITE);
        mTv.setTextColor(Color.WHITE);
        sTv.setTextColor(Color.WHITE);

        startBtn = getActivity().findViewById(R.id.start_btn);
        startBtn.setOnClickListener(this);
        resetBtn = getActivity().findViewById(R.id.reset_btn);
        resetBtn.setOnClickListener(this);

        totalTv = getActivity().findViewById(R.id.stopper_total_tv);

        listView = getActivity().findViewById(R.id.lap_list_view);
        lapsAdapter = new LapsListAdapter(getActivity(), new ArrayList<LapModel>());
        listView.setAdapter(lapsAdapter);

        // Three cases are restored: running (relabel the buttons, resume polling, reload the
        // laps), paused after a start (reload the laps and show the frozen elapsed time), or never
        // started (keep the defaults).
        if (StopperHelper.getInstance().isRunning()) {
            startBtn.setText(getString(R.string.stop));
            resetBtn.setText(getString(R.string.lap));

            initTimer();
            ArrayList<LapModel> laps = StopperHelper.getInstance().getLaps();
            for (LapModel lap : laps) {
                lapsAdapter.addLap(lap);
            }
            lapsAdapter.notifyDataSetChanged();

            // The total label appears only once at least one lap exists.
            if (laps.size() > 0) {
                totalTv.setVisibility(View.VISIBLE);
            }
        } else {
            startBtn.setText(getString(R.string.start));
            resetBtn.setText(getString(R.string.reset));

            if (StopperHelper.getInstance().isStarted()) {
                ArrayList<LapModel> laps = StopperHelper.getInstance().getLaps();
                for (LapModel lap : laps) {
                    lapsAdapter.addLap(lap);
                }
                lapsAdapter.notifyDataSetChanged();

                updateTime(StopperHelper.getInstance().getElapsedTime());
                if (laps.size() > 0) {
                    totalTv.setVisibility(View.VISIBLE);
                }
            }
        }

        updateTheme();
    }

    /**
     * Only DARK and BLUE have dedicated styles; under any other theme the background colour still
     * comes from ThemeManager, but the buttons and text keep their current look.
     */
    public void updateTheme() {
        ThemeManager themeManager = ThemeManager.getInstance(getActivity());
        mainLayout.setBackgroundColor(ThemeManager.getInstance(getActivity()).getBackgroundColor());

        if (themeManager.getCurrentTheme() == ThemeManager.Theme.DARK) {
            startBtn.setBackgroundResource(R.drawable.button_material_dark);
            resetBtn.setBackgroundResource(R.drawable.button_material_dark);

            minutesTv.setTextAppearance(getActivity(), R.style.Stopper_Big_ThemeDark);
            secondsTv.setTextAppearance(getActivity(), R.style.Stopper_Big_ThemeDark);
            millisTv.setTextAppearance(getActivity(), R.style.Stopper_Big_ThemeDark);
            mTv.setTextAppearance(getActivity(), R.style.Stopper_Small_ThemeDark);
            sTv.setTextAppearance(getActivity(), R.style.Stopper_Small_ThemeDark);

            totalTv.setTextAppearance(getActivity(), R.style.TextViewLightThemeDark);
        } else if (themeManager.getCurrentTheme() == ThemeManager.Theme.BLUE) {
            startBtn.setBackgroundResource(R.drawable.button_material_blue);
            resetBtn.setBackgroundResource(R.drawable.button_material_blue);

            minutesTv.setTextAppearance(getActivity(), R.style.Stopper_Big_ThemeBlue);
            secondsTv.setTextAppearance(getActivity(), R.style.Stopper_Big_ThemeBlue);
            millisTv.setTextAppearance(getActivity(), R.style.Stopper_Big_ThemeBlue);
            mTv.setTextAppearance(getActivity(), R.style.Stopper_Small_ThemeBlue);
            sTv.setTextAppearance(getActivity(), R.style.Stopper_Small_ThemeBlue);

            totalTv.setTextAppearance(getActivity(), R.style.TextViewLightThemeBlue);
        }

        // setTextAppearance also sets the text colour from the style, so white is reapplied
        // afterwards to keep the digits white under every theme.
        minutesTv.setTextColor(Color.WHITE);
        secondsTv.setTextColor(Color.WHITE);
        millisTv.setTextColor(Color.WHITE);
        mTv.setTextColor(Color.WHITE);
        sTv.setTextColor(Color.WHITE);

        // Forces the lap rows to be redrawn under the new theme.
        lapsAdapter.notifyDataSetChanged();
    }

    private void startAction() {
        // The helper starts before the timer, so the first tick (initial delay 0) already reads a
        // running clock.
        StopperHelper.getInstance().start();
        initTimer();
        startBtn.setText(getString(R.string.stop));
        resetBtn.setText(getString(R.string.lap));

        getActivity().startService(new Intent(getActivity(), StopwatchService.class));
    }

    private void stopAction() {

        // The last posted time stays on screen after stopping; resetAction is what clears it.
        StopperHelper.getInstance().stop();
        stopTimer();
        startBtn.setText(getString(R.string.start));
        resetBtn.setText(getString(R.string.reset));

        getActivity().stopService(new Intent(getActivity(), StopwatchService.class));
    }

    private void lapAction() {
        LapModel lapModel = StopperHelper.getInstance().lap();
        lap(lapModel);
    }

    private void resetAction() {
        // Reachable only while stopped; the digits are zeroed directly rather than through
        // updateTime, and the lap list and total label are cleared with them.
        StopperHelper.getInstance().reset();

        minutesTv.setText("00");
        secondsTv.setText("00");
        millisTv.setText("00");
        lapsAdapter.clear();
        totalTv.setVisibility(View.GONE);
    }

    //When user clicks "LAP"
    private void lap(LapModel lapModel) {
        // The helper already recorded this lap in lapAction; the adapter gets the same model so
        // both lists stay in step.
        lapsAdapter.addLap(lapModel);
        totalTv.setVisibility(View.VISIBLE);
    }

    private void initTimer() {
        timer = new Timer();
        // Ticks every 2 ms with no initial delay, each on the Timer's own thread; callers run this
        // only when no timer is active.
        timer.scheduleAtFixedRate(new StopperTimerTask(), 0, 2);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            // Clearing the field makes stopTimer repeatable, e.g. from stopAction and later from
            // onDestroyView.
            timer = null;
        }
    }

    private class StopperTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; updateTime handles the switch to the UI thread.
            long milliseconds = StopperHelper.getInstance().getMilliseconds();
            updateTime(milliseconds);
        }
    }

    /**
     * The values are computed on the caller's thread and captured as finals for the posted
     * Runnable. Example: 125437 ms gives minutes 2, total seconds 125 (shown as 125 % 60 = 05) and
     * millis 437 (shown as 437 / 10 = 43), i.e. 02:05:43. Minutes are not wrapped, so they grow to
     * three digits.
     */
    private void updateTime(long milliseconds) {
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        final long millis = milliseconds % 1000;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (minutes < 10) {
                    minutesTv.setText("0" + minutes);
                } else {
                    minutesTv.setText("" + minutes);
                    if (minutes >= 100) {
                        // three-digit minutes widen the display, so re-center it once after layout
                        if (!adjustedForBiggerValues) {
                            adjustedForBiggerValues = true;
                            // The 100 ms sleep gives layout time to measure the wider minutes text
                            // before the container width is read; an interrupted sleep is ignored
                            // and the adjustment still runs.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {

                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adjustStopwatchParams();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                }

                if (seconds%60 < 10) {
                    secondsTv.setText("0" + seconds%60);
                } else {
                    secondsTv.setText(""+seconds%60);
                }

                // Shows hundredths as two digits: 57 ms gives "05", 7 ms gives "00", 437 ms gives
                // "43".
                if (millis < 100) {
                    millisTv.setText("0" + millis / 10);
                } else {
                    millisTv.setText(""+millis/10);
                }
            }
        });
    }

}
