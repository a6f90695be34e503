/*
 * Base for the service classes. It keeps the shared error callback and builds small JSON request
 * bodies from string key-value pairs.
 */
package com.evmevia.rollin.services;

import com.evmevia.rollin.interfaces.InternetErrorInterface;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RollinService {

    /**
     * Final, so it is set once in the constructor, and subclasses hand it to their converters as
     * the default.
     */
    protected final InternetErrorInterface errorCallback;

    public RollinService(InternetErrorInterface errorCallback) {
        this.errorCallback = errorCallback;
    }

    public static JSONObject createKeyValueRequest(String key, String value) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put(key, value);
        } catch (JSONException e) {
            // Rethrows unchecked with only a message, so callers need no try block, and the
            // original exception is not attached.
            throw new RuntimeException("Error when converting key value parameter to json");
        }
        return parameters;
    }

    /**
     * Each pair puts element 0 as key and element 1 as value. A repeated key keeps the last value,
     * and no pairs give an empty object.
     */
    public static JSONObject createKeyValueRequest(String[]... params) {
        JSONObject parameters = new JSONObject();
        try {
            for (String[] param : params) {
                parameters.put(param[0], param[1]);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting key value parameter to json");
        }
        return parameters;
    }

}
