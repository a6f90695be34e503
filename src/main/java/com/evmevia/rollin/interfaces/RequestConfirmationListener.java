package com.evmevia.rollin.interfaces;

/**
 * Accepts or cancels a pending request; neither method takes arguments.
 */
public interface RequestConfirmationListener {
    void acceptRequest();
    void cancelRequest();
}
