package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.InvitationModel;

/**
 * Receives the InvitationModel that was clicked.
 */
public interface InvitationClickListener {

    void onInvitationClick(InvitationModel invitationModel);

}
