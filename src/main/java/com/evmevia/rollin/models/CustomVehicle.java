/*
 * Vehicle entered by hand; reference and brand start as empty strings, fuel type as null.
 */
package com.evmevia.rollin.models;

public class CustomVehicle {

    public String reference = "";
    public String brand = "";
    public String fuel_type;
}
