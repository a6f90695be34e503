/*
 * Holds a user's bank account as read from the server and builds the JSON body for saving one.
 * createParameters turns the form values into a JSONObject and leaves out any that are null.
 * parseAccountType maps a type label back to its position in the account_types string array.
 */
package com.evmevia.rollin.models;

import android.content.Context;

import com.evmevia.rollin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    public String bank_name;
    public String bank_number;
    public String account_type;
    public int bank_id;
    public int dues;

    public static JSONObject createParameters(String bankId, String accountNumber,
                                              String accountType, Integer dues) {
        JSONObject jsonObject = new JSONObject();
        try {
            ModelUtils.put(jsonObject, "bank_id", bankId);
            ModelUtils.put(jsonObject, "bank_number", accountNumber);
            ModelUtils.put(jsonObject, "account_type", accountType);
            // dues is sent as a string, so 3 goes out as "3"; a null Integer adds no dues key at
            // all.
            if (dues != null) {
                ModelUtils.put(jsonObject, "dues", String.valueOf(dues));
            }
            return jsonObject;
        } catch (JSONException ex) {
            throw new RuntimeException("Error when converting account parameter to json");
        }
    }

    public static int parseAccountType(Context context, String typeStatus) {
        String[] types = context.getResources().getStringArray(R.array.account_types);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(typeStatus)) {
                return i;
            }
        }
        // -1 means the label matched no entry in the array.
        return -1;
    }
}
