package com.evmevia.rollin.interfaces;

/**
 * Displays a custom message string supplied by the caller.
 */
public interface MessageHandler {
    void showCustomMessage(String message);
}
