/*
 * Handles a JSON reply for a credential. If "error" is true, the code and detail are given to the
 * error callback. Otherwise Gson binds the "result" object to Credential and gives it to the
 * success callback. Parse failures from both org.json and Gson become a single INTERNAL_ERROR
 * call.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.CredentialRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.others.Credential;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final CredentialRollinResponse responseCallback;

    public CredentialResponseConverter(InternetErrorInterface errorCallback, CredentialRollinResponse responseCallback) {
        this.errorCallback = errorCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public void sendResponse(JSONObject response) {
        try {
            // A reply with no "error" key, or with a non-boolean one, throws here and is reported
            // as INTERNAL_ERROR.
            if (response.getBoolean("error")) {
                String code = response.getString("code");
                // "message" is read first; an error carrying just "messages" passes that array on.
                if (response.has("message")) {
                    errorCallback.responseError(code, response.getString("message"));
                } else if (response.has("messages")) {
                    errorCallback.responseError(code, response.getJSONArray("messages"));
                } else {
                    errorCallback.responseError(code, null);
                }
            } else {
                Gson gson = new Gson();
                // Gson leaves Credential fields at their Java defaults when "result" lacks the
                // matching keys, so a sparse object still counts as success.
                Credential credential = gson.fromJson(response.getJSONObject("result").toString(), Credential.class);

                responseCallback.successResponse(credential);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
