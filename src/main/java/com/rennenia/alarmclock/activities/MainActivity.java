/*
 * Runs the app's main screen. A pager holds three pages, tied to icon tabs, and a side drawer
 * switches between them or opens the settings dialog. onCreate builds the views, binds
 * TimerService, registers for alarm-dismissed broadcasts and runs AlarmHelper's scheduling checks;
 * onDestroy undoes the binding and the registration. Pages call back through the public methods to
 * lock paging, set window wake flags, change the theme or reach the timer list kept by the bound
 * service. The activity reaches its pages only through findPage, so a page that is not created yet
 * is skipped rather than dereferenced.
 */
package com.rennenia.alarmclock.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.adapters.RecyclerViewAdapter;
import com.rennenia.alarmclock.adapters.SectionsPagerAdapter;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.dialogs.SettingsDialog;
import com.rennenia.alarmclock.fragments.MainFragment;
import com.rennenia.alarmclock.fragments.StoperFragment;
import com.rennenia.alarmclock.fragments.TimerFragment;
import com.rennenia.alarmclock.helpers.AlarmHelper;
import com.rennenia.alarmclock.models.TimerModel;
import com.rennenia.alarmclock.services.TimerService;
import com.rennenia.alarmclock.utils.ThemeManager;
import com.rennenia.applib.activity.BaseAppCompatActivity;

import java.util.ArrayList;

/**
 * The start: a toolbar, three icon tabs over the alarms, timer and stopwatch pages, and a
 * navigation drawer. The "fragment" extra picks the page and "wake_up" turns the screen on.
 */
public class MainActivity extends BaseAppCompatActivity {

    /**
     * Adapter position of the settings row in the drawer; positions 1 up to but not including it
     * map to pager pages 0 to 2.
     */
    private static final int SETTINGS_ROW = 4;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    private SectionsPagerAdapter sectionsPagerAdapter;

    /**
     * Non-null only while bound. It stays null from onCreate until onServiceConnected runs later
     * on the main thread, and again after a disconnect, so both timer methods at the end check it.
     */
    private TimerService timerService;

    private ServiceConnection timerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            timerService = ((TimerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            timerService = null;
        }
    };

