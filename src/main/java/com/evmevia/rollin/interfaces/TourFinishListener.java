package com.evmevia.rollin.interfaces;

/**
 * Signals that a tour has finished, with no payload.
 */
public interface TourFinishListener {
    void tourFinished();
}
