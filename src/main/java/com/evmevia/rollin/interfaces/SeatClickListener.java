package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Seat;

/**
 * Receives the Seat that was clicked.
 */
public interface SeatClickListener {
    void onSeatClick(Seat seat);
}
