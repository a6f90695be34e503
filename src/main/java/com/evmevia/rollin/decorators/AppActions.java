/*
 * Base activity that, on each start, loads the last acknowledged maintenance id from default
 * shared preferences and asks AppService for the current availability. A response whose id differs
 * from the stored one shows a maintenance dialog under the "maintenance_app" tag and clears
 * maintenanceReady. Closing that dialog saves the id and sets the flag again. Subclasses read the
 * protected flag to hold back their own dialogs while a notice is pending, and onStop cancels the
 * request.
 */
package com.evmevia.rollin.decorators;

import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.evmevia.rollin.fragments.dialogs.MaintenanceFragment;
import com.evmevia.rollin.interfaces.AccountMenu;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.MaintenanceRollinResponse;
import com.evmevia.rollin.models.Maintenance;
import com.evmevia.rollin.services.AppService;

/**
 * Acciones globales para todo el proyecto
 */
public abstract class AppActions
        extends AppCompatActivity
        implements AccountMenu {
    private Cancelable appTask; //ASYNCTASK - servicio para obtener la respuesta del GetAvailibility
    /**
     * Starts true, so until a response clears it subclasses act as if no maintenance is pending.
     */
    protected boolean maintenanceReady = true; //boolean que indica si existe un mantenimiento existente o no
    private String maintenanceId; //String id del mantenimiento
    private AppService appService = new AppService(this);


    @Override
    protected void onStart() {
        super.onStart();
        // The "-1" default means no notice has been acknowledged yet, so any non-null response id
        // other than "-1" counts as new.
        maintenanceId= PreferenceManager.getDefaultSharedPreferences(this).getString("maintenance_id", "-1");
        appTask = appService.getAvailability(response);
    }

    private final MaintenanceRollinResponse response = new MaintenanceRollinResponse() {
        @Override
        public void successResponse(Maintenance m) {
            // A null or already acknowledged id sets the flag back to true; for example, stored
            // "7" and response "7" shows nothing.
            if (m.id!=null && !maintenanceId.equals(m.id)){
                maintenanceId = m.id;
                maintenanceReady = false;
                MaintenanceFragment maintenance = (MaintenanceFragment)
                        getSupportFragmentManager()
                                .findFragmentByTag("maintenance_app");
                // Reuses a dialog already registered under the tag instead of stacking a second
                // one; the listener is set in both cases so it points at this activity.
                if (maintenance==null){
                    maintenance = MaintenanceFragment.getInstance(m);
                    maintenance.show(
                            getSupportFragmentManager(),
                            "maintenance_app"
                    );
                }
                maintenance.setMaintenanceListener(maintenanceListener);
            }else{
                maintenanceReady=true;
            }
        }
    };

    private final MaintenanceFragment.MaintenanceListener maintenanceListener =
            new MaintenanceFragment.MaintenanceListener() {
                @Override
                public void onCloseMaintenance() {
                    // The id is saved only here, so a notice that is never closed is shown again
                    // on the next start.
                    PreferenceManager.getDefaultSharedPreferences(AppActions.this)
                            .edit()
                            .putString("maintenance_id",maintenanceId)
                            .apply();
                    maintenanceReady = true;
                }
            };


    //al parar la app
    @Override
    protected void onStop() {
        if (appTask!=null){
            appTask.cancel(true);
        }

        super.onStop();
    }





}
