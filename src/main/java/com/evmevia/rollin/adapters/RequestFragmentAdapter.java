/*
 * Backs a request detail pager: process type 2 shows only a passenger profile page, and any other
 * type shows ride description, driver profile and vehicle pages. The list size (one or three)
 * decides the titles and how setRequest spreads the RequestModel across pages. instantiateItem
 * swaps in whichever fragment instance the pager actually attaches, so setRequest reaches the
 * pages on screen even after state is restored.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.details.RollinDetailFragment;
import com.evmevia.rollin.fragments.profile.ProfileDetailFragment;
import com.evmevia.rollin.fragments.profile.VehicleDetailFragment;
import com.evmevia.rollin.models.RequestModel;

import java.util.ArrayList;
import java.util.List;

public class RequestFragmentAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<Fragment> fragmentList;

    public RequestFragmentAdapter(FragmentManager fm, Context context, int processType) {
        super(fm);
        this.context = context;
        this.fragmentList = new ArrayList<>();
        // Type 2 only shows the passenger profile
        if(processType == 2) {
            this.fragmentList.add(ProfileDetailFragment.getInstance(processType));
        } else {
            this.fragmentList.add(RollinDetailFragment.getInstance(processType));
            // The profile and vehicle pages are always built with type 1, whatever processType is.
            this.fragmentList.add(ProfileDetailFragment.getInstance(1));
            this.fragmentList.add(VehicleDetailFragment.getInstance(1));
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The superclass may return a fragment restored from saved state rather than the one built
        // in the constructor; storing it aims later setRequest calls at the attached instance.
        fragmentList.set(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Three pages mean description, profile and vehicle; the single-page layout has only the
        // passenger profile title, and any other position falls back to the superclass.
        if(fragmentList.size() == 3) {
            switch (position) {
                case 0:
                    return context.getString(R.string.description);
                case 1:
                    return context.getString(R.string.profile);
                case 2:
                    return context.getString(R.string.vehicle);
            }
        } else {
            switch (position) {
                case 0:
                    return context.getString(R.string.passenger_profile);
            }
        }
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    public void setRequest(RequestModel requestModel) {
        // Three pages take the ride and its driver, while the single page shows requestModel.rolli
        // under the passenger profile title.
        if (fragmentList.size() ==3) {
            ((RollinDetailFragment)fragmentList.get(0)).setRollin(requestModel.rollin);
            ((ProfileDetailFragment)fragmentList.get(1)).setModel(requestModel.rollin.roller);
            ((VehicleDetailFragment)fragmentList.get(2)).setModel(requestModel.rollin.roller);
        } else
            ((ProfileDetailFragment)fragmentList.get(0)).setModel(requestModel.rolli);
    }
}
