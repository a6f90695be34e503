/*
 * Turns a JSON reply for extra info into callback calls. A true "error" flag routes the code and
 * detail to the error callback. Otherwise Gson binds the "result" object to ExtraInfo for the
 * success callback. Failures while reading JSON in either library are reported as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.ExtraInfoRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.others.ExtraInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraInfoResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final ExtraInfoRollinResponse responseCallback;

    public ExtraInfoResponseConverter(InternetErrorInterface errorCallback, ExtraInfoRollinResponse responseCallback) {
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
                    // Here "messages" is read as a JSON object, so a reply whose "messages" is an
                    // array throws and is reported as INTERNAL_ERROR rather than passed on.
                    errorCallback.responseError(code, response.getJSONObject("messages"));
                } else {
                    errorCallback.responseError(code, null);
                }
            } else {
                Gson gson = new Gson();
                // The "result" object goes through toString because Gson reads JSON text, not
                // org.json objects.
                ExtraInfo extraInfo = gson.fromJson(response.getJSONObject("result").toString(), ExtraInfo.class);

                responseCallback.successResponse(extraInfo);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
