/*
 * Converts a JSON reply listing events into callback calls. A true "error" flag passes the code
 * and detail to the error callback. Otherwise Gson binds the "results" array into a List<Event>
 * for the success callback. Any JSONException or JsonSyntaxException raised along the way is
 * reported as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.EventsRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.Event;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsResponseConverter implements ResponseConverter {

    /**
     * Both callbacks are fixed at construction, so one converter always reports to the same pair
     * of receivers.
     */
    private final InternetErrorInterface errorCallback;
    private final EventsRollinResponse responseCallback;

    public EventsResponseConverter(InternetErrorInterface errorCallback, EventsRollinResponse responseCallback) {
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
                // With a plain List.class, Gson would fill the list with its own map objects; the
                // TypeToken carries the Event element type instead.
                Type listType = new TypeToken<List<Event>>() {
                }.getType();
                List<Event> results = gson.fromJson(response.getJSONArray("results").toString(), listType);

                responseCallback.successResponse(results);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
