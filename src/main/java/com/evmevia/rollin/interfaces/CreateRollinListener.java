package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Room;

/**
 * Room click listener that can also create from a Room at a position.
 */
public interface CreateRollinListener extends RoomClickListener {
    void createFrom(Room room, int position);
}
