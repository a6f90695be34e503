package com.evmevia.rollin.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evmevia.rollin.CURService;

import java.util.Calendar;

/**
 * Provides a way for monitoring location periodically, every five minutes.
 */
public class LocationService {

    private final Context context;

    /**
     * Instantiates a new location service.
     *
     * @param context the context
     */
    public LocationService(Context context) {
        this.context = context;
    }

    /**
     * Schedule a service to monitor location at the background from a rollin service expressed by
     * its token.
     *
     * @param token The rollin_id of the rollin service.
     */
    public void scheduleServiceToMonitorLocation(String token) {
        Intent locationIntent = new Intent(context, CURService.class);
        locationIntent.putExtra("rollin_id", token);

        // FLAG_NO_CREATE only looks up an existing PendingIntent. Extras are ignored when
        // matching, so an alarm set for another rollin_id counts as already up and is not
        // replaced.
        boolean isAlarmUp = (PendingIntent.getService(context, 0, locationIntent,
                         PendingIntent.FLAG_NO_CREATE) != null);

        if (!isAlarmUp) {
            PendingIntent locationPendingIntent =
                    PendingIntent.getService(context, 0, locationIntent, 0);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // Fires at once, then every 300000 ms, which is 5 minutes, waking the device each
            // time.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                    300000, locationPendingIntent);
        }
    }

    /**
     * Remove a service to monitor location at the background from a rollin service expressed by
     * its token.
     *
     * @param token The rollin_id of the rollin service.
     */
    public void removeServiceScheduleToMonitorLocation(String token) {
        Intent locationIntent = new Intent(context, CURService.class);
        locationIntent.putExtra("rollin_id", token);

        // Builds a matching PendingIntent so cancel finds the alarm. Because extras are not
        // compared, this cancels the alarm whichever rollin_id it was set for.
        PendingIntent locationPendingIntent =
                PendingIntent.getService(context, 0, locationIntent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(locationPendingIntent);
        locationPendingIntent.cancel();

    }
}
