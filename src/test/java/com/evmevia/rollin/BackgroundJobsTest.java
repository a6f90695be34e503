/*
 * Tests the app's background paths by feeding them input directly: App.push delivers push
 * payloads, Robolectric builds and starts FIIDService and CURService, and the tours and the
 * calendar are reached through the UI. Results are read from shadows of NotificationManager,
 * AlarmManager and LocationManager, and from default shared preferences, TrackDBHelper, the
 * DeviceCalendar fake and the backend. The tracking test switches HttpService off and on again to
 * make the phone offline and back online.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmevia.rollin.services.FIIDService;
import com.evmevia.rollin.services.HttpService;
import com.evmevia.rollin.services.TrackDBHelper;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.DeviceCalendar;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Opened;
import com.evmevia.rollin.support.ShadowFusedLocationProviderClient;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Trips;
import com.evmevia.rollin.support.Ui;
import com.evmevia.rollin.utils.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.toptas.fancyshowcase.FancyShowCaseView;

/** Job 53: push messages, push token, trip tracking, tours, device calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
public class BackgroundJobsTest {

    // The Robolectric application, used to reach system services and their shadows.
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void pushesNotifyHandChatToTheOpenChatStoreRatingsAndStartOrStopTracking() {
        // Passing null instead of the one-slot array other tests use means this test does not keep
        // the backend user.
        App.startLoggedIn(null, "Nora");
        List<Intent> chat = new ArrayList<>();
        // Collects local broadcasts with the messages action, which is what an open chat screen
        // would receive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chat.add(intent);
            }
        }, new IntentFilter("com.evmevia.rollin.messages"));

        // Arguments are key, value pairs of the push data; has_message with a message body both
        // notifies and broadcasts.
        App.push("gcm.notification.title", "Nuevo mensaje", "gcm.notification.body", "Ya salgo",
                "has_message", "true", "message", "{\"message\":\"Ya salgo\"}", "rollin_id", "7");
        // The notification is read at id 0 and must be on channel "1".
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("1", shown.getChannelId());
        assertEquals("Nuevo mensaje", shadowOf(shown).getContentTitle());
        assertEquals("Ya salgo", shadowOf(shown).getContentText());
        assertEquals(1, chat.size());
        assertEquals("7", chat.get(0).getStringExtra("rollin_id"));

        // A rating push only records what is to be rated: no notification.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        App.push("score_captain", "true", "rollin_id", "8");
        assertEquals("8", PreferenceManager.getDefaultSharedPreferences(app).getString("rollin_captain_score", null));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Tracking on: CURService every five minutes; tracking off: the alarm is gone.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        App.push("gcm.notification.title", "Viaje", "gcm.notification.body", "Comenzó", "location", "true", "rollin_id", "9");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The repeat interval 300000 ms is 5 × 60 × 1000, that is, five minutes.
        assertEquals(300000, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(CURService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("9", shadowOf(alarm.operation).getSavedIntent().getStringExtra("rollin_id"));
        // The same rollin with location "false" must cancel the alarm, so none is left.
        App.push("gcm.notification.title", "Viaje", "gcm.notification.body", "Terminó", "location", "false", "rollin_id", "9");
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void newPushTokenIsSentForALoggedInUser() {
        App.startLoggedIn(null, "Tomas");
        // Clears the sync flag, so the wait below proves the service sent the token and set the
        // flag again.
        AppState.getInstance().setPushSyncState(false);
        // Flags 0 and start id 1, as for one ordinary start.
        Robolectric.buildService(FIIDService.class).create().startCommand(0, 1);
        Await.until(() -> AppState.getInstance().isPushTokenSync());
    }

    @Test
    public void tripTrackingSendsFixesKeepsFailedOnesForABatchAndStopsWhenFinished() {
        // One-slot array that startLoggedIn fills with the backend user.
        Backend.User[] driver = new Backend.User[1];
        App.startLoggedIn(driver, "Camilo");
        Trips.completeDriver(driver[0]);
        Backend.User passenger = Trips.passenger("Pilar");
        String rollinId = Trips.trip(driver[0], passenger, false);
        // Opens the same store that CURService writes kept fixes to.
        TrackDBHelper tracks = new TrackDBHelper(app);

        // The phone is offline: the fix is kept.
        HttpService.uninitialize();
        track(rollinId, 6.2442, -75.5812);
        Await.until(() -> tracks.extractCoordinates(rollinId).size() == 1);
        HttpService.initialise(app);

        // Back online: the kept fix and the new one go together, and the store is emptied.
        track(rollinId, 6.2500, -75.5700);
        Await.until(() -> tracks.extractCoordinates(rollinId).isEmpty());

        // The trip ends: the next fix is answered FINISHED and tracking stops.
        new com.evmevia.rollin.services.LocationService(app).scheduleServiceToMonitorLocation(rollinId);
        Backend.call("POST", Trips.C + "/rollin/start", Backend.json("rollin_id", rollinId), driver[0]);
        Backend.call("POST", Trips.C + "/rollin/end", Backend.json("rollin_id", rollinId), driver[0]);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getNextScheduledAlarm() != null);
        track(rollinId, 6.2600, -75.5600);
        // The service's FINISHED answer is what removes the alarm.
        Await.until(() -> alarms.getNextScheduledAlarm() == null);
        assertTrue(tracks.extractCoordinates(rollinId).isEmpty());
    }

    @Test
    public void vehicleTourShowsItsTwoStepsInOrderOnlyTheFirstTime() {
        MainActivity main = App.startLoggedIn(null, "Elena");
        AccountJobsTest.openAccount(main);
        main.findViewById(R.id.frg_accopt_vehicle_info).performClick();
        // Gives the tour time to appear before its title is read.
        Nav.idle(1600);
        assertEquals(main.getString(R.string.tour_vehicle_photo_help), tourTitle(main));

        // A tap moves on: the screen scrolls down to the documents and the second step appears.
        tourOverlay(main).performClick();
        Nav.idle(600);
        assertEquals(main.getString(R.string.tour_vehicle_document_help), tourTitle(main));
        // The shown flag is still false after the first step; it is set only when the last step is
        // dismissed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("vehicle_info_shown", false));
        tourOverlay(main).performClick();
        // The second tap closes the tour, so no overlay remains on the window.
        assertNull(tourOverlay(main));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("vehicle_info_shown", false));

        // The next start of the app shows the vehicle screen without the tour.
        MainActivity again = App.startFromSplash();
        AccountJobsTest.openAccount(again);
        again.findViewById(R.id.frg_accopt_vehicle_info).performClick();
        // Waits much longer than the first time, so that a late tour would also be caught.
        Nav.idle(3000);
        assertNull(tourOverlay(again));
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    public void activeRollinGoesOnceIntoThePhoneCalendarAndLeavesItWhenCancelled() throws Exception {
        // The fake calendar is installed before the app starts, so the app's calendar writes land
        // in it.
        DeviceCalendar calendar = DeviceCalendar.install();
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Lucia");
        // Both calendar permissions are granted, because the app reads and writes events.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        Trips.completeDriver(me[0]);
        JSONObject rollin = MyRollinsJobsTest.publishRollin(me[0], "Salgo de Usaquén", 3);

        RecyclerView list = MyRollinsJobsTest.openMyRollins(main);
        Ui.awaitText(list, "Salgo de Usaquén");
        assertEquals(1, calendar.events().size());
        ContentValues event = calendar.events().get(0);
        assertEquals(DeviceCalendar.CALENDAR_ID, (long) event.getAsLong(Events.CALENDAR_ID));
        assertEquals("Salgo de Usaquén", event.getAsString(Events.DESCRIPTION));
        assertTrue(event.getAsString(Events.TITLE).startsWith("Rollin "));
        // rollin_date is parsed with this pattern in the default time zone, and the event must
        // start at that instant.
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(rollin.optString("rollin_date")).getTime();
        assertEquals(start, (long) event.getAsLong(Events.DTSTART));
        // The event lasts one hour, which is 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(start + 3_600_000, (long) event.getAsLong(Events.DTEND));

        // Opening my rollins again adds nothing.
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_my_account);
        Nav.idle(300);
        list = MyRollinsJobsTest.openMyRollins(main);
        Ui.awaitText(list, "Salgo de Usaquén");
        assertEquals(1, calendar.events().size());

        // Cancelling the rollin takes it out of the calendar.
        MyRollinsJobsTest.rowWith(list, "Salgo de Usaquén").performClick();
        Opened<RollinActivity> detail = new Opened<>();
        Ui.chooseMenu(detail.activity, R.id.rollin_menu_remove);
        detail.returnTo(main);
        Ui.tapDialog(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitText(main, "Rollin cancelado");
        assertTrue(calendar.events().isEmpty());
    }

    /** The tour overlay on the activity's window, or null. */
    private static FancyShowCaseView tourOverlay(android.app.Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FancyShowCaseView) {
                return (FancyShowCaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static String tourTitle(android.app.Activity activity) {
        FancyShowCaseView overlay = tourOverlay(activity);
        assertTrue("no tour on screen", overlay != null);
        // The overlay's first child is taken to be the TextView that holds the step title.
        return String.valueOf(((TextView) overlay.getChildAt(0)).getText());
    }

    /** The phone is at lat/lon when the alarm starts CURService for the rollin. */
    private void track(String rollinId, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Robolectric.buildService(CURService.class, new Intent(app, CURService.class).putExtra("rollin_id", rollinId))
                .create().startCommand(0, 1);
        Nav.idle(100);
    }
}
