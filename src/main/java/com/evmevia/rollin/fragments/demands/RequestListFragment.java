/*
 * Shows a list of requests, either received or sent depending on the option string given at
 * creation, and lets the user accept, reject, cancel or open each one. On resume, if the recycler
 * has no adapter yet, it asks RollerService (received, keyed by rollinId) or PassenService (sent,
 * keyed by the RequestGroup model) for pending requests. responseCallBack then builds a
 * PersonAdapter and swaps the loading panel for the list. Row actions go through
 * requestActionListener, which allows one pending action at a time through actionTask and
 * remembers the row in selectedRequest so the success callbacks can update or remove it. The
 * option and, for sent requests, the model are saved to the instance state (the model as JSON) and
 * read back in onCreateView.
 */
package com.evmevia.rollin.fragments.demands;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RequestActionListener;
import com.evmevia.rollin.interfaces.RequestClickListener;
import com.evmevia.rollin.interfaces.RequestsRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.RequestGroup;
import com.evmevia.rollin.models.RequestModel;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.views.Utils;
import com.google.gson.Gson;

import java.util.List;

public class RequestListFragment extends Fragment implements HasTitle, InternetErrorInterface, RequestClickListener {

    //View Elements

    //Recycler Info Elements
    private LinearLayout frgRollinLoadingContainer;
    /**
     * Reused for the loading, empty and error messages.
     */
    private TextView frgRollinLoadingTx;
    /**
     * Hidden once the list loads empty or fails, so the text alone explains the state.
     */
    private ProgressBar frgRollinLoadingPgr;

    //Request list recycler
    private RecyclerView frgRollinListRecycler;


    //Data elements
    private String option;

    // Id of rollin to display new request
    private String rollinId;
    // Model used in requests sent
    private RequestGroup model;

    /**
     * Handle of the pending list load; cancelled and cleared in onPause.
     */
    private Cancelable task;

    /**
     * Created in onResume only when option is "requests_received"; accept and reject call through
     * it.
     */
    private RollerService rollerService;

    /**
     * Assigned only after a non-empty list arrives; the success callbacks and onActivityResult
     * update rows through it.
     */
    private PersonAdapter adapter;

    /**
     * Row of the action currently pending, read by the success callbacks to know which entry to
     * update; each new action overwrites it.
     */
    private RequestModel selectedRequest;

    //Callbacks**********************************************************************************************************

