/*
 * Shows the pending requests of one request group as a list. getInstance stores the group, and
 * onResume asks PassenService for its pending requests when the recycler has no adapter yet.
 * responseCallBack then shows either an empty message or a RequestAdapter whose row clicks open
 * RequestActivity for a result. The group is kept across recreation as JSON under "model", and the
 * title is built from its two city names. onPause cancels any load in flight, so a later resume
 * without a list loads again.
 */
package com.evmevia.rollin.fragments.posts;

import android.app.Activity;
import android.content.Context;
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
import com.evmevia.rollin.adapters.RequestAdapter;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.RequestClickListener;
import com.evmevia.rollin.interfaces.RequestsRollinResponse;
import com.evmevia.rollin.models.RequestGroup;
import com.evmevia.rollin.models.RequestModel;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;

import java.util.List;

public class RequestSentFromRequestGroupFragment extends Fragment implements InternetErrorInterface, RequestClickListener, HasTitle {

    /**
     * Passed to startActivityForResult in onRequestClick and matched in onActivityResult; any
     * other request code is handed to the superclass.
     */
    private static final int REQUEST_CODE_REQUEST = 5698;

    private LinearLayout frgRoomLoadingContainer;
    private TextView frgRoomLoadingTx;
    private ProgressBar frgRoomLoadingPgr;
    private RecyclerView frgRoomListRecycler;

    private PassenService service;

    /**
     * Handle of the load in flight, or null when none is running; both callbacks and onPause clear
     * it.
     */
    private Cancelable task;

    /**
     * Created only when a non-empty list arrives, so it stays null after an empty result or an
     * error.
     */
    private RequestAdapter adapter;


    /**
     * Set by getInstance or restored in onCreateView; onResume passes it to the service and
     * getTitle reads its city names.
     */
    private RequestGroup requestGroup;

    /**
     * The host activity must implement CanSetTitle, or this cast throws ClassCastException.
     * getTitle() reads requestGroup, so the title is set here only when the group is already known;
     * after recreation it is set once onCreateView restores the group.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        if (requestGroup != null) {
            ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
        }
    }

    private RequestsRollinResponse responseCallBack = new RequestsRollinResponse() {
        @Override
        public void successResponse(List<RequestModel> requests) {
            task = null;
            // An empty result leaves the recycler without an adapter, so the loading area stays
            // visible with new text and every later onResume loads again.
            if (requests.size() == 0) {

                frgRoomLoadingTx.setText(R.string.empty_rooms);
                frgRoomLoadingPgr.setVisibility(View.INVISIBLE);

            } else {

                // The fragment is passed as the RequestClickListener, so row taps reach
                // onRequestClick.
                adapter = new RequestAdapter(getContext(), requests, RequestSentFromRequestGroupFragment.this);
                LinearLayoutManager llm = new LinearLayoutManager(RequestSentFromRequestGroupFragment.this.getContext(), RecyclerView.VERTICAL, false);
                frgRoomListRecycler.setLayoutManager(llm);
                frgRoomListRecycler.setAdapter(adapter);

                frgRoomLoadingContainer.setVisibility(View.INVISIBLE);
                frgRoomListRecycler.setVisibility(View.VISIBLE);
            }

        }
    };

    public static RequestSentFromRequestGroupFragment getInstance(RequestGroup requestGroup) {
        RequestSentFromRequestGroupFragment fragment = new RequestSentFromRequestGroupFragment();
        fragment.requestGroup = requestGroup;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View root = inflater.inflate(R.layout.fragment_rollin_list, container, false);

        frgRoomLoadingContainer = (LinearLayout) root.findViewById(R.id.frg_rollin_loading_container);
        frgRoomLoadingTx = (TextView) root.findViewById(R.id.frg_rollin_loading_tx);
        frgRoomLoadingPgr = (ProgressBar) root.findViewById(R.id.frg_rollin_loading_pgr);
        frgRoomListRecycler = (RecyclerView) root.findViewById(R.id.frg_rollin_list_recycler);

        service = new PassenService(this);

        // A bundle is present only on recreation, when the getInstance field is gone; after
        // restoring the group, the title that onAttach skipped is set here.
        if (bundle != null) {
            Gson gson = new Gson();

            requestGroup = gson.fromJson(bundle.getString("model"), RequestGroup.class);

            ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Gson gson = new Gson();

        outState.putString("model", gson.toJson(requestGroup));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter check makes the list load once per view; a view that already shows rows is
        // not reloaded on each resume.
        if (frgRoomListRecycler.getAdapter() == null) {
            frgRoomLoadingTx.setText(R.string.loading_requests_sent);

            task = service.getPendingRequests(requestGroup, responseCallBack);
        }
    }


    public void onPause() {
        // The handle is cleared in every case, so a pause with nothing running leaves task null as
        // well.
        if (task != null) {
            task.cancel(true);
        }
        task = null;

        super.onPause();
    }

    @Override
    public void onRequestClick(RequestModel model) {
        Intent intent = new Intent(getContext(), RequestActivity.class);
        Gson gson = new Gson();

        intent.putExtra("request", gson.toJson(model));
        intent.putExtra("option", 1);

        startActivityForResult(intent, REQUEST_CODE_REQUEST, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RequestActivity returns "request_id" and "status" with RESULT_OK; a cancelled request
        // ("REMOVE") leaves the list.
        if (requestCode == REQUEST_CODE_REQUEST) {
            if (resultCode == Activity.RESULT_OK && "REMOVE".equals(data.getStringExtra("status"))) {
                // Rows exist only after the adapter is built, so a result here always finds a
                // non-null adapter; the row is matched by its id string.
                adapter.remove(data.getStringExtra("request_id"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void responseError(String message, Object data) {
        // The error text replaces the loading text and the spinner stops, so the loading area
        // shows the failure instead of a list.
        task = null;
        frgRoomLoadingTx.setText(R.string.frg_requests_sent_error);
        frgRoomLoadingPgr.setVisibility(View.INVISIBLE);

        // A host activity that implements InternetErrorInterface handles the message itself;
        // otherwise MessageUtils shows it against this fragment's context.
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface) getActivity()).responseError(message, data);
        } else {
            MessageUtils.showErrorMessage(getContext(), message,  data);
        }
    }

    @Override
    public String getTitle() {
        // requestGroup must be set before this runs; e.g. cityFromName "A" and cityToName "B" give
        // "A → B".
        return requestGroup.cityFromName + " \u2192 " +requestGroup.cityToName;
    }
}
