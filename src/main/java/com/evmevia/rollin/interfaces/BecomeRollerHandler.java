package com.evmevia.rollin.interfaces;

/**
 * Starts the become-roller action and also receives network errors.
 */
public interface BecomeRollerHandler extends InternetErrorInterface {
    void becomeRoller();
}
