/*
 * Builds the body for a password change, sending the current password under password and the new
 * one under new_password.
 */
package com.evmevia.rollin.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChange {

    public String oldPassword;
    public String newPassword;

    public static JSONObject createParameters(String oldPassword, String newPassword) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("password", oldPassword);
            jsonObject.put("new_password", newPassword);
        } catch (JSONException e) {
            // Unlike the other builders, a JSON error is only printed and the partly filled object
            // is still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
