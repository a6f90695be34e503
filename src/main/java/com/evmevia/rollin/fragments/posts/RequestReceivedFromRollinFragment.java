/*
 * Lists the pending requests received for one rollin and lets the user accept or reject them. The
 * rollin comes from setRollin or, after recreation, from its Gson JSON in the saved state.
 * onResume needs its id to call getPendingRequests, so it must be set before the fragment resumes.
 * Two call slots are kept: task for the list load, cancelled in onPause, and actionTask for an
 * accept or reject, cancelled in onStop. While actionTask is set, further actions are refused with
 * a message, and selectedRequest names the request whose row changes when the action succeeds.
 */
package com.evmevia.rollin.fragments.posts;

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

import com.evmevia.rollin.R;
import com.evmevia.rollin.RequestActivity;
import com.evmevia.rollin.adapters.PersonAdapter;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RequestActionListener;
import com.evmevia.rollin.interfaces.RequestClickListener;
import com.evmevia.rollin.interfaces.RequestsRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.RequestModel;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.views.Utils;
import com.google.gson.Gson;

import java.util.List;

public class RequestReceivedFromRollinFragment extends Fragment implements InternetErrorInterface, RequestClickListener {

    /**
     * Identifies results from RequestActivity in onActivityResult.
     */
    private static final int REQUEST_CODE_REQUEST = 4547;

    /**
     * Request targeted by the pending accept or reject. acceptedResponse and rejectedResponse read
     * it to update the right row.
     */
    private RequestModel selectedRequest;

    private Rollin model;
    private RollerService rollerService;
    private PersonAdapter adapter;
    /**
     * task holds the list load; actionTask holds the single accept or reject allowed at a time.
     */
    private Cancelable task, actionTask;

    private RecyclerView frgRollinListRecycler;
    private LinearLayout frgRollinLoadingContainer;
    private TextView frgRollinLoadingTx;
    private ProgressBar frgRollinLoadingPgr;

