/*
 * Shows the stored alarms in a list, with a draggable floating button that opens SetAlarmActivity
 * for a new alarm. After an alarm is saved or edited, through setAlarmOnOkClick or setAlarm, the
 * list is rebuilt by reloading every alarm from DbHelper and replacing the adapter. setAlarm reads
 * the AlarmHelper that showAlarmDialog placed in the SetAlarmHelper singleton, so the two must be
 * called in that order. The button's dragged position is kept in default shared preferences and
 * restored after the first layout. Views are found in the activity, so initWidgets runs from
 * onActivityCreated, and updateTheme and the other view methods need it to have finished.
 */
package com.rennenia.alarmclock.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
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
import android.widget.Toast;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.activities.SetAlarmActivity;
import com.rennenia.alarmclock.adapters.AlarmsListAdapter;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.helpers.AlarmHelper;
import com.rennenia.alarmclock.helpers.SetAlarmHelper;
import com.rennenia.alarmclock.interfaces.SetAlarmClickListener;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.utils.ThemeManager;

import java.util.ArrayList;

public class MainFragment extends Fragment implements View.OnClickListener, SetAlarmClickListener {

    /**
     * Keeps the given list so initWidgets skips the database; a fragment recreated by the system
     * comes through the no-argument constructor with no list and loads from the database instead.
     */
    @SuppressLint("ValidFragment")
    public MainFragment(ArrayList<AlarmModel> alarmModels) {
        setAlarmModels(alarmModels);
    }

    public MainFragment() {
    }

    /**
     * Request code of every start of SetAlarmActivity, which MainActivity's onActivityResult
     * matches.
     */
    public static final int SET_ALARM_REQUEST_CODE = 2351;

    public static MainFragment newInstance(ArrayList<AlarmModel> alarmModels) {
        MainFragment mainFragment = new MainFragment(alarmModels);
        return mainFragment;
    }

    private AlarmsListAdapter adapter;
    private DialogFragment alarmDialog;

    private RelativeLayout container;
    private RelativeLayout noAlarmsLayout;
    private ImageView noAlarmsImgView;

    private ListView listView;
    private FloatingActionButton setAlarmBtn;

    /**
     * Drag state: moveCount counts move events of the current touch, the deltas are the offset
     * from the finger to the button's margins at touch-down, and the old values are the margins to
     * restore on a tap.
     */
    private int moveCount;
    private int addButtonDeltaX;
    private int addButtonDeltaY;
    private int addButtonLeftMargin;
    private int addButtonTopMargin;
    private int oldXAddButtonValue;
    private int oldYAddButtonValue;
    private boolean wasMoved;

