/*
 * Hosts the home screen: one TabHomeFragment child placed in the layout's container and a filter
 * bottom sheet that opens from the toolbar. The two are linked in both directions: the sheet sends
 * searches to the tab fragment as its SearchListener, and the tab fragment gets the sheet as its
 * home listener. The menu either opens that sheet or flips the saved smart-sort flag and tells the
 * tab fragment to re-sort. When the tab fragment's tour ends, a second tour is shown over the bar
 * icons, and refreshWall passes new search params straight to the child.
 */
package com.evmevia.rollin.fragments.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.SearchListener;
import com.evmevia.rollin.interfaces.TourFinishListener;
import com.evmevia.rollin.models.others.SearchParams;
import com.evmevia.rollin.tours.HomeBarIconsTour;

public class MainHomeFragment extends Fragment implements HasTitle, TourFinishListener {
    private static final String ROLLER_TAG = "roller";
    private static final String BOTTOM_TAG = "bottom";

    private FilterBottomSheetFragment bottomSheetFragment;
    private SearchListener searchListener;

    public static Fragment getInstance() {
        return new MainHomeFragment();
    }

    /**
     * The host activity must implement CanSetTitle or the cast throws; the title is set as soon as
     * the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_with_container, container, false);
        // The child manager is searched by tag first, so a child it restored after recreation is
        // reused and a second copy is not added.
        TabHomeFragment tabHomeFragment = (TabHomeFragment)
                getChildFragmentManager().findFragmentByTag(ROLLER_TAG);

        if(tabHomeFragment == null) {
            tabHomeFragment = TabHomeFragment.getInstance();
            getChildFragmentManager().beginTransaction().add(R.id.frg_with_container, tabHomeFragment, ROLLER_TAG).commit();
        }

        // The wiring runs on every view creation, including when the child was found by tag, so
        // the current instances are always the ones linked.
        tabHomeFragment.setTourFinishListener(this);
        searchListener = tabHomeFragment;

        bottomSheetFragment = (FilterBottomSheetFragment)
                getChildFragmentManager().findFragmentByTag(BOTTOM_TAG);
        // The sheet joins the child manager only when it is shown under BOTTOM_TAG, so the lookup
        // finds it only after it was opened once; otherwise a new one is built here.
        if(bottomSheetFragment == null) {
            bottomSheetFragment = FilterBottomSheetFragment.getInstance();
        }

        bottomSheetFragment.setSearchListener(searchListener);
        tabHomeFragment.setHomeListener(bottomSheetFragment);

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter) {
            bottomSheetFragment.show(getChildFragmentManager(), BOTTOM_TAG);
            return true;
        }
        if (item.getItemId() == R.id.menu_sort) {
            // The saved flag is flipped before the listener is told, so for example a saved false
            // becomes true, is stored, and then enableSort runs.
            boolean enable = !SearchParams.smartSortIsEnable(getContext());
            SearchParams.smartSortEnable(getContext(), enable);
            if (enable) searchListener.enableSort(); else searchListener.disableSort();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void tourFinished() {
        HomeBarIconsTour homeBarIconsTour = new HomeBarIconsTour(getActivity());
        homeBarIconsTour.show(getActivity().findViewById(android.R.id.content));
    }

    @Override
    public String getTitle() {
        return getString(R.string.publish_title);
    }

    /**
     * Does nothing when no child with ROLLER_TAG is found, for example before the add transaction
     * in onCreateView has run.
     */
    public void refreshWall(SearchParams params) {
        TabHomeFragment tabHomeFragment = (TabHomeFragment)
                getChildFragmentManager().findFragmentByTag(ROLLER_TAG);
        if(tabHomeFragment != null) {
            tabHomeFragment.search(params);
        }
    }
}
