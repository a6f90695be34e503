package com.evmevia.rollin.interfaces;

/**
 * Notifies which tab was selected: passenger or driver.
 */
public interface HasSupportForTabs {
    void passengerSelected();

    void driverSelected();
}
