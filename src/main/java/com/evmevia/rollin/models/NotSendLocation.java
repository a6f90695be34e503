/*
 * Pairs a device location with its capture time string, so it can be sent later in the batch built
 * by Rollin.createSendLocationRequest.
 */
package com.evmevia.rollin.models;

import android.location.Location;

public class NotSendLocation {

    public Location location;
    public String createdAt;

    public NotSendLocation(Location location, String createdAt) {
        this.location = location;
        this.createdAt = createdAt;
    }
}
