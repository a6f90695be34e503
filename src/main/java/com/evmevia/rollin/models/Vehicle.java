/*
 * Builds vehicle request bodies and converts fuel types between the localized labels of
 * R.array.fuel_types and the fixed codes GASOLINE, GAS, DIESEL and ELECTRICITY. Both conversions
 * rely on the resource array listing the four fuels in that order, at indexes 0 to 3. The two
 * builders differ only in which brand keys they write and how they test the brand; both always
 * attach a preferences object.
 */
package com.evmevia.rollin.models;

import android.content.Context;

import com.evmevia.rollin.R;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {

    public String brand;
    public String reference;
    public String fuel_type;
    @SerializedName("max_seat_count")
    public int maxSeatCount;

    /**
     * Brand, reference, model and fuel_type are written only together and only for a non-empty
     * brand. A null or empty map still yields an empty preferences object, so brand "" with no
     * preferences gives just {"preferences":{}}.
     */
    public static JSONObject createVehicleParameters(String brand, String reference, String model, String fuel_type, HashMap<String, Boolean> preferences) {
        JSONObject param = new JSONObject();
        try {
            if (brand != null && !brand.isEmpty()) {
                param.put("brand", brand);
                param.put("reference", reference);
                param.put("model", model);
                param.put("fuel_type", fuel_type);
            }
            JSONObject pref = new JSONObject();
            if (preferences != null && !preferences.isEmpty()) {
                for (String key : preferences.keySet()) {
                    pref.put(key, preferences.get(key));
                }
            }
            param.put("preferences", pref);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting vehicle parameter to json");
        }
        return param;
    }

    /**
     * Any non-null brand, even an empty one, writes the custom_brand and custom_reference keys
     * along with fuel_type and model.
     */
    public static JSONObject createCustomVehicleParameters(String brand, String reference, String model, String fuel_type, HashMap<String, Boolean> preferences) {
        JSONObject param = new JSONObject();
        try {
            if (brand != null) {
                param.put("custom_brand", brand);
                param.put("custom_reference", reference);
                param.put("fuel_type", fuel_type);
                param.put("model", model);
            }
            JSONObject pref = new JSONObject();
            if (preferences != null && !preferences.isEmpty()) {
                for (String key : preferences.keySet()) {
                    pref.put(key, preferences.get(key));
                }
            }
            param.put("preferences", pref);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting custom vehicle parameter to json");
        }
        return param;
    }

    /**
     * Finds the label's index by a linear scan and maps it to a code; for example, a label equal
     * to stringArray[2] leaves count at 2 and returns DIESEL. No match, or a match past index 3,
     * throws IllegalStateException.
     */
    public static String parseFuelType(Context context, String fuelType) {
        String[] stringArray = context.getResources().getStringArray(R.array.fuel_types);
        int count = 0;
        String fuel = "";
        for (String s : stringArray) {
            if (s.equals(fuelType)) {
                switch (count) {
                    case 0: fuel = "GASOLINE"; break;
                    case 1: fuel = "GAS"; break;
                    case 2: fuel = "DIESEL"; break;
                    case 3: fuel = "ELECTRICITY"; break;
                    default: throw new IllegalStateException("Fuel type no valid");
                }
                return fuel;
            }
            count++;
        }
        throw new IllegalStateException("Fuel type no valid");
    }

    /**
     * Reverse of parseFuelType: an unknown code returns an empty string, while a null code throws
     * NullPointerException from the string switch.
     */
    public static String fuelTypeToLang(Context context, String fuelType) {
        String[] stringArray = context.getResources().getStringArray(R.array.fuel_types);
        String fuel;
        switch (fuelType) {
            case "GASOLINE": fuel = stringArray[0]; break;
            case "GAS": fuel = stringArray[1]; break;
            case "DIESEL": fuel = stringArray[2]; break;
            case "ELECTRICITY": fuel = stringArray[3]; break;
            default: fuel = ""; break;
        }
        return fuel;
    }

}
