/*
 * Keeps one process-wide AppState, created by initialize, that gives access to the stored Context,
 * the default SharedPreferences and the Instance ID. getInstance returns null until initialize
 * runs and again after uninitialize, so callers such as the navigation helpers need initialize to
 * run first. Two boolean flags live in preferences: whether the push token is synced and whether
 * the introduction was shown.
 */
package com.evmevia.rollin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.evmevia.rollin.services.validators.AgeTime;
import com.google.android.gms.iid.InstanceID;
import com.mobsandgeeks.saripaar.Validator;

public class AppState {
    private static AppState instance = null;
    private final SharedPreferences preferences;
    private final Context context;

    public AppState(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;

        // Registering AgeTime here ties the setup of that validation rule to initialize.
        Validator.registerAnnotation(AgeTime.class);
    }

    public static int getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public Context getApplicationContext() {
        return context;
    }

    public static void initialize(Context context) {
        instance = new AppState(context);
    }

    public static AppState getInstance() {
        return instance;
    }

    public static void uninitialize() {
        instance = null;
    }

    public void setPushSyncState(boolean state) {
        preferences.edit().putBoolean("push_sync", state).apply();
    }

    /**
     * Reads false until setPushSyncState stores a value.
     */
    public boolean isPushTokenSync() {
        return preferences.getBoolean("push_sync", false);
    }

    public String getInstallationId() {
        return InstanceID.getInstance(context).getId();
    }

    public boolean introductionIsShown() {
        return preferences.getBoolean("introduction_ready", false);
    }

    public void setIntroductionShown() {
        preferences.edit().putBoolean("introduction_ready", true).apply();
    }
}
