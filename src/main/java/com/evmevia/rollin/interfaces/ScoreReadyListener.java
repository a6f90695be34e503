package com.evmevia.rollin.interfaces;

/**
 * Signals that a score is ready, with no payload.
 */
public interface ScoreReadyListener {
    void onScoreReady();
}
