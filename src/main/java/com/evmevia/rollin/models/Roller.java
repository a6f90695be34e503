/*
 * Extends Rolli with a captain score, vehicle and bank account, and builds the bodies for a rollin
 * invitation and for scoring a captain.
 */
package com.evmevia.rollin.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Roller extends Rolli {

    public float score_captain;
    public VehicleInfo vehicle;
    public Account account;

    public static JSONObject createRollinInvitation(String roomId, String rollinId, int seatCount) {
        JSONObject result = new JSONObject();
        try {
            // All three keys are put directly; a null roomId or rollinId drops that key.
            result.put("room_id", roomId);
            result.put("rollin_id", rollinId);
            result.put("seat_count", seatCount);

        } catch (JSONException e) {
            throw new RuntimeException("Error when creating rolli request");
        }
        return result;
    }

    public static JSONObject createScoreCaptainRequest(String rollinId, float score) {
        JSONObject result = new JSONObject();
        try {
            result.put("rollin_id", rollinId);
            // The float is widened to double, so 4.5f goes out as 4.5 but 4.1f as
            // 4.099999904632568.
            result.put("score", score);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating captain score request");
        }
        return result;
    }
}
