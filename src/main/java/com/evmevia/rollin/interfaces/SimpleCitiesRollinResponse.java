package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.SimpleCity;

import java.util.List;

/**
 * Success callback carrying a list of SimpleCity objects.
 */
public interface SimpleCitiesRollinResponse extends RollinResponse {

    void successResponse(List<SimpleCity> cities);

}
