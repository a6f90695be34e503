package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.others.ExtraInfo;

/**
 * Success callback carrying ExtraInfo; it does not extend RollinResponse.
 */
public interface ExtraInfoRollinResponse {
    void successResponse(ExtraInfo extraInfo);
}
