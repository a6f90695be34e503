/*
 * Builds the JSON bodies for phone lookup, code validation, password login and token refresh, and
 * holds access and refresh tokens with their lifetime. The login and refresh bodies both carry the
 * installation id from the AppState singleton, so that state must be ready before they are built.
 */
package com.evmevia.rollin.models.others;

import android.os.Build;

import com.evmevia.rollin.utils.AppState;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class Credential {

    public String access_token;
    public String refresh_token;
    public long expires_in;

    /**
     * Each of the two small builders writes a single key; a JSONException becomes a
     * RuntimeException.
     */
    public static JSONObject getRequestPhoneSearch(String phone) {
        JSONObject res = new JSONObject();
        try {
            res.put("phone", phone);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting login parameter to json");
        }
        return res;
    }

    public static JSONObject getRequestCodeValidation(String code) {
        JSONObject res = new JSONObject();
        try {
            res.put("code", code);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting login parameter to json");
        }
        return res;
    }

    /**
     * Login body with grant_type password. device_description joins manufacturer, product and
     * model with " / ", push_token comes from Firebase, and the facebook flag is written only when
     * true, never as false.
     */
    public static JSONObject getRequestTokenParameters(String clientId, String clientSecret, String username, String password, boolean facebook) {
        JSONObject res = new JSONObject();
        try {
            res.put("installation_id", AppState.getInstance().getInstallationId());
            res.put("device_description", Build.MANUFACTURER + " / " + Build.PRODUCT + " / " + Build.MODEL);
            res.put("push_token", FirebaseInstanceId.getInstance().getToken());
            res.put("client_id", clientId);
            res.put("client_secret", clientSecret);
            res.put("username", username);
            res.put("password", password);
            if (facebook) {
                res.put("facebook", true);
            }
            res.put("grant_type", "password");
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting login parameter to json");
        }
        return res;
    }

    /**
     * Refresh body with grant_type refresh_token; facebook_token and facebook=true are added
     * together, and only for a non-null facebookToken.
     */
    public static JSONObject getRequestRefreshTokenParameters(String clientId, String clientSecret, String refreshToken, String facebookToken) {
        JSONObject res = new JSONObject();
        try {
            res.put("installation_id", AppState.getInstance().getInstallationId());
            res.put("client_id", clientId);
            res.put("client_secret", clientSecret);
            res.put("refresh_token", refreshToken);
            res.put("grant_type", "refresh_token");
            if (facebookToken != null) {
                res.put("facebook_token", facebookToken);
                res.put("facebook", true);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting refresh token parameter to json");
        }
        return res;
    }
}
