/*
 * Describes a maintenance window with title, description and start and end times kept as the
 * server's strings.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

public class Maintenance {

    public String id;

    public String title;

    public String description;

    @SerializedName("time_from")
    public String timeFrom;

    @SerializedName("time_to")
    public String timeTo;
}
