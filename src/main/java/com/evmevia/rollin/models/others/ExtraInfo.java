/*
 * Carries figures for a city pair, namely price, delta price, earnings, distance, duration and
 * emission, with Gson renaming the city keys; getRequest builds the lookup body.
 */
package com.evmevia.rollin.models.others;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraInfo {

    @SerializedName("city_from_name")
    public String cityFromName;
    @SerializedName("city_from_coord")
    public String cityFromCoordinates;
    @SerializedName("city_to_name")
    public String cityToName;
    @SerializedName("city_to_coord")
    public String cityToCoordinates;
    @SerializedName("city_route_id")
    public int cityRouteId;
    public float price;
    @SerializedName("delta_price")
    public float deltaPrice;
    public float earn;
    public float distance;
    public float duration;
    public float emission;

    /**
     * Writes both names under city_from and city_to exactly as passed, with no checks or trimming.
     */
    public static JSONObject getRequest(String cityFromName, String cityToName) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("city_from", cityFromName);
            obj.put("city_to", cityToName);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting extra info parameter to json");
        }
        return obj;
    }

}
