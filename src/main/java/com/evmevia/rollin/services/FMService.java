/*
 * Receives Firebase push messages. While the app has a running activity it shows a notification
 * and broadcasts chat messages, then it hands the data of every push to processData. processData
 * acts on the first recognised key: it adds a ride to the calendar, starts or stops periodic
 * location monitoring, or stores a pending score in the default SharedPreferences. Broadcasts go
 * through a LocalBroadcastManager made in onCreate, so listeners must register with that same
 * manager in this process.
 */
package com.evmevia.rollin.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.evmevia.rollin.R;
import com.evmevia.rollin.RollinApplication;
import com.evmevia.rollin.SplashActivity;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.utils.RollinUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

/**
 * The push receiving service.
 */
public class FMService extends FirebaseMessagingService {

    //the broadcast manager that allows to have listeners from other components like an activity
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The framework calls onCreate before it delivers any message, so onMessageReceived can
        // reuse this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        RollinApplication app = (RollinApplication) getApplication();
        Map<String, String> data = remoteMessage.getData();
        // A notification is shown only while some activity runs, the push carries no score
        // keys and it has a notification part. Score pushes are only stored by processData.
        if(app.isRunningSomeActivities() && !data.containsKey("score_captain") && !data.containsKey("score_partner")){
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                sendNotification(notification.getTitle(), notification.getBody());
            }

            // Boolean.parseBoolean is true only for the text "true" in any case, so a missing or
            // different value sends no broadcast.
            if(data.containsKey("has_message") && Boolean.parseBoolean(data.get("has_message"))) {
                //we notify using broadcast the received message.
                Intent intent = new Intent("com.evmevia.rollin.messages");
                intent.putExtra("message", data.get("message"));
                intent.putExtra("rollin_id", data.get("rollin_id"));
                broadcastManager.sendBroadcast(intent);
            }
        }
        // Runs for every push, including those that arrive with no activity running or that carry
        // score keys.
        processData(this, data);
    }

    /**
     * Process push notification data.
     *
     * @param applicationData   Push data dictionary.
     */
    public static void processData(Context context, Map<String, String> applicationData) {
        // Keys are tested in this order and only the first one present is handled, so a push
        // carrying both rollin and location only adds the calendar entry.
        if (applicationData.containsKey("rollin")) {
            String cityFrom = applicationData.get("cityFrom");
            String cityTo = applicationData.get("cityTo");
            Rollin rollin = new Gson().fromJson(applicationData.get("rollin"), Rollin.class);
            RollinUtils.addRollinToCalendar(context, rollin, cityFrom, cityTo);
        }
        else if (applicationData.containsKey("location")) {
            // Any value other than true, including a missing one, removes the schedule for that
            // rollin_id.
            boolean locationMonitorActive = Boolean.parseBoolean(applicationData.get("location"));
            String token = applicationData.get("rollin_id");
            LocationService locationService = new LocationService(context.getApplicationContext());
            if (locationMonitorActive) {
                locationService.scheduleServiceToMonitorLocation(token);
            }
            else {
                locationService.removeServiceScheduleToMonitorLocation(token);
            }
        }
        else if (applicationData.containsKey("score_captain")) {
            String rollinId = applicationData.get("rollin_id");
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = shared.edit();
            // Only one rollin id is kept, so a later score push overwrites the earlier one.
            editor.putString("rollin_captain_score", rollinId).apply();
        }
        else if (applicationData.containsKey("score_partner")) {
            String rollinId = applicationData.get("rollin_id");
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = shared.edit();
            // Partner scores also keep the cities, read from city_from and city_to rather than the
            // cityFrom and cityTo keys that calendar pushes use.
            editor.putString("rollin_partner_score", rollinId)
                .putString("city_from", applicationData.get("city_from"))
                .putString("city_to", applicationData.get("city_to")).apply();
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent; tapping the
        // notification opens SplashActivity with FLAG_ACTIVITY_CLEAR_TOP.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
