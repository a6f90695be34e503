/*
 * Acts as a container for a single TabDemandFragment that shows either the driver tab or the
 * passenger tab, each identified by its tag. The host calls driverSelected or passengerSelected to
 * switch between them. The current choice is kept in driverSelected and saved across recreation,
 * so the same tab is shown again afterwards.
 */
package com.evmevia.rollin.fragments.demands;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.HasSupportForTabs;
import com.evmevia.rollin.interfaces.HasTitle;

public class MainDemandFragment extends Fragment implements HasSupportForTabs, HasTitle {
    private static final String DRIVER_TAG = "driver";
    private static final String PASSENGER_TAG = "passenger";
    private boolean driverSelected = true;

    public static Fragment getInstance() {
        return new MainDemandFragment();
    }

    @Override
    public void onAttach(Context context) {
        // The hosting activity must implement CanSetTitle, or this cast throws ClassCastException.
        super.onAttach(context);
        ((CanSetTitle)getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_with_container, container, false);
        if (savedInstanceState != null) {
            driverSelected = savedInstanceState.getBoolean("driver_selected");
        }

        String selectedKey = driverSelected ? DRIVER_TAG : PASSENGER_TAG;
        // After recreation the child fragment manager restores its children itself, so a tab is
        // added only when no fragment with that tag exists; without this check the tab would be
        // added a second time.
        if (getChildFragmentManager().findFragmentByTag(selectedKey) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.frg_with_container,
                    TabDemandFragment.getInstance(selectedKey), selectedKey).commit();
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("driver_selected", driverSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void driverSelected() {
        driverSelected = true;
        // Choosing the tab already shown finds its tag and does nothing. Otherwise replace removes
        // the current tab, so switching back later creates a new instance; for example driver,
        // then passenger, then driver again builds three tab fragments.
        if (getChildFragmentManager().findFragmentByTag(DRIVER_TAG) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.frg_with_container,
                    TabDemandFragment.getInstance(DRIVER_TAG), DRIVER_TAG).commit();
        }
    }

    @Override
    public void passengerSelected() {
        driverSelected = false;
        if (getChildFragmentManager().findFragmentByTag(PASSENGER_TAG) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.frg_with_container,
                    TabDemandFragment.getInstance(PASSENGER_TAG), PASSENGER_TAG).commit();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.my_demands);
    }
}
