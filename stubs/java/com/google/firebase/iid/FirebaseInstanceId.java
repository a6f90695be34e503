// Stand-in for Firebase Instance ID (no support-era version served): a push token generated and kept on the device.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * There is no push server here, so the token is a random one made on first use and kept in
 * preferences. Making it starts the app's FirebaseInstanceIdService (declared with the
 * com.google.firebase.INSTANCE_ID_EVENT action), whose onTokenRefresh then runs.
 */
public class FirebaseInstanceId {
    private static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    /**
     * Like the library, it needs no context: getToken finds the running application itself.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * @return the token, or null when no application is running yet.
     */
    public synchronized String getToken() {
        Context context = currentApplication();
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
            notifyTokenRefresh(context);
        }
        return token;
    }

    private static void notifyTokenRefresh(Context context) {
        Intent intent = new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName());
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            return;
        }
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            // A background app may not start services; the token is still stored and returned.
            Log.w("FirebaseInstanceId", "token refresh not delivered", e);
        }
    }

    private static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
