package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Rollin;

/**
 * Success callback carrying a single Rollin.
 */
public interface TravelRollinResponse extends RollinResponse {
    void successResponse(Rollin rollin);
}
