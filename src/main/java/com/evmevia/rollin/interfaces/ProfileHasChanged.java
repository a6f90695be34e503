package com.evmevia.rollin.interfaces;

/**
 * Signals that the profile has changed, with no payload.
 */
public interface ProfileHasChanged {
    void reportProfileChange();
}
