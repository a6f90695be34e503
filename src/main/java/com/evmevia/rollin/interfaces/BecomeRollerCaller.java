package com.evmevia.rollin.interfaces;

/**
 * Reports back whether becoming a roller succeeded.
 */
public interface BecomeRollerCaller {
    void becameRoller(boolean result);
}
