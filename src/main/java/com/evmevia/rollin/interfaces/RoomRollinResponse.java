package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Room;

/**
 * Success callback carrying a single Room.
 */
public interface RoomRollinResponse extends RollinResponse {

    void successResponse(Room room);

}
