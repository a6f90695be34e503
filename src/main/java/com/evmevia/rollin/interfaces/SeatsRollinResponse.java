package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Seat;

import java.util.List;

/**
 * Success callback carrying a list of Seat objects; it does not extend RollinResponse.
 */
public interface SeatsRollinResponse {
    void successResponse(List<Seat> seats);
}
