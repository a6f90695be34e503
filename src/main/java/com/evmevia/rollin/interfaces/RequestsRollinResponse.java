package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.RequestModel;

import java.util.List;

/**
 * Success callback carrying a list of RequestModel objects.
 */
public interface RequestsRollinResponse extends RollinResponse {

    void successResponse(List<RequestModel> requestModels);

}
