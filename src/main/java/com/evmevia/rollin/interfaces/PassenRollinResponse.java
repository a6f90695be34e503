package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Rolli;

/**
 * Success callback carrying a Rolli object.
 */
public interface PassenRollinResponse extends RollinResponse {
    void successResponse(Rolli rolli);
}
