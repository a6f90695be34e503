/*
 * Converts a JSON reply listing payments into callback calls. A true "error" flag sends the code
 * and detail to the error callback. Otherwise Gson binds the "results" array into a List<Payment>
 * for the success callback. Failures from either JSON library are reported as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.PaymentsRollinResponse;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.Payment;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final PaymentsRollinResponse responseCallback;

    public PaymentsResponseConverter(InternetErrorInterface errorCallback, PaymentsRollinResponse responseCallback) {
        this.errorCallback = errorCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public void sendResponse(JSONObject response) {
        try {
            if (response.getBoolean("error")) {
                String code = response.getString("code");
                // For example, {"error":true,"code":"X","message":"m"} gives
                // responseError("X","m"). A reply with both "message" and "messages" passes only
                // "message".
                if (response.has("message")) {
                    errorCallback.responseError(code, response.getString("message"));
                } else if (response.has("messages")) {
                    errorCallback.responseError(code, response.getJSONArray("messages"));
                } else {
                    errorCallback.responseError(code, null);
                }
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Payment>>() {
                }.getType();
                // The TypeToken supplies List<Payment> as the target type; an empty "results"
                // array yields an empty list.
                List<Payment> results = gson.fromJson(response.getJSONArray("results").toString(), listType);

                responseCallback.successResponse(results);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
