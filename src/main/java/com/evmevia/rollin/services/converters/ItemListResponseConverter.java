/*
 * Turns a JSON reply listing items into callback calls. A true "error" flag sends the code and a
 * detail to the error callback. Otherwise Gson binds the "results" array into a List<Item> for the
 * success callback. Parse failures in either library become INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ItemListRollinResponse;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.others.Item;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemListResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final ItemListRollinResponse responseCallback;

    public ItemListResponseConverter(InternetErrorInterface errorCallback, ItemListRollinResponse responseCallback) {
        this.errorCallback = errorCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public void sendResponse(JSONObject response) {
        try {
            if (response.getBoolean("error")) {
                String code = response.getString("code");
                // The detail is picked in this order: "fields" (an object), then "message", then
                // "messages", then null. For example, a reply with both "fields" and "message"
                // passes only the fields object.
                if (response.has("fields")) {
                    errorCallback.responseError(code, response.getJSONObject("fields"));
                } else if (response.has("message")) {
                    errorCallback.responseError(code, response.getString("message"));
                } else if (response.has("messages")) {
                    errorCallback.responseError(code, response.getJSONArray("messages"));
                } else {
                    errorCallback.responseError(code, null);
                }
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Item>>() {
                }.getType();
                // The TypeToken keeps the Item element type past erasure; a "results" value that
                // is not an array throws JSONException.
                List<Item> results = gson.fromJson(response.getJSONArray("results").toString(), listType);

                responseCallback.successResponse(results);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
