/*
 * Lists countdown timers and offers a floating add button that can be dragged around the list
 * area. The list is taken from the activity's running service when it has one; otherwise timers
 * are loaded from the database and marked set but not running. New timers arrive from TimerDialog
 * through the SetTimerClickListener callbacks, and a "yes" from the are-you-sure callback stops
 * TimerService. After the first layout the add button is positioned by margins; a drag moves it
 * within the list's bounds and saves the drop point in default SharedPreferences, which later
 * layouts restore, while a short tap opens the dialog.
 */
package com.rennenia.alarmclock.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.adapters.TimersListAdapter;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.dialogs.TimerDialog;
import com.rennenia.alarmclock.interfaces.AreYouSureClickListener;
import com.rennenia.alarmclock.interfaces.SetTimerClickListener;
import com.rennenia.alarmclock.models.TimerModel;
import com.rennenia.alarmclock.services.TimerService;
import com.rennenia.alarmclock.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Timer;

public class TimerFragment extends Fragment implements View.OnClickListener, AreYouSureClickListener, SetTimerClickListener {

    private ListView timersList;
    private TimersListAdapter timersListAdapter;

    private FloatingActionButton addTimerBtn;

    private Timer timer;

    private ImageView noTimersImgView;
    private RelativeLayout noTimersLayout;

    private  SharedPreferences prefs;
    private  SharedPreferences.Editor editor;

    /**
     * Offset between the finger and the button's left/top margins at ACTION_DOWN, so the same
     * point of the button stays under the finger while dragging.
     */
    private int addButtonDeltaX, addButtonDeltaY;
    private int addButtonLeftMargin, addButtonTopMargin;

    /**
     * Margins at ACTION_DOWN, restored when the gesture turns out to be a tap.
     */
    private int oldXAddButtonValue, oldYAddButtonValue;

    /**
     * moveCount counts ACTION_MOVE events in one gesture; more than 3 turns it into a drag.
     */
    private boolean wasMoved;
    private int moveCount;

    private RelativeLayout container;

    private boolean postLollipop;

    /**
     * Non-null while a dialog is open, so addTimer cannot open a second one; both dialog callbacks
     * clear it.
     */
    private DialogFragment timerDialog;


    public static TimerFragment newInstance() {
        TimerFragment fragment = new TimerFragment();
        return fragment;
    }

