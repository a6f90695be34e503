/*
 * Turns one parsed JSON reply into a call on one of two callbacks. A true "error" flag passes the
 * server's code and any detail to the error callback. Otherwise Gson binds the "results" array
 * into a list of Advertising for the success callback. Parse failures from either library are
 * folded into the error callback as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.AdvertisingRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.Advertising;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final AdvertisingRollinResponse responseCallback;

    public AdvertisingResponseConverter(InternetErrorInterface errorCallback, AdvertisingRollinResponse responseCallback) {
        this.errorCallback = errorCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public void sendResponse(JSONObject response) {
        try {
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
                // The anonymous TypeToken subclass keeps the element type List<Advertising>, which
                // erasure would drop, so Gson builds Advertising objects rather than generic maps.
                Type listType = new TypeToken<List<Advertising>>() {
                }.getType();
                List<Advertising> results = gson.fromJson(response.getJSONArray("results").toString(), listType);

                responseCallback.successResponse(results);
            }
        } catch (JSONException | JsonSyntaxException e) {
            // The caught exception is dropped, so the callback sees only this fixed code with a
            // null detail, e.g. when "results" is missing or holds a non-array value.
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
