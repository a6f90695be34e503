/*
 * Shows the published rooms and rollins lists as pages of a ViewPager linked to a TabLayout, and
 * passes search and sort calls from outside on to those pages. Switching pages reruns that page's
 * search with the stored SearchParams and tells homeListener which list is showing. On each resume
 * a home tour is scheduled for 500 ms later unless it has already been shown. Stopping the
 * fragment removes the pending run.
 */
package com.evmevia.rollin.fragments.home;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.PublishedFragmentAdapter;
import com.evmevia.rollin.interfaces.AllowSearchParameters;
import com.evmevia.rollin.interfaces.HomeListener;
import com.evmevia.rollin.interfaces.SearchListener;
import com.evmevia.rollin.models.others.SearchParams;
import com.evmevia.rollin.tours.HomeTour;

public class TabHomeFragment extends Fragment implements SearchListener,ViewPager.OnPageChangeListener, AllowSearchParameters {


    /**
     * Runs only while the fragment still has a view, since the tour is shown against it.
     */
    private final Runnable homeTourRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() != null){
                homeTour.show(getView());
            }
        }
    };
    //Layouts
    private TabLayout frgTabTablelayout;
    private ViewPager frgTabViewpager;

    //Others
    private PublishedFragmentAdapter adapter;
    /**
     * Index of the current page. It starts at 0, matching the first tab shown, and is updated in
     * onPageSelected.
     */
    private int selectedPosition=0;
    private HomeListener homeListener;
    private HomeTour homeTour;
    private Handler mHandler;
    private MainHomeFragment tourFinishListener;

    public static TabHomeFragment getInstance() {
        return new TabHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab,container,false);
        frgTabTablelayout = (TabLayout) view.findViewById(R.id.frg_tab_tablelayout);
        frgTabViewpager = (ViewPager) view.findViewById(R.id.frg_tab_viewpager);

        adapter = new PublishedFragmentAdapter(getChildFragmentManager(),getContext());
        frgTabViewpager.setAdapter(adapter);

        frgTabTablelayout.setupWithViewPager(frgTabViewpager);
        frgTabViewpager.addOnPageChangeListener(this);

        homeTour = new HomeTour(getActivity());

        // tourFinishListener is read here, so setTourFinishListener must be called before the view
        // is created to have any effect.
        homeTour.setOnFinishTour(tourFinishListener);

        mHandler = new Handler(getActivity().getMainLooper());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!homeTour.isShown(getView())){
            mHandler.postDelayed(homeTourRunnable,500);
        }
    }

    @Override
    public void onStop() {
        mHandler.removeCallbacks(homeTourRunnable);
        super.onStop();
    }

    @Override
    public void setParams(SearchParams params) {

    }

    /**
     * Sends the search only to the page currently selected.
     */
    @Override
    public void search(SearchParams params) {
        Fragment fragment = adapter.getItem(selectedPosition);
        if (fragment instanceof SearchListener ){
            ((SearchListener)fragment).search(params);
        }
    }

    /**
     * Sorting is switched for every page that accepts searches, not only the current one;
     * enableSort below does the same.
     */
    @Override
    public void disableSort() {
        for (int i=0;i< adapter.getCount();i++){
            Fragment fragment = adapter.getItem(i);
            if (fragment instanceof SearchListener ){
                ((SearchListener)fragment).disableSort();
            }
        }
    }

    @Override
    public void enableSort() {
        for (int i=0;i< adapter.getCount();i++){
            Fragment fragment = adapter.getItem(i);
            if (fragment instanceof SearchListener ){
                ((SearchListener)fragment).enableSort();
            }
        }
    }


    /**
     * Only page selection is used, so the scroll callbacks are left empty.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Reruns the selected page's search with the saved SearchParams and records the position for
     * search(). Position 0 is reported as the rooms list and any other position as the rollins
     * list. The report is skipped when no listener is set.
     */
    @Override
    public void onPageSelected(int position) {
        Fragment fragment = adapter.getItem(position);
        SearchParams searchParams = SearchParams.load(getContext());
        if (fragment instanceof PublishedRollinListFragment){
            ((PublishedRollinListFragment)fragment).search(searchParams);
        } else if (fragment instanceof PublishedRoomListFragment){
            ((PublishedRoomListFragment)fragment).search(searchParams);
        }
        selectedPosition = position;
        if (homeListener != null){
            if (selectedPosition == 0){
                homeListener.publishedRoomsSelected();
            } else {
                homeListener.publishedRollinsSelected();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setHomeListener(FilterBottomSheetFragment homeListener) {
        this.homeListener = homeListener;
    }

    public void setTourFinishListener(MainHomeFragment tourFinishListener) {
        this.tourFinishListener = tourFinishListener;
    }

}
