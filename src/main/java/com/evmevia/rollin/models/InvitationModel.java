/*
 * Holds an invitation with its status, linked room and rollin and seat count, and builds the body
 * for changing its status.
 */
package com.evmevia.rollin.models;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationModel {

    public String id;
    public String created_at;
    public String status;
    public Room room;
    public Rollin rollin;
    public int seat_count;

    public static JSONObject createChangeStatusRequest(String invitationId, String newStatus) {
        JSONObject result = new JSONObject();
        // A null id or status leaves that key out, since org.json removes a key that is put with
        // null.
        try {
            result.put("invitation_id", invitationId);
            result.put("status", newStatus);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating change status request");
        }
        return result;
    }
}