    public TimerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timer, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("Alarm2", "onActivityCreated");
        initWidgets();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.timer_set_timer_btn:
                addTimer();
                break;
        }
    }

    @Override
    public void setTimerOnOkClick(long time) {
        // The id comes from the clock: the int cast keeps the low 32 bits of the millisecond
        // count, which may be negative, and Math.abs flips that sign.
        int id = Math.abs((int)System.currentTimeMillis());
        timersListAdapter.add(new TimerModel(id, time));
        timerDialog = null;
        noTimersLayout.setVisibility(View.GONE);
    }

    @Override
    public void setTimerOnCancelClick() {
        timerDialog = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only after initWidgets has run, hence the null check before detaching
        // it from this fragment and stopping its alert sound.
        if (timersListAdapter != null) {
            timersListAdapter.setTimerFragment(null);
            timersListAdapter.stopAlertSound();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void addTimer() {
        // Opens at most one dialog at a time; it starts from a time of 0, cannot be dismissed by
        // back or outside touches, and reports back through this fragment.
        if (timerDialog == null) {
            Bundle bundle = new Bundle();
            bundle.putLong("time", 0);
            timerDialog = new TimerDialog();
            timerDialog.setCancelable(false);
            timerDialog.setArguments(bundle);
            timerDialog.show(getFragmentManager(), "TimerDialog");
            ((TimerDialog) timerDialog).setClickListener(this);
        }
    }

    private void initWidgets() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();

        container = getActivity().findViewById(R.id.main_timer_container);
        container.setBackgroundColor(ThemeManager.getInstance(getActivity()).getBackgroundColor());


        // A null result means the activity has no service list to offer, so the saved timers are
        // read from the database instead and shown as set but stopped.
        ArrayList<TimerModel> timerModels = ((MainActivity) getActivity()).getTimerListFromService();
        if (timerModels == null) {
            DbHelper dbHelper = new DbHelper(getActivity());
            timerModels = dbHelper.getTimers();
            for (TimerModel model : timerModels) {
                model.setIsSet(true);
                model.setIsRunning(false);
            }
        }

        noTimersLayout = getActivity().findViewById(R.id.no_timers_layout);
        noTimersImgView = getActivity().findViewById(R.id.no_timers_img_view);

        Log.d("Alarm", "Timer models size: " + timerModels.size());

        if (timerModels != null) {
            // A non-empty list hides the placeholder; an empty one keeps it and tints its image
            // with the theme's light background colour.
            if (timerModels.size() > 0) {
                noTimersLayout.setVisibility(View.GONE);
            } else {
                noTimersImgView.getDrawable().setColorFilter(ThemeManager.getInstance(getActivity()).getBackgroundLightColor(), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            noTimersLayout.setVisibility(View.GONE);
        }

        timersList = getActivity().findViewById(R.id.timers_list_view);
        timersListAdapter = new TimersListAdapter(getActivity(), timerModels, this, timersList);
        timersList.setAdapter(timersListAdapter);

        addTimerBtn = getActivity().findViewById(R.id.timer_set_timer_btn);
        addTimerBtn.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //on Lollipop and newer, set 8dp top and bottom margins on the add timer button
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addTimerBtn.getLayoutParams();
            // applyDimension converts 8 dp to pixels, e.g. 24 px at a density of 3.0.
            params.topMargin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics() );
            params.bottomMargin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics() );
            addTimerBtn.setLayoutParams(params);
        }

        // The button's position is known only after the first layout pass, so the switch to
        // margins waits for it and the listener removes itself so it runs once.
        addTimerBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    addTimerBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    addTimerBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // switch the button from rule-based to margin-based placement so it can be dragged
                addButtonLeftMargin = addTimerBtn.getLeft();
                addButtonTopMargin = addTimerBtn.getTop();
                RelativeLayout.LayoutParams addButtonImgParams = (RelativeLayout.LayoutParams) addTimerBtn.getLayoutParams();
                // Setting a rule to 0 removes it, leaving the margins alone to place the button.
                addButtonImgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                addButtonImgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                addButtonImgParams.leftMargin = addButtonLeftMargin;
                addButtonImgParams.topMargin = addButtonTopMargin;
                addTimerBtn.setLayoutParams(addButtonImgParams);

                // A position saved by an earlier drag replaces the measured one; -9876 marks a key
                // that was never written.
                if (prefs.getInt("timer_add_left_margin", -9876) != -9876) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addTimerBtn.getLayoutParams();
                    layoutParams.leftMargin = prefs.getInt("timer_add_left_margin", -9876);
                    layoutParams.topMargin = prefs.getInt("timer_add_top_margin", -9876);
                }
            }
        });

        // Returning true consumes every event, so the button's click listener is not fired by
        // touches; a tap is recognised at ACTION_UP and calls addTimer directly.
        addTimerBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Paging in the activity stays blocked from ACTION_DOWN until ACTION_UP or
                    // ACTION_CANCEL unblocks it.
                    case MotionEvent.ACTION_DOWN:
                        ((MainActivity) getActivity()).blockPaging();
                        Log.d("Alarm", "ACTION_DOWN");
                        moveCount = 0;
                        wasMoved = false;
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) addTimerBtn.getLayoutParams();
                        oldXAddButtonValue = lParams.leftMargin;
                        oldYAddButtonValue = lParams.topMargin;
                        // Example: with rawX 500 and leftMargin 420 the delta is 80, so a later
                        // rawX of 600 moves the left margin to 520.
                        addButtonDeltaX = (int) (event.getRawX() - lParams.leftMargin);
                        addButtonDeltaY = (int) (event.getRawY() - lParams.topMargin);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d("Alarm", "ACTION_MOVE");
                        moveCount++;
                        int leftMargin = (int) (event.getRawX() - addButtonDeltaX);
                        int topMargin = (int) (event.getRawY() - addButtonDeltaY);
                        RelativeLayout.LayoutParams moveParams = (RelativeLayout.LayoutParams) addTimerBtn.getLayoutParams();
                        // Each axis is checked on its own: a position outside 0 to list size minus
                        // button size leaves that axis at its last accepted margin, so the button
                        // stops short of the edge instead of snapping to it.
                        if (leftMargin >= 0 && leftMargin <= timersList.getWidth() - addTimerBtn.getWidth()) {
                            moveParams.leftMargin = leftMargin;
                        }
                        if (topMargin >= 0 && topMargin <= timersList.getHeight() - addTimerBtn.getHeight()) {
                            moveParams.topMargin = topMargin;
                        }
                        v.setLayoutParams(moveParams);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ((MainActivity) getActivity()).unblockPaging();
                        Log.d("Alarm", "ACTION_CANCEL");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("Alarm", "ACTION_UP");

                        if (moveCount > 3) {
                            wasMoved = true;
                        }

                        Log.d("Alarm", "Move count: " + moveCount);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addTimerBtn.getLayoutParams();
                        // A tap first undoes any small movement by restoring the starting margins,
                        // then opens the dialog; a drag saves the new margins with commit, which
                        // writes them at once.
                        if (!wasMoved) {
                            layoutParams.leftMargin = oldXAddButtonValue;
                            layoutParams.topMargin = oldYAddButtonValue;
                            addTimerBtn.setLayoutParams(layoutParams);
                            addTimer();
                        } else {
                            editor.putInt("timer_add_left_margin", layoutParams.leftMargin);
                            editor.putInt("timer_add_top_margin", layoutParams.topMargin);
                            editor.commit();
                        }
                        ((MainActivity) getActivity()).unblockPaging();
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        Log.d("Alarm", "ACTION_OUTSIDE");
                        break;
                }
                return true;
            }
        });
        updateTheme();
    }

    public void updateTheme() {
        ThemeManager themeManager = ThemeManager.getInstance(getActivity());
        container.setBackgroundColor(themeManager.getBackgroundColor());
        // The add button's background tint follows the theme's accent colour.
        addTimerBtn.setBackgroundTintList(ColorStateList.valueOf(themeManager.getAccentColor()));
        noTimersImgView.getDrawable().setColorFilter(themeManager.getBackgroundLightColor(), PorterDuff.Mode.MULTIPLY);

        timersListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the empty-state placeholder again when called.
     */
    public void showNoTimersLayout() {
        noTimersLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the local timer if one exists and stops TimerService; areYouSureOnYesClick is the
     * shown path that reaches it.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        getActivity().stopService(new Intent(getActivity(), TimerService.class));
    }

    @Override
    public void areYouSureOnYesClick() {
        stopTimer();
    }

    @Override
    public void areYouSureOnNoClick() {

    }
}
