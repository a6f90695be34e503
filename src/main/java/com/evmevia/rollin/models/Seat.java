/*
 * Holds one seat booking read from JSON; score starts at 3 unless overwritten.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

public class Seat {
    public int score = 3;
    public String status;
    public String created_at;
    public Rolli passenger;
    @SerializedName("seat_count")
    public int seatCount;
}
