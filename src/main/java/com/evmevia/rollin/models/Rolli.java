/*
 * Holds a user profile as read from JSON and builds the request bodies for registering, publishing
 * and editing a profile, confirming a code, requesting seats in a rollin and scoring partners.
 * Each builder creates a fresh JSONObject, turns any JSONException into a RuntimeException, and
 * sends optional values through ModelUtils.put, which skips nulls. The builders are static, read
 * no instance and share no state.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rolli {

    public String id;
    public String first_name;
    public String last_name;
    public String email;
    public boolean email_confirmed;
    public String phone;
    public boolean phone_confirmed;
    public String birth_date;
    public String document;
    public boolean show_profile_link;
    public String profile_link;
    public String occupation;
    public float punctuation;
    public List<String> interests;
    @SerializedName("music_styles")
    public List<String> musicStyles;
    @SerializedName("profile_images")
    public List<Attachment> profileImages;
    @SerializedName("payment_information")
    public PaymentInfo paymentInformation;
    @SerializedName("vehicle_preferences")
    public VehiclePreferences preferences;
    @SerializedName("pending_payments")
    public Payment pendingPayments;
    public float score_partner;
    public String facebook_username;

    //<editor-fold desc="Request">
    public static JSONObject createRegisterParameters(String firstName,
                                                      String lastName,
                                                      String email,
                                                      String phone,
                                                      String document,
                                                      String facebookUsername,
                                                      boolean isFacebook,
                                                      String profileLinkOrPassword) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("first_name", firstName);
            jsonObject.put("last_name", lastName);
            jsonObject.put("email", email);
            jsonObject.put("phone", phone);
            // The document argument goes out under document_type, while
            // createPublishProfileParameters sends its document under document.
            jsonObject.put("document_type", document);
            // One parameter pair does double duty: with isFacebook the name goes under
            // facebook_username and the last value is a profile link; otherwise the name goes
            // under username and the last value is a password, left out when null.
            if (isFacebook) {
                jsonObject.put("facebook_username", facebookUsername);
                ModelUtils.put(jsonObject, "profile_link", profileLinkOrPassword);
            } else {
                jsonObject.put("username", facebookUsername);
                ModelUtils.put(jsonObject, "password", profileLinkOrPassword);
            }
            return jsonObject;
        } catch (JSONException ex) {
            throw new RuntimeException("Error when converting basic register parameter to json");
        }
    }

    /**
     * Builds the body for publishing a profile from document and birth date; a null value drops
     * its key, as org.json removes keys put with null.
     */
    public static JSONObject createPublishProfileParameters(String document,
                                                            String birthDate) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("document", document);
            jsonObject.put("birth_date", birthDate);
            return jsonObject;
        } catch (JSONException ex) {
            throw new RuntimeException("Error when converting profile parameter to json");
        }
    }

    /**
     * Builds a partial profile update: apart from show_profile_link, every field is sent only when
     * it is given.
     */
    public static JSONObject createProfileParameters(String phoneNumber,
                                                     HashMap<String, Boolean> vehiclePreferences,
                                                     String occupation,
                                                     List<String> musicStyles,
                                                     List<String> interests,
                                                     boolean showProfileLink,
                                                     String profileLink,
                                                     String oldPassword,
                                                     String newPassword) {
        JSONObject jsonObject = new JSONObject();
        try {
            ModelUtils.put(jsonObject, "phone", phoneNumber);
            // Preferences are copied key by key into a nested object, so {"smoking": false}
            // becomes "vehicle_preferences": {"smoking": false}; a null or empty map leaves the
            // key out.
            if (vehiclePreferences != null && !vehiclePreferences.isEmpty()) {
                JSONObject preferencesObject = new JSONObject();
                for (String key : vehiclePreferences.keySet()) {
                    preferencesObject.put(key, vehiclePreferences.get(key));
                }
                jsonObject.put("vehicle_preferences", preferencesObject);
            }
            // show_profile_link is always sent, unlike the optional fields around it.
            jsonObject.put("show_profile_link", showProfileLink);
            ModelUtils.put(jsonObject, "profile_link", profileLink);
            ModelUtils.put(jsonObject, "occupation", occupation);
            // Empty lists are skipped as well as null ones, so this builder never sends an empty
            // interests or music_styles array.
            if (interests != null && !interests.isEmpty()) {
                jsonObject.put("interests", new JSONArray(interests));
            }
            if (musicStyles != null && !musicStyles.isEmpty()) {
                jsonObject.put("music_styles", new JSONArray(musicStyles));
            }
            // Password fields are added only when given, so a profile edit without a password
            // change sends neither key.
            ModelUtils.put(jsonObject, "old_password", oldPassword);
            ModelUtils.put(jsonObject, "new_password", newPassword);

            return jsonObject;
        } catch (JSONException ex) {
            throw new RuntimeException("Error when converting profile parameter to json");
        }
    }
    //</editor-fold>

    public static JSONObject createConfimationRequest(String code) {
        JSONObject result = new JSONObject();
        try {
            // A null code drops the key, leaving an empty object.
            result.put("code", code);
        } catch (JSONException ex) {
            throw new RuntimeException("Error when converting profile parameter to json");
        }

        return result;
    }

    public static JSONObject createRollinRequest(String rollinId, String roomId, int seatCount) {
        JSONObject result = new JSONObject();
        try {
            result.put("rollin_id", rollinId);
            // rollin_id and seat_count are always present; room_id only when roomId is not null.
            result.put("seat_count", seatCount);
            ModelUtils.put(result, "room_id", roomId);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating rolli request");
        }
        return result;
    }

    public static JSONObject createScorePartnersRequest(
            String rollinId, Map<String, Float> partnersScore
    ) {
        JSONObject result = new JSONObject();
        try {
            result.put("rollin_id", rollinId);
            JSONArray scores = new JSONArray();
            // Each map entry becomes one object in the scores array, in the map's iteration order,
            // so {"a": 4.0} gives [{"partner_id": "a", "score": 4.0}]. A null map, or a null score
            // for a key, throws NullPointerException, which is not caught here.
            for (String id : partnersScore.keySet()) {
                JSONObject partnerData = new JSONObject();

                partnerData.put("partner_id", id);
                partnerData.put("score", partnersScore.get(id).floatValue());
                scores.put(partnerData);
            }
            result.put("scores", scores);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating score partners request");
        }
        return result;
    }

}
