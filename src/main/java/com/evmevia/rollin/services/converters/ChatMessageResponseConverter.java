/*
 * Maps a JSON reply for a single chat message onto callbacks. When "error" is true, the code and
 * detail go to the error callback. Otherwise Gson rebuilds the "result" object as a ChatMessage
 * and passes it to the success callback. Parse failures from either library are reported as
 * INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.ChatMessageRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.ChatMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final ChatMessageRollinResponse responseCallback;

    public ChatMessageResponseConverter(InternetErrorInterface errorCallback, ChatMessageRollinResponse responseCallback) {
        this.errorCallback = errorCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public void sendResponse(JSONObject response) {
        try {
            if (response.getBoolean("error")) {
                // getString throws when "code" is absent, so an error reply like {"error":true}
                // ends as INTERNAL_ERROR and no server code reaches the callback.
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
                // Gson reads JSON text, so the org.json object is written back out with toString
                // first; "result" must be an object, so an array or a missing key throws
                // JSONException.
                ChatMessage chatMessage = gson.fromJson(response.getJSONObject("result").toString(), ChatMessage.class);

                responseCallback.successResponse(chatMessage);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
