package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Maintenance;

/**
 * Success callback carrying a Maintenance object.
 */
public interface MaintenanceRollinResponse extends RollinResponse {
    void successResponse(Maintenance maintenance);
}
