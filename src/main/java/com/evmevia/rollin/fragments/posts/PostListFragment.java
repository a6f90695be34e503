/*
 * Shows one of three post lists (active, historic or in progress, chosen by contextOption) in a
 * pull-to-refresh RecyclerView. loadItems asks PassenService for the matching list and keeps the
 * pending call in the inherited task. responseCallBack or responseError then clears task and
 * switches the screen between the list and the loading/message container. A non-empty result also
 * runs side effects: active posts are offered to the calendar, and in-progress posts start
 * location monitoring. Posts passed in through setModels before the view is built are shown
 * without a request, and onResume loads only when no adapter is attached and no call is pending.
 */
package com.evmevia.rollin.fragments.posts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.PostsAdapter;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.PostsRollinResponse;
import com.evmevia.rollin.models.Posts;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.LocationService;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.tours.MyRollinIndicatorTour;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.RollinUtils;

import java.util.List;

// contextOption: 0 = active, 1 = historic, 2 = in progress.
public class PostListFragment extends RollinPartDecorator implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Preloaded posts from setModels. They are read only in onCreateView, so they must be set
     * before the view is created.
     */
    private Posts models;

    private RecyclerView frgRollinListRecycler;
    private LinearLayout frgRollinLoadingContainer;
    private TextView frgRollinLoadingTx;
    private ProgressBar frgRollinLoadingPgr;
    private SwipeRefreshLayout frgRollinSwipeRefresh;
    private SharedPreferences preferences;
    private PassenService service;

    /**
     * Set by allowIndicatorTour so that the first non-empty load shows the indicator tour.
     */
    private boolean allowIndicatorTour = false;
    /**
     * Limits successResponse to showing the tour once.
     */
    private boolean indicatorTourShown = false;

    /**
     * Sets contextOption directly rather than through arguments. A recreated fragment would start
     * with the field at 0, so onSaveInstanceState stores it under "option".
     */
    public static PostListFragment getInstance(int option) {
        PostListFragment listFragment = new PostListFragment();
        listFragment.contextOption = option;
        return listFragment;
    }

    private PostsRollinResponse responseCallBack = new PostsRollinResponse() {
        @Override
        public void successResponse(Posts posts) {
            // Runs on both branches, so the spinner stops whether or not posts came back.
            frgRollinSwipeRefresh.setRefreshing(false);
            task = null;
            if (posts.isEmpty()) {
                // Any option outside 0 to 2 leaves the previous text in place.
                switch (contextOption) {
                    case 0:
                        frgRollinLoadingTx.setText(R.string.empty_active_posts);
                        break;
                    case 2:
                        frgRollinLoadingTx.setText(R.string.empty_running_posts);
                        break;
                    case 1:
                        frgRollinLoadingTx.setText(R.string.empty_historial_posts);
                        break;
                }
                frgRollinLoadingContainer.setVisibility(View.VISIBLE);
                frgRollinListRecycler.setVisibility(View.INVISIBLE);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                // The refresh listener is attached only after a non-empty result, so
                // pull-to-refresh does nothing on an empty screen or before the first load.
                frgRollinSwipeRefresh.setOnRefreshListener(PostListFragment.this);

                // Option 0 offers each rollin from both lists to the calendar, and option 2
                // schedules tracking. Option 1 runs no side effect.
                if (contextOption == 0) {
                    verifyIfInCalendar(posts.myRollins);
                    verifyIfInCalendar(posts.insideRollins);
                } else if (contextOption == 2) {
                    verifyIfTrackingProgressRollins(posts.myRollins, posts.insideRollins);
                }
                // loadItems always clears adapter before a request, so after a reload this branch
                // builds a new adapter. setPosts is reached only if adapter was set elsewhere in
                // between.
                if (adapter == null) {
                    adapter = new PostsAdapter(getContext(), posts, PostListFragment.this, contextOption);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                    frgRollinListRecycler.setAdapter(adapter);
                    frgRollinListRecycler.setLayoutManager(layoutManager);
                } else {
                    adapter.setPosts(posts);
                }
                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
                // Covers the case where allowIndicatorTour ran before any posts were loaded.
                if (allowIndicatorTour && !indicatorTourShown) {
                    indicatorTourShown = true;
                    new MyRollinIndicatorTour(getActivity()).show();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rollin_list_with_refresh, container, false);
        frgRollinLoadingContainer = (LinearLayout) view.findViewById(R.id.frg_rollin_loading_container);
        frgRollinLoadingTx = (TextView) view.findViewById(R.id.frg_rollin_loading_tx);
        frgRollinLoadingPgr = (ProgressBar) view.findViewById(R.id.frg_rollin_loading_pgr);
        frgRollinListRecycler = (RecyclerView) view.findViewById(R.id.frg_rollin_list_recycler);
        frgRollinSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.frg_rollin_swipe_refresh);
        frgRollinSwipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // Restores the option saved by onSaveInstanceState before the adapter and preferences code
        // below reads contextOption.
        if (savedInstanceState != null) {
            contextOption = savedInstanceState.getInt("option");
        }
        service = new PassenService(this);
        // With preloaded posts the adapter is attached here, so onResume sees an adapter and skips
        // the network load.
        if (models != null) {
            adapter = new PostsAdapter(getContext(), models, this, contextOption);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            frgRollinListRecycler.setAdapter(adapter);
            frgRollinListRecycler.setLayoutManager(layoutManager);
            frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
            frgRollinListRecycler.setVisibility(View.VISIBLE);
        }
        // preferences is needed only by verifyIfInCalendar, which runs only for option 0.
        if (contextOption == 0) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An attached adapter means data is already shown, and a non-null task means a request is
        // in flight. Either one prevents a second request.
        if (frgRollinListRecycler.getAdapter() == null && task == null) {
            loadItems();
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    void refresh() {
        // Any pending request is cancelled first. With no adapter yet the spinner is just stopped;
        // otherwise a fresh load starts.
        if (task != null) {
            task.cancel(true);
        }
        if (adapter == null) {
            frgRollinSwipeRefresh.setRefreshing(false);
        } else {
            loadItems();
        }
    }

    private void loadItems() {
        frgRollinSwipeRefresh.setRefreshing(true);
        // Clearing adapter here makes successResponse build a new adapter and layout manager for
        // the new result.
        adapter = null;
        switch (contextOption) {
            case 0:
                task = service.getActivePosts(responseCallBack);
                break;
            case 1:
                task = service.getHistoricPosts(responseCallBack);
                break;
            case 2:
                task = service.getInProgressPosts(responseCallBack);
                break;
        }
    }

    @Override
    public void onPause() {
        // Cancelling and nulling task lets onResume start a new load if no adapter was attached.
        if (task != null) {
            task.cancel(true);
        }
        task = null;
        super.onPause();
    }

    /**
     * Schedules location monitoring for every rollin in either list whose status is exactly
     * "PROGRESS". Any other status is skipped.
     */
    private void verifyIfTrackingProgressRollins(List<Rollin> passenTrips, List<Rollin> otherTrips) {
        LocationService locationService = new LocationService(getContext());
        for (Rollin passenTrip : passenTrips) {
            if (passenTrip.status.equals("PROGRESS")) {
                locationService.scheduleServiceToMonitorLocation(passenTrip.id);
            }
        }
        for (Rollin passenTrip : otherTrips) {
            if (passenTrip.status.equals("PROGRESS")) {
                locationService.scheduleServiceToMonitorLocation(passenTrip.id);
            }
        }
    }

    private void verifyIfInCalendar(List<Rollin> rollins) {
        if (rollins != null && !rollins.isEmpty()) {
            for (Rollin rollin : rollins) {
                // A missing key returns the default -1. For example, a rollin with id 5 is looked
                // up as "rollin_id:5" and, if absent, is added to the calendar with its origin and
                // destination city names.
                long id = preferences.getLong("rollin_id:" + rollin.id, -1);
                if (id == -1) {
                    RollinUtils.addRollinToCalendar(getContext(), rollin, rollin.cityFrom.name, rollin.cityTo.name);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("option", contextOption);
        super.onSaveInstanceState(outState);
    }

    public int getOption() {
        return contextOption;
    }

    @Override
    public void responseError(String code, Object details) {
        // Clears task so onResume can retry, and replaces the list with the error text. The error
        // goes to the activity if it implements InternetErrorInterface; otherwise a generic
        // message is shown.
        task = null;
        frgRollinSwipeRefresh.setRefreshing(false);
        frgRollinLoadingTx.setText(R.string.frg_posts_error);
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
        frgRollinLoadingContainer.setVisibility(View.VISIBLE);
        frgRollinListRecycler.setVisibility(View.INVISIBLE);
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface) getActivity()).responseError(code, details);
        } else {
            MessageUtils.showErrorMessage(getContext(), code, details);
        }
    }

    /**
     * Returns this so the call can be chained onto getInstance.
     */
    public PostListFragment setModels(Posts models) {
        this.models = models;
        return this;
    }

    /**
     * Shows the tour at once if a list with items is already loaded. Otherwise the flag makes the
     * next non-empty successResponse show it.
     */
    public void allowIndicatorTour() {
        allowIndicatorTour = true;
        if (adapter != null && adapter.getItemCount() > 0) {
            indicatorTourShown = true;
            new MyRollinIndicatorTour(getActivity()).show();
        }
    }
}
