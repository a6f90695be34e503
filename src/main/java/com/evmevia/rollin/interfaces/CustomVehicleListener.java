package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.CustomVehicle;

/**
 * Hands a CustomVehicle to the implementer through set.
 */
public interface CustomVehicleListener {
    void set(CustomVehicle vehicle);
}
