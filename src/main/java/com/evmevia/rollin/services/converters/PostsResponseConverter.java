/*
 * Handles a JSON reply for posts. A true "error" flag routes the code and detail to the error
 * callback. Otherwise Gson binds the single "result" object to Posts and gives it to the success
 * callback. JSONException and JsonSyntaxException are both reported as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.PostsRollinResponse;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.Posts;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostsResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final PostsRollinResponse responseCallback;

    public PostsResponseConverter(InternetErrorInterface errorCallback, PostsRollinResponse responseCallback) {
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
                // Posts is read from the object "result", not from a "results" array, so a reply
                // shaped like those for the list converters throws here.
                Posts posts = gson.fromJson(response.getJSONObject("result").toString(), Posts.class);

                responseCallback.successResponse(posts);
            }
        } catch (JSONException | JsonSyntaxException e) {
            // The error callback gets null as the detail here, the same as for an error reply that
            // lacks every detail key.
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
