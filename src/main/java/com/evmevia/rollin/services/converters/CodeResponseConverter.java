/*
 * Reads a JSON reply for a confirmation code and calls back with the result. A true "error" flag
 * routes the code and detail to the error callback. Otherwise Gson binds the "result" object to
 * ConfirmationCode and hands it to the success callback. Missing keys or malformed JSON are turned
 * into INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.CodeRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.others.ConfirmationCode;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final CodeRollinResponse responseCallback;

    public CodeResponseConverter(InternetErrorInterface errorCallback, CodeRollinResponse responseCallback) {
        this.errorCallback = errorCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public void sendResponse(JSONObject response) {
        // A null response throws NullPointerException at the first read; this catch does not cover
        // it, so it reaches the caller.
        try {
            if (response.getBoolean("error")) {
                String code = response.getString("code");
                if (response.has("message")) {
                    errorCallback.responseError(code, response.getString("message"));
                } else if (response.has("messages")) {
                    errorCallback.responseError(code, response.getJSONArray("messages"));
                } else {
                    // With neither detail key present the detail is null, e.g.
                    // {"error":true,"code":"X"} gives responseError("X", null).
                    errorCallback.responseError(code, null);
                }
            } else {
                Gson gson = new Gson();
                ConfirmationCode confirmationCode = gson.fromJson(response.getJSONObject("result").toString(), ConfirmationCode.class);

                responseCallback.successResponse(confirmationCode);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
