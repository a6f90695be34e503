/*
 * Lists published rooms for the stored search filters and loads more of them as the list scrolls.
 * A first-page search, started by search, autoSearch or the sort toggles, shows the loading panel,
 * and its results replace the adapter's items through responseCallBack. Scroll paging calls the
 * offset overload instead, and its results are appended through moreResponseCallBack. Both kinds
 * of request share one Cancelable task, so each new request cancels the one before it, and onPause
 * cancels it as well. Accepting a room opens the invitation dialog or sends the user to complete
 * their profile, and results from the activities this fragment starts mark the returned room as
 * selected.
 */
package com.evmevia.rollin.fragments.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.evmevia.rollin.FastTrackRollinActivity;
import com.evmevia.rollin.MainActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.RoomActivity;
import com.evmevia.rollin.adapters.RoomAdapter;
import com.evmevia.rollin.decorators.AccountMenuNavigation;
import com.evmevia.rollin.interfaces.AutoSearchListener;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CreateRollinListener;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RoomActionListener;
import com.evmevia.rollin.interfaces.RoomsRollinResponse;
import com.evmevia.rollin.interfaces.SearchListener;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.models.others.SearchParams;
import com.evmevia.rollin.services.RoomService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.views.EndLessRecyclerViewScrollListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PublishedRoomListFragment extends Fragment implements SearchListener, InternetErrorInterface,
        CreateRollinListener, AutoSearchListener, RoomActionListener {
    /**
     * The two request codes tell onActivityResult which activity returned: the fast-track screen
     * started by createFrom, or the room screen started by onRoomClick.
     */
    private static final int REQUEST_CODE_FAST_TRACK = 5843;
    private static final int REQUEST_CODE_INVITATION = 8342;
    private static final String TAG_UPDATE = "update";
    private LinearLayout frgRollinLoadingContainer;
    private TextView frgRollinLoadingTx;
    private ProgressBar frgRollinLoadingPgr;
    private RecyclerView frgRollinListRecycler;
    private ProgressBar frgRollinRecyclerLoading;
    private RoomAdapter adapter;
    /**
     * Copy of the last search parameters. Paging, the sort toggles and autoSearch's comparison all
     * reuse it, so it must be set before the list can be scrolled.
     */
    private SearchParams oldSearchParams;
    private EndLessRecyclerViewScrollListener moreItemsListener;

    public static PublishedRoomListFragment getInstance() {
        PublishedRoomListFragment fragment = new PublishedRoomListFragment();
        return fragment;
    }

    private RoomService service;
    /**
     * The request currently in flight. It holds at most one first-page or paging request, and
     * starting another request cancels it.
     */
    private Cancelable task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rollin_list, container, false);

        frgRollinLoadingContainer = view.findViewById(R.id.frg_rollin_loading_container);
        frgRollinLoadingTx = view.findViewById(R.id.frg_rollin_loading_tx);
        frgRollinLoadingPgr = view.findViewById(R.id.frg_rollin_loading_pgr);

        frgRollinListRecycler = view.findViewById(R.id.frg_rollin_list_recycler);
        frgRollinRecyclerLoading = view.findViewById(R.id.frg_rollin_recycler_loading);


        frgRollinLoadingTx.setText(R.string.loading_rooms);

        service = new RoomService(this);


        // The fragment is passed as the adapter's three listeners, so row actions come back to
        // accept, reject, createFrom and onRoomClick.
        adapter = new RoomAdapter(getContext(), new ArrayList<>(), this, this, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        frgRollinListRecycler.setLayoutManager(layoutManager);
        frgRollinListRecycler.setAdapter(adapter);

        // The page number from the scroll listener is passed on as the offset of the next request.
        // The bottom spinner shown here is what responseError later checks to tell a paging
        // failure from a first-page failure.
        moreItemsListener = new EndLessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadMoreItems(page);
                frgRollinRecyclerLoading.setVisibility(View.VISIBLE);
            }
        };
        frgRollinListRecycler.addOnScrollListener(moreItemsListener);

        // An invitation dialog may still be in the child fragment manager, for instance after the
        // fragment is recreated. It needs this fragment set again as its room listener, or its
        // clicks go nowhere.
        SendInvitationDialogFragment dialog = (SendInvitationDialogFragment) getChildFragmentManager()
                .findFragmentByTag("DIALOG_INVITATION");
        if (dialog != null) dialog.setRoomClickListener(this);

        return view;
    }

    /**
     * Relies on oldSearchParams already being set; with null params, executeSearch would fail when
     * it reads the cities.
     */
    private void loadMoreItems(int page) {
        executeSearch(oldSearchParams, SearchParams.smartSortIsEnable(getContext()), page);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The main progress bar is still visible only when a first-page load was running; onPause
        // cancelled that request, so it is started again here.
        if (frgRollinLoadingPgr.getVisibility() == View.VISIBLE)
            autoSearch();
    }

    @Override
    public void onPause() {
        // Cancelling here stops a late response from updating views while the fragment is paused.
        // Clearing the field means onResume starts fresh.
        if (task != null)
            task.cancel(true);
        task = null;
        super.onPause();
    }

    @Override
    public void createFrom(Room room, int selectedSeatCount) {
        Intent intent = new Intent(getContext(), FastTrackRollinActivity.class);
        // The room travels to the next activity as a Gson JSON string and is parsed back the same
        // way in onActivityResult.
        intent.putExtra("room", new Gson().toJson(room));
        intent.putExtra("selectedSeatCount", selectedSeatCount);
        startActivityForResult(intent, REQUEST_CODE_FAST_TRACK,
                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    @Override
    public void onRoomClick(Room room) {
        // While the invitation dialog is open, a room click switches the navigation to the user's
        // own rollins instead of opening the room.
        if (getChildFragmentManager().findFragmentByTag("DIALOG_INVITATION") != null) {
            if (getActivity() instanceof AccountMenuNavigation)
                ((AccountMenuNavigation) getActivity()).forceSelection(R.id.nav_my_rollins);
        } else {
            Intent intent = new Intent(getContext(), RoomActivity.class);
            intent.putExtra("room", new Gson().toJson(room));
            // The RoomActivity result comes back under REQUEST_CODE_INVITATION and is handled in
            // the first branch of onActivityResult.
            intent.putExtra("option", 2);
            startActivityForResult(intent, REQUEST_CODE_INVITATION,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_INVITATION) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK, data is read without a null check, so the called activity must
                // always return an Intent with its OK result.
                if (data.getBooleanExtra("show_update_profile", false)) {
                    ((MainActivity) getActivity()).validateFastrackData();
                } else if (data.hasExtra("action")) {
                    String action = data.getStringExtra("action");
                    Room room = new Gson().fromJson(data.getStringExtra("room"), Room.class);
                    // The returned room is marked selected in the adapter before any message is
                    // chosen, so the row updates whichever action is reported.
                    adapter.setSelected(room);
                    switch (action) {
                        case "success_create_rollin_and_sent_invitation": {
                            if (getActivity() instanceof MessageHandler)
                                ((MessageHandler) getActivity())
                                    .showCustomMessage(getString(R.string.success_create_rollin_and_invitation_sent));
                            break;
                        }
                        case "only_create_rollin": {
                            if (getActivity() instanceof MessageHandler)
                                ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.success_create_rollin));
                            break;
                        }
                        case "success_invitation": {
                            // Nothing to do
                            break;
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_FAST_TRACK) {
            // A fast-track result with invitation_not set still returns OK, but the room is not
            // selected and no message is shown.
            if (resultCode == Activity.RESULT_OK && !data.getBooleanExtra("invitation_not", false)) {
                Room room = new Gson().fromJson(data.getStringExtra("room"), Room.class);
                adapter.setSelected(room);
                if (getActivity() instanceof MessageHandler)
                    ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.success_create_rollin_and_invitation_sent));
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void accept(Room room) {
        // With the dialog already showing, accepting only moves the selection to that room instead
        // of opening a second dialog.
        if (getChildFragmentManager().findFragmentByTag("DIALOG_INVITATION") != null) {
            adapter.setSelected(room);
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A stored birth_date counts as a complete profile; without one, MainActivity's
            // validateFastrackData runs instead of the invitation dialog.
            if (preferences.getString("birth_date", null) != null) {
                SendInvitationDialogFragment dialog = SendInvitationDialogFragment.getInstance(room);
                dialog.setRoomClickListener(this);
                dialog.show(getChildFragmentManager(), "DIALOG_INVITATION");
            } else {
                ((MainActivity) getActivity()).validateFastrackData();
            }
        }
    }

    @Override
    public void reject(Room room) {

    }

    @Override
    public void responseError(String descriptionError, Object detailsError) {
        // The error text and a stopped spinner replace the loading message in the shared loading
        // panel.
        frgRollinLoadingTx.setText(R.string.frg_rooms_error);
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
        // The bottom spinner shows only while a later page loads; that page is asked for again.
        if (frgRollinRecyclerLoading.getVisibility() == View.VISIBLE) {
            moreItemsListener.pageFailed();
        }
        frgRollinRecyclerLoading.setVisibility(View.GONE);

        // The hosting activity handles the error when it implements InternetErrorInterface;
        // otherwise a plain error message is shown through MessageUtils.
        if (getActivity() instanceof InternetErrorInterface)
            ((InternetErrorInterface) getActivity()).responseError(descriptionError, detailsError);
        else
            MessageUtils.showErrorMessage(getContext(), descriptionError, detailsError);
    }

    @Override
    public void search(SearchParams params) {
        // The copy is stored before the view check, so a search that arrives before onCreateView
        // still becomes the baseline for autoSearch and paging.
        oldSearchParams = params.makeCopy();
        if (frgRollinLoadingContainer == null)
            return;
        frgRollinLoadingContainer.setVisibility(View.INVISIBLE);

        frgRollinLoadingTx.setText(R.string.loading_rooms);
        frgRollinLoadingPgr.setVisibility(View.VISIBLE);

        executeSearch(params, SearchParams.smartSortIsEnable(getContext()));
    }

    @Override
    public void disableSort() {
        // Both sort toggles rerun the last valid search from the first page, changing only the
        // smart-sort flag.
        if (oldSearchParams != null && oldSearchParams.isValid()) {
            executeSearch(oldSearchParams, false);
        }
    }

    @Override
    public void enableSort() {
        if (oldSearchParams != null && oldSearchParams.isValid()) {
            executeSearch(oldSearchParams, true);
        }
    }

    public void executeSearch(SearchParams params, boolean smartSort) {
        // The loading panel replaces the list until responseCallBack reports the results, and the
        // bottom spinner is left alone.
        frgRollinLoadingContainer.setVisibility(View.VISIBLE);
        frgRollinListRecycler.setVisibility(View.INVISIBLE);
        frgRollinLoadingTx.setText(R.string.loading_rooms);
        frgRollinLoadingPgr.setVisibility(View.VISIBLE);

        if (task != null)
            task.cancel(true);
        task = service.list(params.getCityFrom() != null ? params.getCityFrom().id : null,
                params.getCityTo() != null ? params.getCityTo().id : null,
                3,
                params.getDateFrom(),
                params.getDateTo(),
                params.getEventId(),
                smartSort, responseCallBack );
    }

    /**
     * Paging variant: it leaves the visible list in place and sends results to
     * moreResponseCallBack, which appends them.
     */
    public void executeSearch(SearchParams params, boolean smartSort, int offset) {
        if (task != null)
            task.cancel(true);

        task = service.list(params.getCityFrom() != null ? params.getCityFrom().id : null,
                params.getCityTo() != null ? params.getCityTo().id : null,
                3,
                params.getDateFrom(),
                params.getDateTo(),
                params.getEventId(),
                smartSort, offset, moreResponseCallBack);
    }

    @Override
    public void autoSearch() {
        // No context means the fragment is not attached, so there are no saved parameters to read.
        if (getContext() == null)
            return;
        SearchParams params = SearchParams.load(getContext());
        // When the saved parameters match the last search and rooms are already listed, the branch
        // below either shows the prompt to set a filter first or reruns the same search with the
        // current smart-sort setting.
        if (oldSearchParams != null && oldSearchParams.equals(params) && adapter.getItemCount() != 0) {
            if (!params.equals(oldSearchParams)) {
                frgRollinListRecycler.setVisibility(View.INVISIBLE);
                frgRollinLoadingContainer.setVisibility(View.VISIBLE);
                frgRollinLoadingTx.setText(R.string.set_filter_first);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                executeSearch(params, SearchParams.smartSortIsEnable(getContext()));
            }
        } else {
            // Otherwise the saved parameters become the new baseline, and a request is sent only
            // if they are valid.
            oldSearchParams = params;
            if (oldSearchParams.isValid()) {
                frgRollinLoadingTx.setText(R.string.loading_rollins);
                frgRollinLoadingPgr.setVisibility(View.VISIBLE);
                executeSearch(params, SearchParams.smartSortIsEnable(getContext()));
            }
        }
    }

    private RoomsRollinResponse responseCallBack = new RoomsRollinResponse() {

        @Override
        public void successResponse(List<Room> rooms) {
            // On an empty result, the loading panel stays up with the empty-rooms text, and the
            // list that executeSearch hid stays hidden.
            if (rooms.size() == 0) {
                frgRollinLoadingTx.setText(R.string.empty_rooms);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                adapter.clearItems();
                // The scroll listener is reset together with the items so that paging starts again
                // from the new first page.
                moreItemsListener.resetState();
                adapter.setItems(rooms);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };

    private RoomsRollinResponse moreResponseCallBack = new RoomsRollinResponse() {
        @Override
        public void successResponse(List<Room> rooms) {
            // Clearing task marks the paging request as finished.
            task = null;
            // An empty page adds nothing, and the bottom spinner is hidden either way.
            if (!rooms.isEmpty() && adapter != null) {
                adapter.addItems(rooms);
            }
            frgRollinRecyclerLoading.setVisibility(View.GONE);
        }
    };
}
