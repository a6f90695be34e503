/*
 * Converts a JSON reply carrying a list of chat messages into callback calls. A true "error" flag
 * sends the code and detail to the error callback. Otherwise the "results" array becomes a
 * List<ChatMessage> for the success callback. JSONException and JsonSyntaxException both end in
 * the error callback with the fixed code INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.ChatMessagesRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.ChatMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessagesConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final ChatMessagesRollinResponse responseCallback;

    public ChatMessagesConverter(InternetErrorInterface errorCallback, ChatMessagesRollinResponse responseCallback) {
        this.errorCallback = errorCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public void sendResponse(JSONObject response) {
        try {
            if (response.getBoolean("error")) {
                String code = response.getString("code");
                // The detail is picked in this order: "message", then "messages", then none. For
                // example, {"error":true,"code":"X","messages":["a","b"]} gives responseError("X",
                // that array).
                if (response.has("message")) {
                    errorCallback.responseError(code, response.getString("message"));
                } else if (response.has("messages")) {
                    errorCallback.responseError(code, response.getJSONArray("messages"));
                } else {
                    errorCallback.responseError(code, null);
                }
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<ChatMessage>>() {
                }.getType();
                // An empty "results" array yields an empty list, which is passed on as success; an
                // element of the wrong shape throws JsonSyntaxException.
                List<ChatMessage> results = gson.fromJson(response.getJSONArray("results").toString(), listType);

                responseCallback.successResponse(results);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
