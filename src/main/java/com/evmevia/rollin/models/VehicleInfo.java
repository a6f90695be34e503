/*
 * Groups a vehicle's catalogue or custom data, preferences, validation flag and attachments;
 * parseFuelType maps a list position to a fuel code.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VehicleInfo {

    public String model;
    public Vehicle vehicle;
    public CustomVehicle custom;
    @SerializedName("vehicle_validated")
    public boolean validated;
    public VehiclePreferences preferences;
    public List<Attachment> images;
    public List<Attachment> documents;

    /**
     * Positions 0 to 3 give GASOLINE, GAS, DIESEL and ELECTRICITY; any other position falls back
     * to GASOLINE.
     */
    public static String parseFuelType(int position) {
        String fuel = "GASOLINE";
        switch (position) {
            case 0: fuel = "GASOLINE"; break;
            case 1: fuel = "GAS"; break;
            case 2: fuel = "DIESEL"; break;
            case 3: fuel = "ELECTRICITY"; break;
        }
        return fuel;
    }

}
