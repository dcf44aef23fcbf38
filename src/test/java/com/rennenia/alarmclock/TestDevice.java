package com.rennenia.alarmclock;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.rennenia.alarmclock.services.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a device does for the app and Robolectric leaves out: binding hands over the running
 * TimerService.
 */
public class TestDevice {

    /**
     * Gives the app, when it binds, the same TimerService instance the tests drive, so calls on
     * the returned service reach the app's own binding.
     */
    public static TimerService bindTimerService() {
        Application application = RuntimeEnvironment.getApplication();
        TimerService service = Robolectric.setupService(TimerService.class);
        // Without this, a bind under Robolectric never hands over this running service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TimerService.class),
                service.onBind(new Intent(application, TimerService.class)));
        return service;
    }
}
