/*
 * Holds a name/id pair for list entries and builds the city lookup bodies, which send the typed
 * text under q.
 */
package com.evmevia.rollin.models.others;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represent an item for list
 */
public class Item {
    public String name;
    public String id;

    public static JSONObject getCityRequest(String input, boolean activeRoute) {
        JSONObject res = new JSONObject();
        try {
            res.put("q", input);
            // active is written only when activeRoute is true, never as false.
            if (activeRoute) {
                res.put("active", true);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating city request");
        }
        return res;
    }

    /**
     * Always marks the query with to=true and ties it to the origin through city_from_id.
     */
    public static JSONObject getCityFromOriginRequest(String input, String originId) {
        JSONObject res = new JSONObject();
        try {
            res.put("q", input);
            res.put("to", true);
            res.put("city_from_id", originId);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating city from origin request");
        }
        return res;
    }
}