    private BroadcastReceiver alarmDismissedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an "id" extra passes -1 to the page.
            if (findPage(MainFragment.class) != null) {
                findPage(MainFragment.class).checkAndDeactivateOneShotModel(intent.getIntExtra("id", -1));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // syncState draws the toolbar's drawer icon to match the drawer's current open or closed
        // state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        initDrawer();

        // The adapter gets the alarm list read from the database once, when the activity is
        // created.
        sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), new DbHelper(this).getAlarms());
        viewPager = findViewById(R.id.view_pager);
        // All three pages stay created, so a theme change reaches each of them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(sectionsPagerAdapter);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // BIND_AUTO_CREATE creates the service if needed. The binder arrives asynchronously
        // through timerConnection, not before this call returns.
        bindService(new Intent(this, TimerService.class), timerConnection, BIND_AUTO_CREATE);
        registerReceiver(alarmDismissedReceiver, new IntentFilter("intent.action.ALARM_DISMISSED"));

        AlarmHelper alarmHelper = new AlarmHelper(this);
        alarmHelper.scheduleReschedulingAlarms();
        alarmHelper.checkAlarmsAndNotify();

        // updateColors reads toolbar, tabLayout, drawerList and sectionsPagerAdapter, so it must
        // run after all four are set above. handleExtras runs last because it moves the pager that
        // was just set up.
        updateColors();
        handleExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see the latest extras, not the ones
        // the activity was first started with.
        setIntent(intent);
        handleExtras(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration and binding in onCreate; both are undone before the base
        // class tears the activity down.
        unregisterReceiver(alarmDismissedReceiver);
        unbindService(timerConnection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result for MainFragment's request code makes the page store the alarm.
        // A cancelled editor, or one returned before the page exists, changes nothing.
        if (requestCode == MainFragment.SET_ALARM_REQUEST_CODE && resultCode == RESULT_OK && findPage(MainFragment.class) != null) {
            findPage(MainFragment.class).setAlarm();
        }
    }

    private void handleExtras(Intent intent) {
        if (intent.hasExtra("fragment")) {
            // The extra is the pager index (0 alarms, 1 timer, 2 stopwatch). The default of 0 is
            // never used, because hasExtra was checked first.
            viewPager.setCurrentItem(intent.getIntExtra("fragment", 0));
        }
        if (intent.getBooleanExtra("wake_up", false)) {
            wakeUp();
        }
    }

    /**
     * Drawer rows: 0 is the header, 1 to 3 are the pages, 4 opens the settings; the footer's
     * button handles its own taps.
     */
    private void initDrawer() {
        String[] titles = {getString(R.string.drawer_alarms), getString(R.string.drawer_timer),
                getString(R.string.drawer_stopwatch), getString(R.string.drawer_settings)};
        int[] icons = {R.drawable.tab_alarm, R.drawable.tab_timer, R.drawable.tab_stopwatch, R.drawable.ic_settings};
        drawerList = findViewById(R.id.drawer_recycler_view);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(new RecyclerViewAdapter(titles, icons, this));
        // The click listener is set each time a row view attaches, and the position is read when
        // the view is tapped. A reused view therefore reports the row it shows now.
        drawerList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDrawerRowClick(drawerList.getChildAdapterPosition(v));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    private void onDrawerRowClick(int position) {
        // Example: drawer row 2 (timer) selects page 1. Row 4 opens settings. The header (0), the
        // footer, and -1 (the position of a view no longer bound) return without closing the
        // drawer.
        if (position >= 1 && position < SETTINGS_ROW) {
            viewPager.setCurrentItem(position - 1);
        } else if (position == SETTINGS_ROW) {
            new SettingsDialog().show(getSupportFragmentManager(), "SettingsDialog");
        } else {
            return;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Stops page swipes while a page drags its add button; ViewPager clears this on the next
     * touch down.
     */
    public void blockPaging() {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    public void unblockPaging() {
        viewPager.requestDisallowInterceptTouchEvent(false);
    }

    public int getCurrentFragment() {
        return viewPager.getCurrentItem();
    }

    public void wakeUp() {
        // Keeps the screen on, shows the window over the lock screen and turns the display on when
        // the window appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public void releaseWakeLock() {
        // Clears exactly the three flags that wakeUp adds.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Sets and stores the theme (0 dark, 1 blue), then recolours the bars and every page.
     */
    public void setTheme(ThemeManager.Theme theme) {
        ThemeManager.getInstance(this).setCurrentTheme(theme);
        // Stored as 0 for DARK and 1 for any other theme.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("theme", theme == ThemeManager.Theme.DARK ? 0 : 1).apply();
        updateColors();
        if (findPage(MainFragment.class) != null) {
            findPage(MainFragment.class).updateTheme();
        }
        if (findPage(TimerFragment.class) != null) {
            findPage(TimerFragment.class).updateTheme();
        }
        if (findPage(StoperFragment.class) != null) {
            findPage(StoperFragment.class).updateTheme();
        }
    }

    /**
     * The page of that class; after a restart from saved state the pager hands back the restored
     * pages, which the adapter's fields do not hold.
     */
    private <T extends Fragment> T findPage(Class<T> pageClass) {
        // Walks the fragment manager's fragments in order and returns the first instance of the
        // class, or null when none is added.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (pageClass.isInstance(fragment)) {
                return pageClass.cast(fragment);
            }
        }
        return null;
    }

    private void updateColors() {
        ThemeManager themeManager = ThemeManager.getInstance(this);
        toolbar.setBackgroundColor(themeManager.getPrimaryColor());
        toolbar.setTitleTextColor(themeManager.getTextColor());
        tabLayout.setBackgroundColor(themeManager.getPrimaryColor());
        tabLayout.setSelectedTabIndicatorColor(themeManager.getAccentColor());
        drawerList.setBackgroundColor(themeManager.getBackgroundColor());
        // Window.setStatusBarColor exists only from API 21 (Lollipop). Older devices keep their
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(themeManager.getPrimaryColor());
        }
        // The tab icons are tinted when their titles are made, so they are made again.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setText(sectionsPagerAdapter.getPageTitle(i));
        }
    }

    public ArrayList<TimerModel> getTimerListFromService() {
        // Returns null while the service is not bound, so callers must handle null.
        return timerService != null ? timerService.getTimerModels() : null;
    }

    public void sendTimersListToService(ArrayList<TimerModel> timerModels) {
        // When not bound, the list is dropped and not queued for later.
        if (timerService != null) {
            timerService.setTimerModels(timerModels);
        }
    }
}