    public static Fragment getInstance() {
        return new RequestReceivedFromRollinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rollin_list, container, false);
        frgRollinLoadingContainer = (LinearLayout) view.findViewById(R.id.frg_rollin_loading_container);
        frgRollinLoadingTx = (TextView) view.findViewById(R.id.frg_rollin_loading_tx);
        frgRollinLoadingPgr = (ProgressBar) view.findViewById(R.id.frg_rollin_loading_pgr);
        frgRollinListRecycler = (RecyclerView) view.findViewById(R.id.frg_rollin_list_recycler);
        if (savedInstanceState != null) {
            // Restores the rollin saved as JSON in onSaveInstanceState. Without it, onResume would
            // have no id to load.
            model = new Gson().fromJson(savedInstanceState.getString("model"), Rollin.class);
        }
        return view;
    }

    public void setRollin(Rollin model) {
        this.model = model;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only while no adapter is attached, and an empty result attaches none, so each
        // resume retries. rollerService is created here, before any accept or reject can use it.
        if (frgRollinListRecycler.getAdapter() == null) {
            rollerService = new RollerService(this);
            frgRollinLoadingTx.setText(R.string.loading_requests_received);
            task = rollerService.getPendingRequests(model.id, responseCallBack);
        }
    }

    @Override
    public void onPause() {
        if (task != null) {
            task.cancel(true);
        }
        task = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        // The action call lives until onStop, longer than the list load, which ends in onPause.
        if (actionTask != null) {
            actionTask.cancel(true);
        }
        actionTask = null;
        super.onStop();
    }

    @Override
    public void onRequestClick(RequestModel requestModel) {
        Intent intent = new Intent(getActivity(), RequestActivity.class);
        // The request goes to RequestActivity as JSON with option 2, and its outcome returns
        // through onActivityResult.
        intent.putExtra("request", new Gson().toJson(requestModel));
        intent.putExtra("option", 2);
        startActivityForResult(intent, REQUEST_CODE_REQUEST, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the activity returns the request id and new status, which are
                // applied to that row. Other result codes change nothing.
                String requestId = data.getStringExtra("request_id");
                String status = data.getStringExtra("status");
                adapter.setStatus(requestId, status);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the rollin as JSON so onCreateView can restore it.
        outState.putString("model", new Gson().toJson(model));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void responseError(String code, Object details) {
        // Handles failures of the list load. It clears actionTask, shows the error text, hides the
        // spinner, then passes the error to the activity or shows a generic message.
        actionTask = null;
        frgRollinLoadingTx.setText(R.string.frg_requests_received_error);
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface) getActivity()).responseError(code, details);
        } else {
            MessageUtils.showErrorMessage(getContext(), code, details);
        }
    }

    private final RequestActionListener requestActionListener = new RequestActionListener() {
        @Override
        public void accept(RequestModel requestModel) {
            // A second action while one is pending is refused with the once_action message.
            if (actionTask != null) {
                ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
                return;
            }
            selectedRequest = requestModel;
            actionTask = rollerService.acceptRequest(requestModel.id, acceptedResponse, new InternetErrorInterface() {
                @Override
                public void responseError(String code, Object details) {
                    actionTask = null;
                    // Maps the known error codes to 0 to 3, each with its own dialog. Any other
                    // code keeps -1 and falls to the generic error message. For example,
                    // "ROOM_LOCKED" gives 2 and the room-locked dialog.
                    int codeOpt = -1;
                    switch (code) {
                        case "MISSING_PAYMENT_INFO":
                            codeOpt = 0;
                            break;
                        case "MISSING_ACCOUNT":
                            codeOpt = 1;
                            break;
                        case "ROOM_LOCKED":
                            codeOpt = 2;
                            break;
                        case "ROLLIN_LOCKED":
                            codeOpt = 3;
                            break;
                    }

                    switch (codeOpt) {
                        case 0:
                            // The button listener is empty; clicking an AlertDialog button
                            // dismisses the dialog on its own.
                            new AlertDialog.Builder(getContext()).setMessage(R.string.missing_payment_info_from_captain)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                            break;
                        case 1:
                            new AlertDialog.Builder(getContext()).setMessage(R.string.missing_account)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                            break;
                        case 2:
                            new AlertDialog.Builder(getContext()).setMessage(R.string.request_received_room_locked)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                            break;
                        case 3:
                            new AlertDialog.Builder(getContext()).setMessage(R.string.request_received_rollin_locked)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                            break;
                        default:
                            MessageUtils.showErrorMessage(getContext(), code, details);
                            break;
                    }
                }
            });
        }

        @Override
        public void reject(final RequestModel requestModel) {
            // The busy check runs inside the confirmation click, so it reflects the state when the
            // user confirms, not when the dialog opened.
            Utils.createDeleteDialog(getContext(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionTask != null) {
                        ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
                        return;
                    }
                    selectedRequest = requestModel;
                    actionTask = rollerService.rejectRequest(requestModel.id, rejectedResponse, new InternetErrorInterface() {
                        @Override
                        public void responseError(String code, Object details) {
                            // Clearing actionTask on failure frees the slot for another action.
                            actionTask = null;
                            MessageUtils.showErrorMessage(getContext(), code, details);
                        }
                    });
                }
            });
        }

        @Override
        public void cancel(RequestModel requestModel) {

        }
    };

    private final SimpleRollinResponse acceptedResponse = new SimpleRollinResponse() {

        @Override
        public void successResponse() {
            // Frees the action slot and marks the row for selectedRequest as ACCEPTED.
            actionTask = null;
            adapter.setStatus(selectedRequest.id, "ACCEPTED");
            ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.correct_accept_request));
        }
    };

    private final SimpleRollinResponse rejectedResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // Same as acceptance, but with the status REJECTED.
            actionTask = null;
            adapter.setStatus(selectedRequest.id, "REJECTED");
            ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.correct_reject_request));
        }
    };

    private RequestsRollinResponse responseCallBack = new RequestsRollinResponse() {
        @Override
        public void successResponse(List<RequestModel> requests) {
            // An empty list shows the empty text and attaches no adapter, so onResume loads again
            // on a later resume.
            if (requests.size() == 0) {
                frgRollinLoadingTx.setText(R.string.empty_requests);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                // The adapter receives this fragment for row clicks and requestActionListener for
                // the accept and reject actions.
                adapter = new PersonAdapter(getContext(), requests, RequestReceivedFromRollinFragment.this, requestActionListener, "requests_received");
                frgRollinListRecycler.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                frgRollinListRecycler.setLayoutManager(layoutManager);
                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };
}
