package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Rollin;

/**
 * Creates something from a Rollin at the given list position.
 */
public interface CreateRoomListener {
    void createFrom (Rollin rollin, int position);
}
