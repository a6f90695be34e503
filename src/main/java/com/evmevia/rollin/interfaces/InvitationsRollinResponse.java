package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.InvitationModel;

import java.util.List;

/**
 * Success callback carrying a list of InvitationModel objects.
 */
public interface InvitationsRollinResponse extends RollinResponse {

    void successResponse(List<InvitationModel> invitationModels);

}
