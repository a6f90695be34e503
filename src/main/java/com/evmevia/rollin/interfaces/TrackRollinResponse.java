package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Track;

/**
 * Success callback carrying a Track.
 */
public interface TrackRollinResponse extends RollinResponse{
    void successResponse(Track track);
}
