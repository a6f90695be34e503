/*
 * Runs once per process before any screen to set up the app state, the session service and the
 * http client. On Android 8 and later it also creates the notification channel. It then registers
 * itself for activity lifecycle callbacks so it can count started activities, which
 * isRunningSomeActivities uses to tell whether any screen of the app is in the foreground.
 */
package com.evmevia.rollin;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.HttpService;
import com.evmevia.rollin.utils.AppState;

/**
 * The application: sets up the app state, the session and the http client before any screen runs.
 */
public class RollinApplication extends Application implements Application.ActivityLifecycleCallbacks {

    //number of activities started and not yet stopped
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        AppState.initialize(this);
        AuthService.initialize(this);
        HttpService.initialise(this);
        // Notification channels exist only from API 26 (O); older releases need none and lack the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notifications posted to this channel must use the same id "1".
            manager.createNotificationChannel(new NotificationChannel("1", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Without this registration the callbacks below never fire and startedActivities stays 0.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * @return true while some activity of the app is started.
     */
    public boolean isRunningSomeActivities() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When going from screen A to screen B, B starts before A stops, so the count goes 1, 2, 1
        // and does not reach 0 between screens.
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
