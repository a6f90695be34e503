package com.evmevia.rollin.interfaces;

/**
 * Asks the implementer to refresh its profile.
 */
public interface ProfileTracker {
    void updateProfile();
}
