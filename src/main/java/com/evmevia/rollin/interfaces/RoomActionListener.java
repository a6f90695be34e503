package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Room;

/**
 * Accepts or rejects a given Room.
 */
public interface RoomActionListener {

    void accept(Room room);

    void reject(Room room);

}