    /**
     * Callback called when request list is obtained, it initiates recyclerview, adapter, and set visible components
     */
    private RequestsRollinResponse responseCallBack = new RequestsRollinResponse() {
        @Override
        public void successResponse(List<RequestModel> requests) {
            // On an empty list the recycler keeps no adapter, so the next onResume runs the load
            // again.
            if (requests.size() == 0) {
                frgRollinLoadingTx.setText(R.string.empty_requests);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                switch (option) {
                    case "requests_received":
                        // The fragment itself gets row clicks through onRequestClick, while
                        // requestActionListener gets the accept, reject and cancel buttons.
                        adapter = new PersonAdapter(getContext(), requests, RequestListFragment.this, requestActionListener, option);
                        frgRollinListRecycler.setAdapter(adapter);

                        break;
                    case "requests_sent":
                        adapter = new PersonAdapter(getContext(), requests, RequestListFragment.this, requestActionListener, option);
                        frgRollinListRecycler.setAdapter(adapter);

                        break;
                }

                LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                frgRollinListRecycler.setLayoutManager(manager);

                // The list replaces the loading panel only after both the adapter and the layout
                // manager are set.
                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Callback to handle actions in each view holder. (Accept, reject, cancel)
     */

    private final RequestActionListener requestActionListener = new RequestActionListener() {
        @Override
        public void accept(final RequestModel request) {

            // While an accept, reject or cancel call is pending, any further action only shows the
            // once_action message; actionTask is cleared by the success callback, the error
            // callback or onStop.
            if (actionTask != null) {
                ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
                return;
            }

            selectedRequest = request;
            // This error handler only shows a dialog or message and leaves the loading text alone,
            // unlike the fragment's own responseError.
            actionTask = rollerService.acceptRequest(request.id, acceptedResponse, new InternetErrorInterface() {
                @Override
                public void responseError(String code, Object errorObject) {
                    actionTask = null;
                    // Two server codes get a one-button dialog whose button just dismisses it; any
                    // other code goes to MessageUtils.
                    if ("MISSING_ACCOUNT".equals(code)) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.missing_account)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else if ("MISSING_PAYMENT_INFO".equals(code)) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.missing_payment_info_from_captain)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        MessageUtils.showErrorMessage(getContext(), code, errorObject);
                    }
                }
            });
        }

        @Override
        public void reject(final RequestModel request) {
            // Rejecting first asks for confirmation; the busy check and the service call run only
            // when the dialog's click listener fires.
            Utils.createDeleteDialog(getContext(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionTask != null) {
                        ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
                        return;
                    }

                    selectedRequest = request;
                    actionTask = rollerService.rejectRequest(request.id, rejectedResponse, new InternetErrorInterface() {
                        @Override
                        public void responseError(String code, Object errorObject) {
                            actionTask = null;
                            MessageUtils.showErrorMessage(getContext(), code, errorObject);
                        }
                    });
                }
            });
        }

        @Override
        public void cancel(RequestModel request) {
            if (actionTask != null) {
                ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
                return;
            }

            selectedRequest = request;
            // passenService is created in onResume only when option is "requests_sent".
            actionTask = passenService.cancelRequest(request.id, cancelCallBack, new InternetErrorInterface() {
                @Override
                public void responseError(String code, Object errorObject) {
                    actionTask = null;
                    MessageUtils.showErrorMessage(getContext(), code, errorObject);
                }
            });
        }
    };


    /**
     * On success the row stays in the list and is marked ACCEPTED in place, found by
     * selectedRequest's id.
     */
    private final SimpleRollinResponse acceptedResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            actionTask = null;
            adapter.setStatus(selectedRequest.id, "ACCEPTED");

            ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.correct_accept_request));
        }
    };
    private final SimpleRollinResponse rejectedResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            actionTask = null;
            adapter.setStatus(selectedRequest.id, "REJECTED");

            ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.correct_reject_request));
        }
    };
    private PassenService passenService;
    /**
     * Unlike accept and reject, a successful cancel removes the row from the adapter.
     */
    private SimpleRollinResponse cancelCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            actionTask = null;
            adapter.remove(selectedRequest);

            ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.correct_cancel_request));
        }
    };

    /**
     * Handle of the pending row action; non-null means busy. It is cancelled in onStop, not
     * onPause, unlike the list load.
     */
    private Cancelable actionTask;

    /**
     * Identifies the RequestActivity result in onActivityResult.
     */
    private static final int REQUEST_CODE_REQUEST = 5483;


    //Fragment get Instance methods


    /**
     * Method to get new Fragment for the given option (requests received or sent)
     *
     * @param option
     * @return request list fragment.
     */

    public static Fragment getInstance(String option) {
        // option is set on the field, not in an arguments bundle, so after recreation it comes
        // back only through onSaveInstanceState.
        RequestListFragment rollinListFragment = new RequestListFragment();
        rollinListFragment.option = option;
        return rollinListFragment;
    }

    /**
     * The model is what PassenService uses to fetch the sent requests.
     */
    public static Fragment getInstance(String option, RequestGroup model) {
        RequestListFragment rollinListFragment = new RequestListFragment();
        rollinListFragment.option = option;
        rollinListFragment.model = model;
        return rollinListFragment;
    }

    //LifeCycle Methods**************************************************************************************************

    @Override
    public String getTitle() {
        // Returns the raw option key, such as "requests_received", as the title.
        return option;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rollin_list, container, false);

        // Initiate loading info elements
        frgRollinLoadingContainer = view.findViewById(R.id.frg_rollin_loading_container);
        frgRollinLoadingTx = view.findViewById(R.id.frg_rollin_loading_tx);
        frgRollinLoadingPgr = view.findViewById(R.id.frg_rollin_loading_pgr);

        //initiate request list recycler.
        frgRollinListRecycler = view.findViewById(R.id.frg_rollin_list_recycler);

        // After recreation the option is restored, and the model only for the sent list, matching
        // what onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            option = savedInstanceState.getString("option");
            if (option != null && option.equals("requests_sent")) {
                model = new Gson().fromJson(savedInstanceState.getString("model"), RequestGroup.class);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when no adapter is set, so returning from RequestActivity keeps the current
        // list and its changed statuses, while an empty or failed load is retried on each resume.
        if (frgRollinListRecycler.getAdapter() == null) {
            switch (option) {
                case "requests_received":
                    rollerService = new RollerService(this);
                    frgRollinLoadingTx.setText(R.string.loading_requests_received);
                    // rollinId comes from setRollinId.
                    task = rollerService.getPendingRequests(rollinId, responseCallBack);
                    break;
                case "requests_sent":
                    passenService = new PassenService(this);
                    frgRollinLoadingTx.setText(R.string.loading_requests_sent);
                    task = passenService.getPendingRequests(model, responseCallBack);
                    break;
            }
        }
    }


    @Override
    public void onPause() {
        // Because task is cleared here, the next onResume starts a fresh load if no adapter was
        // set yet.
        if (task != null) {
           task.cancel(true);
        }
        task = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        if (actionTask != null) {
            actionTask.cancel(true);
        }
        actionTask = null;
        super.onStop();
    }

    //click methods******************************************************************************************************

    @Override
    public void onRequestClick(RequestModel requestModel) {
        //Open activity request with model inside.
        Intent intent = new Intent(getActivity(), RequestActivity.class);
        // The request travels as JSON; the option extra is 2 for received requests and 1 for sent
        // ones.
        intent.putExtra("request", new Gson().toJson(requestModel));

        switch (option) {
            case "requests_received":
                intent.putExtra("option", 2);
                break;
            case "requests_sent":
                intent.putExtra("option", 1);
                break;
        }

        // Scene transition animation from the host activity.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());

        startActivityForResult(intent, REQUEST_CODE_REQUEST, options.toBundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RequestActivity's result is handled here: on RESULT_OK its request_id and status
        // extras update that row in place, for example id "a1" with status "REJECTED" relabels the
        // "a1" row.
        if (requestCode == REQUEST_CODE_REQUEST) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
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
        // The option is always saved; the model is saved as JSON only for the sent list, the only
        // case that needs it.
        outState.putString("option", option);
        if (option != null && option.equals("requests_sent")) {
            outState.putString("model", new Gson().toJson(model));
        }
        super.onSaveInstanceState(outState);
    }


    //Getters and setters************************************************************************************************
    public String getOption() {
        return option;
    }

    /**
     * The services created in onResume get this fragment as their error handler, so list-load
     * failures land here: it shows the error text for the option, hides the spinner, then hands
     * the error to the host activity if it implements InternetErrorInterface, or else to
     * MessageUtils.
     */
    @Override
    public void responseError(String code, Object errorObject) {
        // Also clears the busy flag for row actions.
        actionTask = null;
        switch (option) {
            case "requests_received":
                frgRollinLoadingTx.setText(R.string.frg_requests_received_error);
                break;
            case "requests_sent":
                frgRollinLoadingTx.setText(R.string.frg_requests_sent_error);
                break;
        }
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);

        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface) getActivity()).responseError(code, errorObject);
        } else {
            MessageUtils.showErrorMessage(getContext(), code, errorObject);
        }
    }

    /**
     * Must be set before onResume for the received list; it is passed to getPendingRequests.
     */
    public void setRollinId(String rollinId) {
        this.rollinId = rollinId;
    }
}
