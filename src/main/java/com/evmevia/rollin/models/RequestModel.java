/*
 * Holds a seat request from a rolli for a rollin, with its status, seat count and room, and builds
 * the body for changing the request's status.
 */
package com.evmevia.rollin.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestModel {

    public String id;
    public String created_at;
    public String status;
    public Rolli rolli;
    public Rollin rollin;
    public int seat_count;

    public Room room;

    public static JSONObject createChangeStatusRequest(String requestId, String newStatus) {
        JSONObject result = new JSONObject();
        // As with the other builders, a null id or status drops that key.
        try {
            result.put("request_id", requestId);
            result.put("status", newStatus);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating change status request");
        }
        return result;
    }
}
