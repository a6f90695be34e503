package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.others.Credential;

/**
 * Success callback carrying a Credential.
 */
public interface CredentialRollinResponse extends RollinResponse {
    void successResponse(Credential credential);
}
