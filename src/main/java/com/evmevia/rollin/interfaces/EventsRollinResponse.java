package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Event;

import java.util.List;

/**
 * Success callback carrying a list of Event objects.
 */
public interface EventsRollinResponse extends RollinResponse {

    void successResponse(List<Event> events);

}
