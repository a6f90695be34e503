package com.evmevia.rollin.interfaces;

/**
 * Notifies which home list was selected: published rollins or rooms.
 */
public interface HomeListener {
    void publishedRollinsSelected();

    void publishedRoomsSelected();
}
