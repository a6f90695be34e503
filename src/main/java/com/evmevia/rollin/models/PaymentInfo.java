/*
 * Holds the card number and expiration the server returns for a saved card, and builds the body
 * for registering a new card. createRequest puts all six values under the server's key names.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfo {

    @SerializedName("card_number")
    public String cardNumber;

    @SerializedName("card_expiration")
    public String cardExpiration;

    public String className;

    public static JSONObject createRequest(String cardHolderName, String cardNumber,
                                           String expirationYear, String expirationMonth,
                                           String cvc, String className) {
        JSONObject result = new JSONObject();
        try {
            result.put("card_name", cardHolderName);
            result.put("credit_card", cardNumber);
            // The year is expected as two digits and gets a prefix, so "27" becomes "2027"; a
            // four-digit input would come out with six digits.
            result.put("year", "20" + expirationYear);
            result.put("month", expirationMonth);
            result.put("cvc", cvc);
            result.put("class_name", className);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting payment inf parameter to json");
        }

        return result;
    }
}
