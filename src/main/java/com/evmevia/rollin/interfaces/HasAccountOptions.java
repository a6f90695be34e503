package com.evmevia.rollin.interfaces;

/**
 * Logs out, optionally forced, and reports whether account deletion succeeded.
 */
public interface HasAccountOptions {
    void logout(boolean force);
    void accountDeleted(boolean success);
}
