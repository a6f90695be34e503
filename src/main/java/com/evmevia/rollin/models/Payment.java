/*
 * Data holder for one payment record filled from JSON: amount, tax and base as floats, plus
 * status, date, card number and other text fields kept as strings.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

public class Payment {

    public float value;
    public float iva;
    public float base;
    public String status;
    @SerializedName("payment_date")
    public String paymentDate;
    public String description;
    public String bill;
    public String authorization;
    public String reference;
    @SerializedName("card_number")
    public String cardNumber;
    public String response;
    public String className;
}
