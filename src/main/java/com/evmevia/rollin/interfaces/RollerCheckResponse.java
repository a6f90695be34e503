package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.RollerCheck;

/**
 * Success callback carrying a RollerCheck result.
 */
public interface RollerCheckResponse extends RollinResponse {

    void successResponse(RollerCheck rollerCheck);

}
