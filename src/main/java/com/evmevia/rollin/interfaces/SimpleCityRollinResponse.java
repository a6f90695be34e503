package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.SimpleCity;

import java.util.List;

/**
 * Same list-of-SimpleCity callback, but it does not extend RollinResponse.
 */
public interface SimpleCityRollinResponse {
    void successResponse(List<SimpleCity> cities);
}
