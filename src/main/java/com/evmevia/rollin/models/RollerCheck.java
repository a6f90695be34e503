/*
 * Lists, by section, the items reported for personal, bank and vehicle information, each as a list
 * of strings from JSON.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RollerCheck {

    @SerializedName("personal_information")
    public List<String> personalInfo;

    @SerializedName("bank_information")
    public List<String> bankInfo;

    @SerializedName("vehicle_information")
    public List<String> vehicleInfo;

}
