package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Room;

import java.util.List;

/**
 * Success callback carrying a list of Room objects.
 */
public interface RoomsRollinResponse extends RollinResponse {

    void successResponse(List<Room> rooms);

}
