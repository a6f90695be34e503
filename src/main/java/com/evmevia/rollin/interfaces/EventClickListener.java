package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Event;

/**
 * Receives the Event that was clicked.
 */
public interface EventClickListener {
    void onEventClick(Event event);
}
