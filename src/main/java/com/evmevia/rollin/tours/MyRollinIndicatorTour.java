/*
 * Opens IndicatorTourActivity through NavigationUtils whenever the tour_indicator preference is
 * not true. This class only reads that flag and never writes it, so each show call launches the
 * activity until the flag is set.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evmevia.rollin.IndicatorTourActivity;
import com.evmevia.rollin.utils.NavigationUtils;

public class MyRollinIndicatorTour {
    private final Activity activity;

    public MyRollinIndicatorTour(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        if (! preferences.getBoolean("tour_indicator", false)) {
            NavigationUtils.startActivity(activity, IndicatorTourActivity.class);
        }
    }
}
