package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.InvitationModel;

/**
 * Actions on an InvitationModel: accepting, rejecting or cancelling it.
 */
public interface InvitationActionListener {

    void accept(InvitationModel invitationModel);

    void reject(InvitationModel invitationModel);

    void cancel(InvitationModel invitationModel);
}
