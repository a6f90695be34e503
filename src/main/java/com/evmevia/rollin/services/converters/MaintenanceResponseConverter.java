/*
 * Maps a JSON reply for a maintenance record onto callbacks. A true "error" flag routes the code
 * and detail to the error callback. Otherwise Gson binds the "result" object to Maintenance and
 * passes it to the success callback. Errors from org.json or Gson are reported as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MaintenanceRollinResponse;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.Maintenance;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final MaintenanceRollinResponse responseCallback;

    public MaintenanceResponseConverter(InternetErrorInterface errorCallback, MaintenanceRollinResponse responseCallback) {
        this.errorCallback = errorCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public void sendResponse(JSONObject response) {
        try {
            // Only an explicit true takes the error branch; "error":false followed by a successful
            // parse leads to the success callback.
            if (response.getBoolean("error")) {
                String code = response.getString("code");
                if (response.has("message")) {
                    errorCallback.responseError(code, response.getString("message"));
                } else if (response.has("messages")) {
                    errorCallback.responseError(code, response.getJSONArray("messages"));
                } else {
                    errorCallback.responseError(code, null);
                }
            } else {
                Gson gson = new Gson();
                // A "result" holding JSON null or an array makes getJSONObject throw, which is
                // reported as INTERNAL_ERROR, not as success with null.
                Maintenance maintenance = gson.fromJson(response.getJSONObject("result").toString(), Maintenance.class);

                responseCallback.successResponse(maintenance);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
