/*
 * Robolectric shadow of the Play services fused location client: a request reads the platform
 * LocationManager's last known GPS location and hands it to the callback later, on the main
 * looper; removing updates does nothing.
 */
package com.evmevia.rollin.support;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

/**
 * The phone's fused location (Google Play services): each update request is answered once, on the
 * main thread, with the phone's GPS location as the test sets it through Robolectric's
 * ShadowLocationManager (setLastKnownLocation).
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        final Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Posted rather than called, so the callback runs only when the test idles the main
        // looper, after this method has returned; the request and looper arguments are ignored.
        new Handler(Looper.getMainLooper()).post(() -> callback.onLocationResult(
                LocationResult.create(fix == null ? Collections.<Location>emptyList() : Collections.singletonList(fix))));
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        // Nothing is cancelled here, so a result already posted but not yet run still reaches the
        // callback.
        return Tasks.forResult(null);
    }
}
