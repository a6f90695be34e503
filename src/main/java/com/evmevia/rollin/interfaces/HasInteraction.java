package com.evmevia.rollin.interfaces;

/**
 * Switches user interaction with the implementer's UI off and back on.
 */
public interface HasInteraction {
    void disableInteraction();

    void enableInteraction();
}
