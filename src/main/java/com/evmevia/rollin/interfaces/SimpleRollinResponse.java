package com.evmevia.rollin.interfaces;

/**
 * Success callback with no payload, for requests that return nothing.
 */
public interface SimpleRollinResponse extends RollinResponse {

    void successResponse();

}
