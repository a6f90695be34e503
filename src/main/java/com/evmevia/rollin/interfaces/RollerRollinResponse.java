package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Roller;

/**
 * Success callback carrying a Roller; TabPaymentInfo fills its tabs from it.
 */
public interface RollerRollinResponse extends RollinResponse {
    void successResponse(Roller roller);
}
