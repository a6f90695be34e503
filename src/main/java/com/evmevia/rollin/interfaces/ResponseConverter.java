package com.evmevia.rollin.interfaces;

import org.json.JSONObject;

/**
 * Receives a raw JSONObject response to pass along.
 */
public interface ResponseConverter {
    void sendResponse(JSONObject obj);
}
