/*
 * Hosts one of two publishing forms in a single container: CreateRollinFragment while the driver
 * tab is active and CreateRoomFragment for the passenger tab. driverSelected and
 * passengerSelected, called through HasSupportForTabs, swap the form by tag, and the active side
 * is saved across recreation.
 */
package com.evmevia.rollin.fragments.publish;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.HasSupportForTabs;

public class TabPublishFragment extends Fragment implements HasSupportForTabs {

    private final static String PASSENGER_TAG = "passenger";
    private final static String DRIVER_TAG = "driver";
    private final static String UPDATE_TAG = "update";

    /**
     * Defaults to the driver form on first creation.
     */
    private boolean driverSelected = true;

    private CreateRollinFragment createRollinFragment;
    private CreateRoomFragment createRoomFragment;

    public TabPublishFragment() {
        // Required empty public constructor
    }


    public static Fragment getInstance() {
        return new TabPublishFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_with_scroll_container, container, false);


        if (savedInstanceState != null) {
            driverSelected = savedInstanceState.getBoolean("driver_selected");
        }

        String tag = PASSENGER_TAG;
        if (driverSelected) {
            tag = DRIVER_TAG;
        }

        // After recreation the child fragment manager may already hold the form, so it is only
        // added when no fragment with that tag exists.
        if (getChildFragmentManager().findFragmentByTag(tag) == null) {

            getChildFragmentManager().
                    beginTransaction().add(R.id.frg_with_container,
                    driverSelected ? new CreateRollinFragment() : new CreateRoomFragment(),
                    tag).commit();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("driver_selected", driverSelected);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void driverSelected() {
        driverSelected = true;
        // Nothing is replaced when the driver form is already shown; the same cached instance is
        // reused on later switches.
        if (getChildFragmentManager().findFragmentByTag(DRIVER_TAG) == null) {

            if (createRollinFragment == null)
                createRollinFragment = new CreateRollinFragment();

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frg_with_container, createRollinFragment,
                            DRIVER_TAG)
                    .commit();
        }
    }

    @Override
    public void passengerSelected() {
        driverSelected = false;
        // Same check as driverSelected, for the passenger form under its own tag.
        if (getChildFragmentManager().findFragmentByTag(PASSENGER_TAG) == null) {

            if (createRoomFragment == null)
                createRoomFragment = new CreateRoomFragment();

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frg_with_container, createRoomFragment,
                            PASSENGER_TAG)
                    .commit();
        }
    }
}
