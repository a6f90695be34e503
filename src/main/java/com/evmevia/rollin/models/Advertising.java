/*
 * Carries an ad's link plus its regular and vertical images, mapped from JSON by Gson.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

public class Advertising {

    public String url;
    public Attachment image;
    @SerializedName("vertical_image")
    public Attachment verticalImage;
}
