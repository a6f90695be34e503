package com.evmevia.rollin.interfaces;

/**
 * Lets a caller replace the displayed title with a custom string.
 */
public interface CanSetTitle {
    void setCustomTitle(String title);
}
