/*
 * Shows a paged list of rollins for the current search params. A search, an autoSearch or a sort
 * toggle stores the params and runs the first-page executeSearch, whose callback replaces the
 * adapter items and resets the scroll listener. Scrolling then calls loadMoreItems, which asks for
 * the listener's page with the stored params and appends the result. One task field holds the only
 * request in flight, whether a list page or an extra-info lookup, so starting any request cancels
 * the last, and onPause cancels it as well. Row actions start the detail, fast-track room or copy
 * activities for a result, and onActivityResult then marks the adapter selection or shows a
 * message.
 */
package com.evmevia.rollin.fragments.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.FastTrackRollinActivity;
import com.evmevia.rollin.FastTrackRoomActivity;
import com.evmevia.rollin.MainActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.RollinActivity;
import com.evmevia.rollin.adapters.RollinAdapter;
import com.evmevia.rollin.interfaces.AutoSearchListener;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CreateRoomListener;
import com.evmevia.rollin.interfaces.ExtraInfoRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.interfaces.SearchListener;
import com.evmevia.rollin.interfaces.TravelsRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.others.ExtraInfo;
import com.evmevia.rollin.models.others.SearchParams;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.views.EndLessRecyclerViewScrollListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PublishedRollinListFragment extends Fragment implements SearchListener, InternetErrorInterface, RollinClickListener, AutoSearchListener, CreateRoomListener {
    /**
     * Each value must differ from the others, since onActivityResult picks its branch by request
     * code alone.
     */
    private static final int REQUEST_CODE_UPDATE  = 3434;
    private static final int REQUEST_CODE_COPY    = 3432;
    private static final int REQUEST_CODE_FAST_TRACK = 3433;
    private static final int REQUEST_CODE_REQUEST =  5687;

    private LinearLayout frgRollinLoadingContainer;
    private TextView frgRollinLoadingTx;
    private ProgressBar frgRollinLoadingPgr;
    private ProgressBar frgRollinRecyclerLoading;
    private RecyclerView frgRollinListRecycler;

    private TravelService service;
    /**
     * Copy of the last params searched with, reused by the sort toggles, paging and autoSearch;
     * null until search or autoSearch first runs.
     */
    private SearchParams oldSearchParams;
    private RollinAdapter adapter;

    /**
     * Adapter position of the row whose context menu opened last, saved in onCreateContextMenu and
     * read in onContextItemSelected.
     */
    private int selectedRollinPosition;
    /**
     * Both list callbacks and responseError set this back to null; the extra-info callback does
     * not.
     */
    private Cancelable task;
    private EndLessRecyclerViewScrollListener moreItemsListener;

    /**
     * An empty first page leaves the loading container up with the empty-list text and keeps the
     * old adapter items; otherwise the items are replaced and the scroll listener is reset so
     * paging starts again for the new results.
     */
    private TravelsRollinResponse responseCallBack = new TravelsRollinResponse() {
        @Override
        public void successResponse(List<Rollin> result) {
            task = null;

            if(result.size() == 0) {
                frgRollinLoadingTx.setText(R.string.empty_rollins);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                adapter.clearItems();
                moreItemsListener.resetState();
                adapter.setItems(result);
                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Later pages are appended, and the bottom spinner is hidden whether or not the page had items
     * or the adapter exists.
     */
    private TravelsRollinResponse moreResponseCallBack = new TravelsRollinResponse() {
        @Override
        public void successResponse(List<Rollin> result) {
            task = null;
            if ((!result.isEmpty()) && (adapter != null)) {
               adapter.addItems(result);
            }
            frgRollinRecyclerLoading.setVisibility(View.GONE);
        }
    };

    public static PublishedRollinListFragment getInstance() {
        return new PublishedRollinListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rollin_list, container, false);
        frgRollinLoadingContainer   = (LinearLayout) view.findViewById(R.id.frg_rollin_loading_container);
        frgRollinLoadingTx          = (TextView)     view.findViewById(R.id.frg_rollin_loading_tx);
        frgRollinLoadingPgr         = (ProgressBar)  view.findViewById(R.id.frg_rollin_loading_pgr);
        frgRollinListRecycler       = (RecyclerView) view.findViewById(R.id.frg_rollin_list_recycler);
        frgRollinRecyclerLoading    = (ProgressBar)  view.findViewById(R.id.frg_rollin_recycler_loading);

        service = new TravelService(this);
        adapter = new RollinAdapter(getContext(), new ArrayList<Rollin>(), this, this);
        LinearLayoutManager lay = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        frgRollinListRecycler.setLayoutManager(lay);
        frgRollinListRecycler.setAdapter(adapter);
        // The page number comes from the scroll listener and goes straight into the paged request;
        // the bottom spinner shown here is what responseError checks.
        moreItemsListener = new EndLessRecyclerViewScrollListener(lay) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadMoreItems(page);
                frgRollinRecyclerLoading.setVisibility(View.VISIBLE);
            }
        };
        frgRollinListRecycler.addOnScrollListener(moreItemsListener);
        return view;
    }

    @Override
    public void createFrom(Rollin rollin, int selectedPlace) {
        Intent request = new Intent(getContext(), FastTrackRoomActivity.class);
        request.putExtra("rollin",      new Gson().toJson(rollin));
        request.putExtra("seat_selected", selectedPlace);
        startActivityForResult(request, REQUEST_CODE_FAST_TRACK, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row view's tag must hold its adapter position as an Integer, or the cast fails.
        selectedRollinPosition = (int) v.getTag();
        getActivity().getMenuInflater().inflate(R.menu.rollin_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the position saved when the menu opened, so the adapter must still hold an item
        // there.
        Rollin rollin = adapter.getItem(selectedRollinPosition);
        switch (item.getItemId()) {
            case R.id.menu_show:
                onRollinClick(rollin);
                return true;
            case R.id.menu_copy:
                // FastTrackRollinActivity prices the new rollin from the route's extra info, as
                // RoomActivity hands it over; the date, seats and cities are the copied rollin's.
                if(task != null) {
                    task.cancel(true);
                }
                // The extra-info lookup takes over task, so it cancels any list request still
                // running, and the copy activity starts only once that lookup succeeds.
                task = service.getExtraTravelInformation(rollin.cityFrom.id, rollin.cityTo.id, new ExtraInfoRollinResponse() {
                    @Override
                    public void successResponse(ExtraInfo extraInfo) {
                        // The rollin is sent both whole as JSON and as separate date, seat and
                        // city fields.
                        Intent copy = new Intent(getContext(), FastTrackRollinActivity.class);
                        copy.putExtra("rollin", new Gson().toJson(rollin));
                        copy.putExtra("extra_info", new Gson().toJson(extraInfo));
                        copy.putExtra("trip_date", rollin.rollin_date);
                        copy.putExtra("seat_count", rollin.seat_count);
                        copy.putExtra("city_from_id", rollin.cityFrom.id);
                        copy.putExtra("city_to_id", rollin.cityTo.id);
                        startActivityForResult(copy, REQUEST_CODE_COPY, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
                    }
                });
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        // Cancels whatever request task holds and clears the field, so the next request has
        // nothing left to cancel.
        if(task != null) {
            task.cancel(true);
        }
        task = null;
        super.onPause();
    }

    /**
     * Relies on oldSearchParams having been set by an earlier search or autoSearch, and reads the
     * saved smart-sort flag so each page follows the current sort.
     */
    private void loadMoreItems(int page){
        executeSearch(
                oldSearchParams,
                SearchParams.smartSortIsEnable(getContext()),
                page);
    }

    @Override
    public void onRollinClick(Rollin rollin) {
        // The reply comes back under REQUEST_CODE_REQUEST and carries the rollin under the same
        // "rolli" key.
        Intent intent = new Intent(getContext(), RollinActivity.class);
        intent.putExtra("rolli", new Gson().toJson(rollin));
        intent.putExtra("option", 1);
        startActivityForResult(intent, REQUEST_CODE_REQUEST, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch reads data only after RESULT_OK and expects it to be non-null then.
        if (requestCode == REQUEST_CODE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // When the detail screen asks for a profile update, the host is cast to
                // MainActivity, so this path needs that activity as host; otherwise the returned
                // rollin is marked in the adapter.
                boolean show_update_profile = data.getBooleanExtra("show_update_profile", false);
                if (!show_update_profile) {
                    Rollin rollin  = new Gson().fromJson(data.getStringExtra("rolli"), Rollin.class);
                    adapter.setSelected(rollin);
                } else {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.validateFastrackData();
                }
            }
        } else if (requestCode == REQUEST_CODE_COPY) {
            if (resultCode == Activity.RESULT_OK) {
                if (getActivity() instanceof MessageHandler)
                    ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.success_create_rollin_from_copy));
            }
        } else if (requestCode == REQUEST_CODE_FAST_TRACK) {
            if (resultCode == Activity.RESULT_OK) {
                // A true "request_not" extra leaves both the selection and the message unchanged.
                boolean not_request = data.getBooleanExtra("request_not", false);
                if (!not_request) {
                    Rollin rollin  = new Gson().fromJson(data.getStringExtra("rollin"), Rollin.class);
                    adapter.setSelected(rollin);
                    if (getActivity() instanceof MessageHandler)
                        ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.success_create_room_and_request_sent));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void responseError(String message, Object object) {
        // Runs for any failed request; the loading text becomes the error text, but the
        // container's visibility is left as it was.
        task = null;
        frgRollinLoadingTx.setText(R.string.frg_rollins_error);
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
        // The bottom spinner shows only while a later page loads; that page is asked for again.
        if (frgRollinRecyclerLoading.getVisibility() == View.VISIBLE) {
            moreItemsListener.pageFailed();
        }
        frgRollinRecyclerLoading.setVisibility(View.GONE);
        // The host handles the error when it implements InternetErrorInterface; otherwise it is
        // shown here.
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface)getActivity()).responseError(message, object);
        } else {
            MessageUtils.showErrorMessage(getContext(), message, object);
        }
    }

    @Override
    public void search(SearchParams params) {
        // Params are copied and stored before the view check, so a call made before onCreateView
        // still sets what later sorts, pages and autoSearch use, even though nothing is fetched
        // then.
        oldSearchParams = params.makeCopy();
        if(frgRollinLoadingContainer == null) {
            return;
        }
        frgRollinLoadingContainer.setVisibility(View.VISIBLE);
        frgRollinLoadingTx.setText(R.string.loading_rollins);
        frgRollinLoadingPgr.setVisibility(View.VISIBLE);
        executeSearch(params, SearchParams.smartSortIsEnable(getContext()));
    }

    /**
     * Re-runs the stored search without smart sort, and does nothing when no valid params are
     * stored. MainHomeFragment saves the flag before calling, so later pages, which read the saved
     * flag, stay in step.
     */
    @Override
    public void disableSort() {
        if(oldSearchParams != null && oldSearchParams.isValid()) {
            executeSearch(oldSearchParams, false);
        }
    }

    /**
     * Same as disableSort, with smart sort turned on.
     */
    @Override
    public void enableSort() {
        if(oldSearchParams != null && oldSearchParams.isValid()) {
            executeSearch(oldSearchParams, true);
        }
    }

    /**
     * Shows the loading state, hides the list and cancels any running request before asking for
     * the first page; the result goes to responseCallBack.
     */
    private void executeSearch(SearchParams params, boolean isEnabled) {
        frgRollinLoadingContainer.setVisibility(View.VISIBLE);
        frgRollinListRecycler.setVisibility(View.INVISIBLE);
        frgRollinLoadingTx.setText(R.string.loading_rollins);
        frgRollinLoadingPgr.setVisibility(View.VISIBLE);

        if(task != null) {
            task.cancel(true);
        }
        // A missing city is sent as a null id instead of being dereferenced.
        task = service.list(
                params.getCityFrom() != null ? params.getCityFrom().id : null,
                params.getCityTo() != null ? params.getCityTo().id : null,
                params.getSeatCount(),
                params.allowIntermediateCities(),
                params.getDateFrom(),
                params.getDateTo(),
                params.getEventId(),
                isEnabled,
                responseCallBack);
    }

    // Loads the given page and appends its results to the list
    private void executeSearch(SearchParams params, boolean isEnabled, int page) {
        // Cancels any running request, a first-page one included, and changes no views itself,
        // since the scroll listener shows the bottom spinner.
        if(task != null) {
            task.cancel(true);
        }
        task = service.list(
                params.getCityFrom() != null ? params.getCityFrom().id : null,
                params.getCityTo() != null ? params.getCityTo().id : null,
                params.getSeatCount(),
                params.allowIntermediateCities(),
                params.getDateFrom(),
                params.getDateTo(),
                params.getEventId(),
                isEnabled,
                page,
                moreResponseCallBack);
    }

    @Override
    public void autoSearch() {
        // Returns while detached, because loading the saved params needs a context.
        if(getContext() == null) {
            return;
        }
        // A fresh search runs when nothing was stored, the loaded params differ, or the list is
        // empty, for example equal params with 0 items, but it fetches only when the params are
        // valid.
        SearchParams params = SearchParams.load(getContext());
        if(oldSearchParams == null
                || !oldSearchParams.equals(params)
                || adapter.getItemCount() == 0) {

            // Unlike search, the loaded object is stored as it is, without a copy.
            oldSearchParams = params;

            if(oldSearchParams.isValid()){
                frgRollinLoadingTx.setText(R.string.loading_rollins);
                frgRollinLoadingPgr.setVisibility(View.VISIBLE);
                executeSearch(params, SearchParams.smartSortIsEnable(getContext()));
            }
        } else {
            // Reached only when the stored params equal the loaded ones and the list already has
            // items.
            if(!params.equals(oldSearchParams)) {
                frgRollinListRecycler.setVisibility(View.INVISIBLE);
                frgRollinLoadingContainer.setVisibility(View.VISIBLE);
                frgRollinLoadingTx.setText(R.string.set_filter_first);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                executeSearch(params, SearchParams.smartSortIsEnable(getContext()));
            }
        }
    }
}
