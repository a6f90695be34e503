// Stand-in for Firebase Messaging's service (no support-era version served): hands each start intent's push to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * No push server reaches this device, so a push arrives as a start intent (action
 * com.google.firebase.MESSAGING_EVENT) whose extras are the message; see RemoteMessage. The extra
 * message_type = deleted_messages tells instead that pending pushes were dropped.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "deleted_messages".equals(intent.getStringExtra("message_type"))) {
            onDeletedMessages();
        } else if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