    private boolean postLollipop;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private ArrayList<AlarmModel> alarmModels;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initWidgets();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.alarm_set_alarm_btn:
                showAlarmDialog();
                break;
        }
    }

    @Override
    public void setAlarmOnOkClick(AlarmHelper alarmHelper, boolean isEdit) {
        alarmDialog = null;
        if (adapter != null) {
            adapter.clearAlarmDialog();
        }
        if (isEdit) {
            alarmHelper.updateAlarm(alarmHelper.getAlarmModel());
            DbHelper dbHelper = new DbHelper(getActivity());
            alarmModels = dbHelper.getAlarms();
            adapter = new AlarmsListAdapter(getActivity(), alarmModels, this);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            setAlarm(alarmHelper);
        }
    }

    @Override
    public void setAlarmOnCancelClick() {
        alarmDialog = null;
        if (adapter != null) {
            adapter.clearAlarmDialog();
        }
    }

    public void setAlarmModels(ArrayList<AlarmModel> alarmModels) {
        this.alarmModels = alarmModels;
    }

    /**
     * Finishes the flow started by showAlarmDialog, reading its AlarmHelper from SetAlarmHelper.
     * An edited alarm is switched back on before it is written; in either case
     * checkAlarmsAndNotify runs last, after the database holds the change.
     */
    public void setAlarm() {
        Log.d("Alarm", "Should set alarm");
        SetAlarmHelper setAlarmHelper = SetAlarmHelper.getInstance();
        AlarmHelper alarmHelper = setAlarmHelper.getAlarmHelper();
        if (alarmHelper.isEdit()) {
            Log.d("Alarm", "Should update alarm");
            alarmHelper.getAlarmModel().setIsActive(true);
            alarmHelper.updateAlarm(alarmHelper.getAlarmModel());
            DbHelper dbHelper = new DbHelper(getActivity());
            alarmModels = dbHelper.getAlarms();
            adapter = new AlarmsListAdapter(getActivity(), alarmModels, this);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            setAlarm(alarmHelper);
        }
        alarmHelper.checkAlarmsAndNotify();
    }

    private void initWidgets() {

        // Uses the list from the constructor if one was given; otherwise it reads the database,
        // retrying once. If both reads return null, it returns before any view field is set.
        if (alarmModels == null) {
            DbHelper dbHelper = new DbHelper(getActivity());
            alarmModels = dbHelper.getAlarms();
            if (alarmModels == null) {
                dbHelper = new DbHelper(getActivity());
                alarmModels = dbHelper.getAlarms();
                if (alarmModels == null) {
                    return;
                }
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();

        container = getActivity().findViewById(R.id.main_fragment_container);

        noAlarmsLayout = getActivity().findViewById(R.id.no_alarms_layout);
        noAlarmsImgView = getActivity().findViewById(R.id.no_alarms_img_view);

        // With no alarms, the empty-state layout stays visible and its image is tinted with the
        // theme's light background color.
        if (alarmModels.size() > 0) {
            noAlarmsLayout.setVisibility(View.GONE);
        } else {
            noAlarmsImgView
                    .getDrawable()
                    .setColorFilter(
                            ThemeManager.getInstance(getActivity()).getBackgroundLightColor(),
                            PorterDuff.Mode.MULTIPLY
                    );
        }

        listView = getActivity().findViewById(R.id.alarms_list_view);
        adapter = new AlarmsListAdapter(getActivity(), alarmModels, this);
        // If the adapter cannot be attached, setup stops here and the button, its listeners and
        // the theme are never set.
        try {
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        setAlarmBtn = getActivity().findViewById(R.id.alarm_set_alarm_btn);
        setAlarmBtn.setOnClickListener(this);
        // From Lollipop on, the button gets 8 dp top and bottom margins, converted to pixels for
        // the screen density.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postLollipop = true;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) setAlarmBtn.getLayoutParams();
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            setAlarmBtn.setLayoutParams(layoutParams);
        } else {
            postLollipop = false;
        }
        // Runs once after the first layout. It takes the button's laid-out left and top as margins
        // and drops the centering and bottom rules, so from then on the margins alone place the
        // button and dragging can move it.
        setAlarmBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setAlarmBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    setAlarmBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                addButtonLeftMargin = setAlarmBtn.getLeft();
                addButtonTopMargin = setAlarmBtn.getTop();

                RelativeLayout.LayoutParams addButtonImgParams = (RelativeLayout.LayoutParams) setAlarmBtn
                        .getLayoutParams();
                addButtonImgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                addButtonImgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                addButtonImgParams.leftMargin = addButtonLeftMargin;
                addButtonImgParams.topMargin = addButtonTopMargin;
                setAlarmBtn.setLayoutParams(addButtonImgParams);

                // -9876 marks that no dragged position has been saved; otherwise the saved margins
                // are copied into the same layout params.
                if (prefs.getInt("alarm_add_left_margin", -9876) != -9876) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) setAlarmBtn.getLayoutParams();
                    layoutParams.leftMargin = prefs.getInt("alarm_add_left_margin", -9876);
                    layoutParams.topMargin = prefs.getInt("alarm_add_top_margin", -9876);
                }
            }
        });
        // Handles taps as well as drags and returns true for every event, so the view's own click
        // handling never runs and a tap is detected at ACTION_UP instead.
        setAlarmBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        moveCount++;
                        // The new margin is the raw finger position minus the offset taken at
                        // touch-down. Each axis moves only while the button stays inside the list
                        // view: a 1080 px wide list and a 168 px button allow left margins from 0
                        // to 912.
                        int xCoord = (int) (event.getRawX() - addButtonDeltaX);
                        int yCoord = (int) (event.getRawY() - addButtonDeltaY);
                        RelativeLayout.LayoutParams moveParams = (RelativeLayout.LayoutParams) setAlarmBtn
                                .getLayoutParams();
                        if (xCoord >= 0 && xCoord <= listView.getWidth() - setAlarmBtn.getWidth()) {
                            moveParams.leftMargin = xCoord;
                        }
                        if (yCoord >= 0 && yCoord <= listView.getHeight() - setAlarmBtn.getHeight()) {
                            moveParams.topMargin = yCoord;
                        }
                        v.setLayoutParams(moveParams);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        ((MainActivity) getActivity()).blockPaging();
                        moveCount = 0;
                        wasMoved = false;
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) setAlarmBtn
                                .getLayoutParams();
                        oldXAddButtonValue = lParams.leftMargin;
                        oldYAddButtonValue = lParams.topMargin;
                        addButtonDeltaX = (int) (event.getRawX() - lParams.leftMargin);
                        addButtonDeltaY = (int) (event.getRawY() - lParams.topMargin);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ((MainActivity) getActivity()).unblockPaging();
                        break;
                    case MotionEvent.ACTION_UP:
                        // More than three move events count as a drag. Up to three are treated as
                        // a tap, and the margins are put back to where the touch began before the
                        // set-alarm screen opens.
                        if (moveCount > 3) {
                            wasMoved = true;
                        }
                        Log.d("Alarm", "Move count: " + moveCount);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) setAlarmBtn.getLayoutParams();
                        if (!wasMoved) {
                            layoutParams.leftMargin = oldXAddButtonValue;
                            layoutParams.topMargin = oldYAddButtonValue;
                            setAlarmBtn.setLayoutParams(layoutParams);
                            showAlarmDialog();
                        } else {
                            // commit writes synchronously, so the position is stored before the
                            // touch handler returns.
                            editor.putInt("alarm_add_left_margin", layoutParams.leftMargin);
                            editor.putInt("alarm_add_top_margin", layoutParams.topMargin);
                            editor.commit();
                        }
                        ((MainActivity) getActivity()).unblockPaging();
                        break;
                }
                return true;
            }

        });
        updateTheme();
    }

    /**
     * Marks the first alarm with this id inactive, both in the list and in the adapter; an unknown
     * id or an unloaded list changes nothing. The adapter must already exist.
     */
    public void checkAndDeactivateOneShotModel(int alarmModelId) {
        if (alarmModels != null) {
            for (AlarmModel alarmModel : alarmModels) {
                if (alarmModel.getId() == alarmModelId) {
                    alarmModel.setIsActive(false);
                    adapter.setAlarmModelNotActive(alarmModelId);
                    break;
                }
            }
        }
    }

    public void showNoAlarmsLayout() {
        noAlarmsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Recolors the container, the button tint and the empty-state image from ThemeManager, then
     * redraws the list rows; this needs initWidgets to have set every view field.
     */
    public void updateTheme() {
        ThemeManager themeManager = ThemeManager.getInstance(getActivity());
        container.setBackgroundColor(themeManager.getBackgroundColor());
        setAlarmBtn.setBackgroundTintList(ColorStateList.valueOf(themeManager.getAccentColor()));
        noAlarmsImgView
                .getDrawable()
                .setColorFilter(
                        ThemeManager.getInstance(getActivity()).getBackgroundLightColor(),
                        PorterDuff.Mode.MULTIPLY
                );
        adapter.notifyDataSetChanged();
    }

    public void showAlarmDialog() {
        // Puts a new AlarmHelper with no model into the shared SetAlarmHelper, which setAlarm
        // later reads back.
        SetAlarmHelper.getInstance().setAlarmHelper(new AlarmHelper(getActivity()));
        SetAlarmHelper.getInstance().setAlarmModel(null);
        Intent intent = new Intent(getActivity(), SetAlarmActivity.class);
        getActivity().startActivityForResult(intent, SET_ALARM_REQUEST_CODE);
    }

    /**
     * Saves through the helper, then reloads the list from the database whether or not the save
     * worked. Only a successful save hides the empty-state layout; a failure shows a toast
     * instead.
     */
    private void setAlarm(AlarmHelper alarmHelper) {
        boolean saved = alarmHelper.setAlarm();
        DbHelper dbHelper = new DbHelper(getActivity());

        alarmModels = dbHelper.getAlarms();
        adapter = new AlarmsListAdapter(getActivity(), alarmModels, this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (saved) {
            noAlarmsLayout.setVisibility(View.GONE);
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_saving_alarm), Toast.LENGTH_LONG).show();
        }
    }
}
