/*
 * Converts a JSON reply listing request groups into callback calls. A true "error" flag passes the
 * code and detail to the error callback. Otherwise Gson binds the "results" array into a
 * List<RequestGroup> for the success callback. Any JSONException or JsonSyntaxException is
 * reported as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.RequestsGroupRollinResponse;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.RequestGroup;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestsGroupResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final RequestsGroupRollinResponse responseCallback;

    public RequestsGroupResponseConverter(InternetErrorInterface errorCallback, RequestsGroupRollinResponse responseCallback) {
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
                // A new Gson is built per call, so no parser state carries over between replies.
                Gson gson = new Gson();
                Type listType = new TypeToken<List<RequestGroup>>() {
                }.getType();
                // Each array element is bound to a RequestGroup; an element of the wrong shape,
                // such as a string, throws JsonSyntaxException.
                List<RequestGroup> results = gson.fromJson(response.getJSONArray("results").toString(), listType);

                responseCallback.successResponse(results);
            }
        } catch (JSONException | JsonSyntaxException e) {
            // For example, {"error":false} lacks "results", so getJSONArray throws and the caller
            // sees INTERNAL_ERROR with a null detail.
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
