/*
 * Uploads one location fix for the rollin whose id arrives in the "rollin_id" extra, then stops
 * listening. Once fine-location permission is granted, onStartCommand asks the fused provider for
 * updates, and the first result sends the fix through TravelService together with any coordinates
 * TrackDBHelper holds for that id. A successful send truncates those stored rows, and a failed one
 * stores the current fix so a later start can resend it. The field lastLocation is shared between
 * the location callback and both response paths. onDestroy cancels any request still in flight.
 */
package com.evmevia.rollin;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.NotSendLocation;
import com.evmevia.rollin.services.LocationService;
import com.evmevia.rollin.services.TrackDBHelper;
import com.evmevia.rollin.services.TravelService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

public class CURService extends Service implements InternetErrorInterface {

    private String rollinId;
    private TravelService travelService;
    private FusedLocationProviderClient mFusedLocationClient;
    private Cancelable task;
    private Location lastLocation;

    /**
     * The upload carried every stored row, so they are dropped, and lastLocation is cleared so a
     * later responseError cannot store the same fix again.
     */
    private final SimpleRollinResponse response = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            lastLocation = null;
            TrackDBHelper dbHelper;
            dbHelper = new TrackDBHelper(CURService.this);
            dbHelper.truncate(rollinId);
            Log.i("location sent", "Location was sent for CUR rollin");
        }
    };


    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the newest fix of the batch is used.
            Location location = locationResult.getLastLocation();
            if (location != null) {
                lastLocation = location;
                TrackDBHelper dbHelper;
                dbHelper = new TrackDBHelper(CURService.this);
                List<NotSendLocation> list = dbHelper.extractCoordinates(rollinId);
                // With nothing stored, the single-point overload is used; otherwise the current
                // fix is appended with the current timestamp and everything is sent as one batch.
                if (list.isEmpty()) {
                    task = travelService.sendLocation(rollinId, location, response);
                } else {
                    list.add(new NotSendLocation(location, TrackDBHelper.convertNow()));
                    task = travelService.sendLocation(rollinId, list, response);
                }
            }
            // Updates are removed after the first result, even when it carries no location, so
            // each start sends at most one upload.
            mFusedLocationClient.removeLocationUpdates(this);
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // Losing availability stops the service, and onDestroy then removes updates and
            // cancels any pending upload.
            if (!locationAvailability.isLocationAvailable()) {
                stopSelf();
            }
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the permission nothing is requested and rollinId stays unset.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            rollinId = intent.getStringExtra("rollin_id");
            LocationRequest locationRequest = LocationRequest.create()
                    .setInterval(10000)
                    .setFastestInterval(5000)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // With a null looper the callback runs on the calling thread's looper, which here is
            // the main thread.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both are created here because onStartCommand and the callbacks rely on them already
        // existing.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        travelService = new TravelService(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void responseError(String type, Object errorObject) {
        Log.i("failed to sent location", errorObject == null ? "no response" : errorObject.toString());
        // An error of type "FINISHED" ends tracking for this rollin: it drops the stored rows,
        // removes the monitoring schedule and stops the service.
        if ("FINISHED".equals(type)) {
            TrackDBHelper dbHelper;
            dbHelper = new TrackDBHelper(CURService.this);
            dbHelper.truncate(rollinId);
            new LocationService(this).removeServiceScheduleToMonitorLocation(rollinId);
            stopSelf();
            return;
        }
        // On any other error the unsent fix is stored for the next run, and the field is cleared
        // so a second error cannot insert it twice.
        if (lastLocation != null) {
            TrackDBHelper dbHelper;
            dbHelper = new TrackDBHelper(CURService.this);
            dbHelper.insertCoordinate(lastLocation, rollinId);
            this.lastLocation = null;
        }
    }

    @Override
    public void onDestroy() {
        // No fix may have arrived yet, so updates could still be active and are removed here.
        mFusedLocationClient.removeLocationUpdates(locationCallback);
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }
}
