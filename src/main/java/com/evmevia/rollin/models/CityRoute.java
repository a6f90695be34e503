/*
 * Describes the route between two cities, with distance, toll count and duration held as floats.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

public class CityRoute {

    @SerializedName("city_from")
    public City cityFrom;
    @SerializedName("city_to")
    public City cityTo;
    public float distance;
    public float toll_count;
    public float duration;
}
