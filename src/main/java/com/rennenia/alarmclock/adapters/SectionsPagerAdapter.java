/*
 * Supplies the three pages of a tabbed pager: the alarm list, the timer and the stopwatch, each
 * created in getItem for its position. getPageTitle gives each tab a tinted icon instead of text,
 * colored with the ThemeManager tab color. The last fragment created for each position is kept in
 * a field so callers can reach it through the getters, which return null until the pager has asked
 * for that position.
 */
package com.rennenia.alarmclock.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.fragments.MainFragment;
import com.rennenia.alarmclock.fragments.StoperFragment;
import com.rennenia.alarmclock.fragments.TimerFragment;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.utils.ThemeManager;

import java.util.ArrayList;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Indexed by tab position in getPageTitle, so its order and length must match getItem and
     * getCount.
     */
    private int[] imageResId = {R.drawable.tab_alarm, R.drawable.tab_timer, R.drawable.tab_stopwatch};
    private Context context;
    private ArrayList<AlarmModel> alarmModels;
    private MainFragment mainFragment;
    private TimerFragment timerFragment;
    private StoperFragment stoperFragment;

    public SectionsPagerAdapter(Context context, FragmentManager fm, ArrayList<AlarmModel> alarmModels) {
        super(fm);
        Log.d("Alarm", "lol...");
        this.context = context;
        this.alarmModels = alarmModels;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                Log.d("Alarm", "Create with al mod");
                mainFragment = MainFragment.newInstance(alarmModels);
                mainFragment.setAlarmModels(alarmModels);
                fragment = mainFragment;
                break;
            case 1:
                timerFragment = TimerFragment.newInstance();
                fragment = timerFragment;
                break;
            case 2:
                stoperFragment = StoperFragment.newInstance();
                fragment = stoperFragment;
                break;
            // Positions past 2 get a MainFragment that is not kept in mainFragment.
            default:
                fragment = MainFragment.newInstance(alarmModels);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Log.d("Alarm", "getPageTitle");
        // Theme manager
        int color = ThemeManager.getInstance(context).getTabIconColor();

        // Get drawable
        Drawable image = context.getResources().getDrawable(imageResId[position]);
        // An ImageSpan draws the drawable within its bounds, so they are set to the drawable's
        // natural size.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // mutate gives this drawable its own state, so the MULTIPLY tint does not carry over to
        // other users of the same resource.
        image.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Get ImageSpan for drawable
        SpannableString title = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        title.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return title;
    }

    public MainFragment getMainFragment() {
        return mainFragment;
    }

    public TimerFragment getTimerFragment() {
        return timerFragment;
    }

    public StoperFragment getStoperFragment() {
        return stoperFragment;
    }
}
