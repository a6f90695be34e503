package com.evmevia.rollin.interfaces;

/**
 * Supplies a title string; TabPaymentInfo returns a string resource.
 */
public interface HasTitle {
    String getTitle();
}
