package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Room;

/**
 * Receives the Room that was clicked.
 */
public interface RoomClickListener {

    void onRoomClick(Room room);

}
