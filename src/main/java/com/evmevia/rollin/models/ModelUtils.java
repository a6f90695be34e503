/*
 * Shared helper for the request builders: put adds a string key only when its value is not null.
 */
package com.evmevia.rollin.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelUtils {

    public static void put(JSONObject jsonObject, String key, String value) throws JSONException {
        if (value != null) {
            jsonObject.put(key, value);
        }
    }
}
