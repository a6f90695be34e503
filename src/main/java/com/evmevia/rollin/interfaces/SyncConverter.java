package com.evmevia.rollin.interfaces;

import org.json.JSONObject;

/**
 * Converts a JSONObject synchronously into a value of type T.
 */
public interface SyncConverter<T> {
    T getResponse(JSONObject object);
}
