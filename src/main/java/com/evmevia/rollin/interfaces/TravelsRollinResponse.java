package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Rollin;

import java.util.List;

/**
 * Success callback carrying a list of Rollin objects.
 */
public interface TravelsRollinResponse extends RollinResponse {
    void successResponse(List<Rollin> rollins);
}
