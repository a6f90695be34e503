/*
 * Asks the backend whether the app is available. The reply goes to a MaintenanceResponseConverter,
 * which reports to the caller's callback and routes failures to the error callback kept by
 * RollinService.
 */
package com.evmevia.rollin.services;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MaintenanceRollinResponse;
import com.evmevia.rollin.services.converters.MaintenanceResponseConverter;
import com.evmevia.rollin.utils.RESTRollinRequest;

import org.json.JSONObject;

public class AppService extends RollinService {

    private static final String PATH_APP_AVAILABILITY = "https://backend.example/api/app/availability?XDEBUG_SESSION_START=PHPSTORM";

    public AppService(InternetErrorInterface errorCallback) {
        super(errorCallback);
    }

    public Cancelable getAvailability(MaintenanceRollinResponse callback) {
        MaintenanceResponseConverter converter = new MaintenanceResponseConverter(errorCallback, callback);

        RESTRollinRequest t = new RESTRollinRequest(PATH_APP_AVAILABILITY, false, true, converter);
        // Runs with an empty parameter array, so no body is built; the running request itself is
        // returned as the Cancelable handle.
        t.execute(new JSONObject[0]);
        return t;
    }
}
