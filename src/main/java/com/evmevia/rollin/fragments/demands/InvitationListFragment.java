/*
 * Lists pending trip invitations in one of two modes chosen by the option key:
 * invitations_received, loaded through PassenService and shown with InvitationReceivedAdapter, or
 * invitations_sent, loaded through RollerService and shown with PersonAdapter. A received
 * invitation can be accepted after a confirmation dialog or rejected, and a sent one can be
 * cancelled. Only one such action may be pending, tracked by actionTask, and
 * selectedInvitationModel tells the argument-less success callbacks which row to update. Tapping a
 * row opens InvitationActivity for a result, and the returned status is applied to the shown list.
 */
package com.evmevia.rollin.fragments.demands;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.InvitationActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.InvitationReceivedAdapter;
import com.evmevia.rollin.adapters.PersonAdapter;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.InvitationActionListener;
import com.evmevia.rollin.interfaces.InvitationClickListener;
import com.evmevia.rollin.interfaces.InvitationsRollinResponse;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.InvitationModel;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.views.Utils;
import com.google.gson.Gson;

import java.util.List;

public class InvitationListFragment extends Fragment implements HasTitle, InternetErrorInterface,
        InvitationClickListener, InvitationActionListener {
    /**
     * Marks results coming back from InvitationActivity so onActivityResult can tell them from
     * other requests.
     */
    private static final int REQUEST_CODE_INVITATION = 5587;
    private String option;
    private String modelId;

    private Cancelable task;
    private RollerService rollerService;
    private PassenService passenService;
    /**
     * Non-null while an accept, reject or cancel request is pending. Each action refuses to start
     * while it is set, and every success and error callback sets it back to null.
     */
    private Cancelable actionTask;
    /**
     * Holds the invitation of the latest action, because the SimpleRollinResponse callbacks
     * receive no argument that identifies the row.
     */
    private InvitationModel selectedInvitationModel;

    private LinearLayout frgRollinLoadingContainer;
    private ProgressBar frgRollinLoadingPgr;
    private TextView frgRollinLoadingTx;
    private RecyclerView frgRollinListRecycler;
    private InvitationReceivedAdapter adapter;
    /**
     * Only the adapter for the current mode is created; the other stays null.
     */
    private PersonAdapter personAdapter;

    public static Fragment getInstance(String option) {
        InvitationListFragment fragment = new InvitationListFragment();
        fragment.option = option;
        return fragment;
    }

    @Override
    public String getTitle() {
        return option;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rollin_list, container, false );
        frgRollinLoadingContainer = v.findViewById(R.id.frg_rollin_loading_container);
        frgRollinLoadingTx = v.findViewById(R.id.frg_rollin_loading_tx);
        frgRollinLoadingPgr = v.findViewById(R.id.frg_rollin_loading_pgr);
        frgRollinListRecycler = v.findViewById(R.id.frg_rollin_list_recycler);

        if (savedInstanceState != null) {
            option = savedInstanceState.getString("option");
            modelId = savedInstanceState.getString("model_id");
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both adapters stay null until a non-empty list arrives, so the list is fetched on the
        // first resume and again after an empty or failed result, but not once it has loaded. An
        // option matching neither key fetches nothing.
        if (adapter == null && personAdapter == null) {
            switch (option) {
                case "invitations_received":
                    // passenService is created only in this mode, and accept and reject later send
                    // their requests through it.
                    passenService = new PassenService(this);
                    frgRollinLoadingTx.setText(R.string.loading_invitations_received);
                    task = passenService.getPendingInvitations(modelId, responseCallBack);
                    break;
                case "invitations_sent":
                    // rollerService is created only in this mode, and cancel later sends its
                    // request through it.
                    rollerService = new RollerService(this);
                    frgRollinLoadingTx.setText(R.string.loading_invitations_sent);
                    task = rollerService.getPendingInvitations(modelId, responseCallBack);
                    break;
            }
        }
    }

    /**
     * Both modes share this callback, and option decides which adapter is built from the same list
     * of InvitationModel.
     */
    private InvitationsRollinResponse responseCallBack = new InvitationsRollinResponse() {
        @Override
        public void successResponse(List<InvitationModel> items) {
            if (items.size() == 0) {
                frgRollinLoadingTx.setText(R.string.empty_invitations);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                switch (option) {
                    case "invitations_received":
                        adapter = new InvitationReceivedAdapter(getContext(), items, InvitationListFragment.this, InvitationListFragment.this);
                        frgRollinListRecycler.setAdapter(adapter);
                        break;
                    case "invitations_sent":
                        personAdapter = new PersonAdapter(getContext(), items, InvitationListFragment.this);
                        frgRollinListRecycler.setAdapter(personAdapter);
                        break;
                }

                LinearLayoutManager mng = new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL,
                        false);
                frgRollinListRecycler.setLayoutManager(mng);

                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onPause() {
        // Only the list request is cancelled on pause. actionTask is cancelled later, in
        // onDestroy, so an accept, reject or cancel that has started can still finish while the
        // fragment is paused.
        if (task != null) task.cancel(true);
        task = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (actionTask != null) actionTask.cancel(true);
        actionTask = null;
        super.onDestroy();
    }

    @Override
    public void onInvitationClick(InvitationModel model) {
        // Passes the invitation as Gson JSON and option 1 for received or 2 for sent. Starting it
        // from the fragment routes the result to onActivityResult below.
        Intent intent = new Intent(getActivity(), InvitationActivity.class);
        intent.putExtra("invitation", new Gson().toJson(model));
        switch (option) {
            case "invitations_received":
                intent.putExtra("option", 1);
                break;
            case "invitations_sent":
                intent.putExtra("option", 2);
                break;
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation
                (getActivity());
        startActivityForResult(intent, REQUEST_CODE_INVITATION, options.toBundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On RESULT_OK the activity returns invitation_id and status. They go to setStatus on the
        // adapter of the current mode, without a new request to the server. Other request codes go
        // to the superclass.
        if (requestCode == REQUEST_CODE_INVITATION) {
            if (resultCode == Activity.RESULT_OK) {
                final String invitationId = data.getStringExtra("invitation_id");
                String status = data.getStringExtra("status");
                switch (option) {
                    case "invitations_received":
                        adapter.setStatus(invitationId, status);
                        break;
                    case "invitations_sent":
                        personAdapter.setStatus(invitationId, status);
                        break;
                    default:
                        break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
    El usuario decide aceptar la invitación
     */
    @Override
    public void accept(final InvitationModel model) {
        // Checked before the dialog opens, so a second accept is refused while any action is still
        // pending.
        if (actionTask != null) {
            ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
            return;
        }

        // Stored now because the dialog's positive button reads this field, not the parameter,
        // when it fires.
        this.selectedInvitationModel = model;

        new AlertDialog.Builder(getContext())
                .setTitle("Alerta")
                .setMessage("Si la fecha del viaje de la invitación de este Capitán es diferente a la tuya y la aceptas," +
                        " tu viaje será en la fecha y hora publicada por el Capitán.")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executeAcceptation(selectedInvitationModel);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create().show();
    }

    /**
     * Starts the accept request through passenService. Success goes to acceptedResponse, and
     * failures go to the listener below rather than to the fragment's responseError.
     */
    public void executeAcceptation(InvitationModel model) {
        this.selectedInvitationModel = model;
        actionTask = passenService.acceptInvitation(model.id, acceptedResponse, new InternetErrorInterface() {
            @Override
            public void responseError(String err, Object body) {
                // Cleared first so the user can try again after any failure.
                actionTask = null;
                // Three known error codes each get their own message dialog, whose button only
                // closes it; any other code is passed to MessageUtils.
                switch (err) {
                    case "MISSING_PAYMENT_INFO":
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setMessage(R.string.missing_payment_info)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        alertDialog.show();
                        break;
                    case "ROOM_LOCKED":
                        AlertDialog roomLockedDialog = new AlertDialog.Builder(getContext())
                                .setMessage(R.string.invitation_received_room_locked)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        roomLockedDialog.show();
                        break;
                    case "ROLLIN_LOCKED":
                        AlertDialog rollinLockedDialog = new AlertDialog.Builder(getContext())
                                .setMessage(R.string.invitation_received_rollin_locked)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        rollinLockedDialog.show();
                        break;
                    default:
                        MessageUtils.showErrorMessage(getContext(), err, body);
                }
            }
        });
    }

    /*
    El usuario decide rechazar la invitación
    Se muestra un Dialog para que el usuario confirme
     */
    @Override
    public void reject(final InvitationModel model) {
        Utils.createDeleteDialog(getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the pending-action check runs only after the user confirms, not before the
                // dialog opens as in accept.
                if (actionTask != null) {
                    ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
                    return;
                }
                selectedInvitationModel = model;
                actionTask = passenService.rejectInvitation(model.id, rejectedResponse,
                        new InternetErrorInterface() {
                            @Override
                            public void responseError(String err, Object body) {
                                actionTask = null;
                                MessageUtils.showErrorMessage(getContext(), err, body);
                            }
                        });
            }
        });
    }

    @Override
    public void cancel(InvitationModel model) {
        if (actionTask != null) {
            ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
            return;
        }
        selectedInvitationModel = model;
        // Cancelling a sent invitation uses rollerService and starts without a confirmation
        // dialog.
        actionTask = rollerService.cancelInvitation(model.id, cancelCallBack, new
                InternetErrorInterface() {
                    @Override
                    public void responseError(String err, Object body) {
                        actionTask = null;
                        MessageUtils.showErrorMessage(getContext(), err, body);
                    }
        });
    }

    /**
     * Received rows are marked ACCEPTED or REJECTED through the adapter instead of being removed.
     * The hosting activity must implement MessageHandler for the message cast.
     */
    private final SimpleRollinResponse acceptedResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            actionTask = null;
            adapter.setStatus(selectedInvitationModel.id, "ACCEPTED");
            ((MessageHandler) getActivity()).showCustomMessage(getString(
                    R.string.correct_accept_invitation));
        }
    };

    private final SimpleRollinResponse rejectedResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            actionTask = null;
            adapter.setStatus(selectedInvitationModel.id, "REJECTED");
            ((MessageHandler) getActivity()).showCustomMessage(getString(
                    R.string.correct_reject_invitation));
        }
    };

    private SimpleRollinResponse cancelCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            actionTask = null;
            // A cancelled sent invitation is removed from the list instead of being given a
            // status.
            personAdapter.remove(selectedInvitationModel);
            ((MessageHandler) getActivity()).showCustomMessage(getString(
                    R.string.correct_cancel_invitation));
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // option and modelId are plain fields, so they are saved here and read back in
        // onCreateView when the fragment is recreated.
        outState.putString("option", option);
        outState.putString("model_id", modelId);
        super.onSaveInstanceState(outState);
    }

    public String getOption() {
        return option;
    }

    @Override
    public void responseError(String err, Object body) {
        // Receives errors reported to the listener passed to the services' constructors. Clearing
        // actionTask here as well lets a new action start afterwards.
        actionTask = null;
        switch (option) {
            case "invitations_received":
                // The panel stays visible with an error text for the current mode; both adapters
                // are still null, so the next onResume requests the list again.
                frgRollinLoadingTx.setText(R.string.frg_invitations_received_error);
                break;
            case "invitations_sent":
                frgRollinLoadingTx.setText(R.string.frg_invitations_sent_error);
                break;
        }
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
        if (getActivity() instanceof  InternetErrorInterface) {
            ((InternetErrorInterface)getActivity()).responseError(err,  body);
        } else {
            MessageUtils.showErrorMessage(getContext(), err, body);
        }
    }

    /**
     * onResume sends this id with the list request, so it has to be set before the fragment is
     * resumed.
     */
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }
}
