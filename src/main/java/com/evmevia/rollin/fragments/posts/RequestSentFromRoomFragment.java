/*
 * Lists the requests sent for one room through a PersonAdapter and lets the user cancel them.
 * setRoom, or the restored "model" state, must supply the room before onResume, which reads
 * model.id to load. The load follows a fixed order: onResume builds the service and requests the
 * list, and responseCallBack shows either an empty message or the adapter. A cancel goes through
 * requestActionListener and cancelCallBack, with actionTask allowing one cancel at a time. Results
 * from RequestActivity update a row's status, and the two task handles are cancelled in onPause
 * and onStop.
 */
package com.evmevia.rollin.fragments.posts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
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
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;

import java.util.List;

public class RequestSentFromRoomFragment extends Fragment
        implements InternetErrorInterface, RequestClickListener {

    private LinearLayout frgRollinLoadingContainer;
    private TextView frgRollinLoadingTx;
    private ProgressBar frgRollinLoadingPgr;
    private RecyclerView frgRollinListRecycler;

    /**
     * The room whose requests are listed; it must be non-null by onResume, or model.id throws a
     * NullPointerException.
     */
    private Room model;

    private PassenService passenService;

    /**
     * task holds the list load; actionTask holds the cancel in flight and also serves as the gate
     * that blocks a second action.
     */
    private Cancelable task;
    private Cancelable actionTask;

    private static final int REQUEST_CODE_REQUEST = 4587;

    private PersonAdapter adapter;

    private RequestsRollinResponse responseCallBack = new RequestsRollinResponse() {
        @Override
        public void successResponse(List<RequestModel> requests) {

            // An empty result keeps the loading area visible with new text and leaves the recycler
            // without an adapter, so the next onResume loads again.
            if (requests.size() == 0) {

                frgRollinLoadingTx.setText(R.string.empty_requests);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);

            } else {

                // Row taps go to this fragment through RequestClickListener, and row actions go to
                // requestActionListener.
                adapter = new PersonAdapter(RequestSentFromRoomFragment.this.getContext(), requests, RequestSentFromRoomFragment.this, requestActionListener, "requests_sent");
                frgRollinListRecycler.setAdapter(adapter);
                LinearLayoutManager llm = new LinearLayoutManager(RequestSentFromRoomFragment.this.getContext(), RecyclerView.VERTICAL, false);
                frgRollinListRecycler.setLayoutManager(llm);

                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * Set by cancel() and read by cancelCallBack; the actionTask gate keeps it from changing while
     * a cancel is running.
     */
    private RequestModel selectedRequest;

    private final RequestActionListener requestActionListener = new RequestActionListener() {
        @Override
        public void cancel(RequestModel passenger) {
            // The host activity must implement MessageHandler; a second cancel while one is
            // running is dropped after the notice.
            if (actionTask != null) {
                ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
                return;
            }
            selectedRequest = passenger;

            // Errors from cancelling go to this inline handler, which shows the message directly
            // and does not go through this fragment's responseError; it reopens the gate too.
            actionTask = passenService.cancelRequest(passenger.id, cancelCallBack, new InternetErrorInterface() {
                @Override
                public void responseError(String message, Object data) {
                    actionTask = null;
                    MessageUtils.showErrorMessage(getContext(), message, data);
                }
            });
        }

        // Accepting and rejecting have no effect in this list.
        @Override
        public void accept(RequestModel model) {

        }

        @Override
        public void reject(RequestModel model) {

        }
    };

    /**
     * Clearing actionTask reopens the one-at-a-time gate. The row removed is selectedRequest, as
     * set by the cancel() that sent the request.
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
     * The fragment comes back without a room, so the caller must call setRoom before it resumes.
     */
    public static Fragment getInstance() {
        RequestSentFromRoomFragment fragment = new RequestSentFromRoomFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_rollin_list, container, false);

        frgRollinLoadingContainer = (LinearLayout) root.findViewById(R.id.frg_rollin_loading_container);
        frgRollinLoadingTx = (TextView) root.findViewById(R.id.frg_rollin_loading_tx);
        frgRollinLoadingPgr = (ProgressBar) root.findViewById(R.id.frg_rollin_loading_pgr);
        frgRollinListRecycler = (RecyclerView) root.findViewById(R.id.frg_rollin_list_recycler);

        if (savedInstanceState != null) {
            Gson gson = new Gson();

            model = gson.fromJson(savedInstanceState.getString("model"), Room.class);
        }

        return root;
    }

    public void setRoom(Room playRequestModel) {
        model = playRequestModel;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The service is created only here, so cancel() works only after a load has started; that
        // always holds, since rows appear only after a load.
        if (frgRollinListRecycler.getAdapter() == null) {
            passenService = new PassenService(this);

            frgRollinLoadingTx.setText(R.string.loading_requests_sent);

            task = passenService.getPendingRequests(model.id, this.responseCallBack);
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

    /**
     * The cancel is stopped in onStop rather than onPause, so it keeps running through a pause;
     * clearing the handle reopens the gate.
     */
    @Override
    public void onStop() {
        if (actionTask != null) {
            actionTask.cancel(true);
        }
        actionTask = null;

        super.onStop();
    }

    @Override
    public void onRequestClick(RequestModel request) {
        Intent intent = new Intent(getActivity(), RequestActivity.class);
        Gson gson = new Gson();

        intent.putExtra("request", gson.toJson(request));
        intent.putExtra("option", 1);

        startActivityForResult(intent, REQUEST_CODE_REQUEST, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_REQUEST) {
            // Every OK result updates the matching row's status rather than removing it;
            // PersonAdapter finds the row by request_id.
            if (resultCode == Activity.RESULT_OK) {
                String request_id = data.getStringExtra("request_id");
                String status = data.getStringExtra("status");

                adapter.setStatus(request_id, status);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Gson gson = new Gson();

        // The room is stored as JSON under "model" and decoded in onCreateView when the fragment
        // is recreated.
        outState.putString("model", gson.toJson(model));
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives the errors reported by the PassenService built in onResume with this fragment as
     * its handler; it clears the action gate and shows the error in the loading area.
     */
    @Override
    public void responseError(String message, Object data) {
        actionTask = null;
        frgRollinLoadingTx.setText(R.string.frg_requests_sent_error);
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);

        // The host activity handles the message if it implements InternetErrorInterface; otherwise
        // MessageUtils shows it.
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface) getActivity()).responseError(message, data);
        } else {
            MessageUtils.showErrorMessage(getContext(), message, data);
        }
    }
}
