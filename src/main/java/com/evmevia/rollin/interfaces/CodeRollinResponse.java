package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.others.ConfirmationCode;

/**
 * Success callback carrying a ConfirmationCode.
 */
public interface CodeRollinResponse extends RollinResponse {

    void successResponse(ConfirmationCode code);

}
