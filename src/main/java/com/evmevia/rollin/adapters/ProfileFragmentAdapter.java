/*
 * Backs a profile pager holding a profile detail page, followed by a vehicle page only for profile
 * types 5 and 1. setInformation pushes one model into the held fragments, and page titles come
 * from fragments that implement HasTitle.
 */
package com.evmevia.rollin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evmevia.rollin.fragments.profile.ProfileDetailFragment;
import com.evmevia.rollin.fragments.profile.VehicleDetailFragment;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Rolli;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProfileFragmentAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public ProfileFragmentAdapter(FragmentManager fm, int profileType) {
        super(fm);
        // Types 5 and 1 also show the vehicle page
        if (profileType == 5 || profileType == 1)
            fragments = Arrays.asList(new Fragment[]{
                    ProfileDetailFragment.getInstance(profileType),
                    VehicleDetailFragment.getInstance(profileType)
            });
        else
            fragments = Collections.singletonList(ProfileDetailFragment.getInstance(profileType));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        // A page without HasTitle gets a fixed placeholder text instead of a title of its own.
        if (fragment instanceof HasTitle)
            return ((HasTitle) fragment).getTitle();
        else
            return "Has no title";
    }

    public void setInformation(Rolli rolli) {
        ((ProfileDetailFragment)fragments.get(0)).setModel(rolli);
        // Only the two-page layout has a vehicle page, and there the model is cast to Roller, so
        // callers must pass a Roller for types 5 and 1.
        if (fragments.size() == 2)
            ((VehicleDetailFragment)fragments.get(1)).setModel((Roller) rolli);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
