/*
 * Shows two detail pages for an invitation in a ViewPager, chosen by forType. A value of 1 gives a
 * profile page then a rollin page, and any other value a room page then a profile page.
 * setInvitation later fills them by checking which layout is in use. getPageTitle names each page
 * by its fragment type and position.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.details.RollinDetailFragment;
import com.evmevia.rollin.fragments.details.RoomDetailFragment;
import com.evmevia.rollin.fragments.profile.ProfileDetailFragment;
import com.evmevia.rollin.models.InvitationModel;

import java.util.ArrayList;
import java.util.List;

public class InvitationFragmentAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragmentList;
    private Context context;

    public InvitationFragmentAdapter(FragmentManager fm, Context activity, int forType) {
        super(fm);
        context = activity;
        fragmentList = new ArrayList<>();

        if (forType == 1) {
            fragmentList.add(ProfileDetailFragment.getInstance(forType));
            fragmentList.add(RollinDetailFragment.getInstance(forType));
        } else {
            fragmentList.add(RoomDetailFragment.getInstance());
            fragmentList.add(ProfileDetailFragment.getInstance(forType));
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentStatePagerAdapter may return a fragment restored from saved state instead of the
        // one made in the constructor. Storing it keeps setInvitation and getPageTitle working on
        // the fragment actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentList.set(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragmentList.get(position);

        // A profile at position 0 only occurs for forType 1 and gets the driver profile title. A
        // profile at position 1 falls through to the plain profile title.
        if (position == 0 && fragment instanceof ProfileDetailFragment){
            return context.getString(R.string.driver_profile);
        }else if(fragment instanceof RollinDetailFragment){
            return context.getString(R.string.rollin_desc_no_opt);
        }else if(fragment instanceof RoomDetailFragment){
            return context.getString(R.string.room);
        }else if(fragment instanceof ProfileDetailFragment){
            return context.getString(R.string.profile);
        }

        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    public void setInvitation(InvitationModel invitation){
        // A room page at index 0 means the non-1 layout, so the room and its rolli fill the pages.
        // Otherwise the rollin's roller fills the profile and the rollin fills the second page.
        if(fragmentList.get(0) instanceof RoomDetailFragment){
            ((RoomDetailFragment) fragmentList.get(0)).setRoom(invitation.room);
            ((ProfileDetailFragment) fragmentList.get(1)).setModel(invitation.room.rolli);
        }else{
            ((ProfileDetailFragment) fragmentList.get(0)).setModel(invitation.rollin.roller);
            ((RollinDetailFragment) fragmentList.get(1)).setRollin(invitation.rollin);
        }
    }
}
