package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.RequestGroup;

import java.util.List;

/**
 * Success callback carrying a list of RequestGroup objects.
 */
public interface RequestsGroupRollinResponse extends RollinResponse {

    void successResponse(List<RequestGroup> requestGroups);

}
