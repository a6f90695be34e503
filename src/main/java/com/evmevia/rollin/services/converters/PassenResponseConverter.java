/*
 * Turns a JSON reply into a Rolli for the success callback, or into an error report. A true
 * "error" flag sends the code and detail to the error callback. Otherwise Gson binds the "result"
 * object to Rolli. JSONException and JsonSyntaxException both end as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.PassenRollinResponse;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.Rolli;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class PassenResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final PassenRollinResponse responseCallback;

    public PassenResponseConverter(InternetErrorInterface errorCallback, PassenRollinResponse responseCallback) {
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
                // Gson parses the text of "result", so org.json and Gson each make a pass over the
                // data; a value type mismatch inside it throws JsonSyntaxException.
                Rolli rolli = gson.fromJson(response.getJSONObject("result").toString(), Rolli.class);

                responseCallback.successResponse(rolli);
            }
        } catch (JSONException | JsonSyntaxException e) {
            // No detail comes with this code, so the callback cannot tell a missing key from
            // malformed content.
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
