/*
 * Builds the tab pages of a room screen and hands each page the room it shows. The constructor
 * picks the page set from initTab: 5 gives room detail, received invitations and sent requests,
 * and 2 gives room detail and profile. It then passes the room to every page. getPageTitle names a
 * tab by its fragment's class, and setRoomUpdate refreshes the pages that already exist.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.demands.InvitationListFragment;
import com.evmevia.rollin.fragments.details.RoomDetailFragment;
import com.evmevia.rollin.fragments.posts.RequestSentFromRoomFragment;
import com.evmevia.rollin.fragments.profile.ProfileDetailFragment;
import com.evmevia.rollin.models.Room;

import java.util.ArrayList;
import java.util.List;

public class RoomFragmentAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<Fragment> fragmentList;

    /**
     * initTab must be 2 or 5. Any other value leaves no pages, and setRoom then fails reading
     * index 0.
     */
    public RoomFragmentAdapter(FragmentManager fm, Context context, int initTab, Room room) {
        super(fm);
        this.context = context;
        fragmentList = new ArrayList<>();
        if (initTab == 5) {
            fragmentList.add(RoomDetailFragment.getInstance());
            fragmentList.add(InvitationListFragment.getInstance("invitations_received"));
            fragmentList.add(RequestSentFromRoomFragment.getInstance());

        } else if (initTab == 2) {
            fragmentList.add(RoomDetailFragment.getInstance());
            fragmentList.add(ProfileDetailFragment.getInstance(initTab));
        }
        setRoom(room);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back a fragment restored by the FragmentManager instead of the
        // one built in the constructor. Storing it keeps fragmentList pointing at the fragment
        // actually on screen, so later setRoomUpdate calls reach it.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentList.set(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragmentList.get(position);
        // Titles follow the fragment type rather than the position, so they stay correct in either
        // page layout.
        if (fragment instanceof RoomDetailFragment) {
            return context.getString(R.string.description);
        } else if (fragment instanceof InvitationListFragment) {
            return context.getString(R.string.invitations_received);
        } else if (fragment instanceof ProfileDetailFragment) {
            return context.getString(R.string.profile);
        } else if (fragment instanceof RequestSentFromRoomFragment) {
            return context.getString(R.string.requests_sent);
        }
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    /**
     * Relies on the order fixed in the constructor: index 0 is the detail page, index 1 is either
     * profile or invitations, and index 2 exists only in the layout for 5.
     */
    private void setRoom(Room room) {
        Fragment fragment = fragmentList.get(0);
        ((RoomDetailFragment) fragment).setRoom(room);
        fragment = fragmentList.get(1);
        if (fragment instanceof ProfileDetailFragment) {
            ((ProfileDetailFragment) fragment).setModel(room.rolli);
        } else {
            ((InvitationListFragment) fragment).setModelId(room.id);
        }
        if (fragmentList.size() > 2) {
            fragment = fragmentList.get(2);
            ((RequestSentFromRoomFragment) fragment).setRoom(room);
        }
    }

    /**
     * Only the detail page and, in the layout for 5, the invitations page are refreshed. The
     * profile and sent-request pages keep the room given at construction.
     */
    public void setRoomUpdate(Room room) {
        Fragment fragment = fragmentList.get(0);
        ((RoomDetailFragment) fragment).setRoom(room);
        fragment = fragmentList.get(1);
        if (!(fragment instanceof ProfileDetailFragment)) {
            ((InvitationListFragment) fragment).setModelId(room.id);
        }
    }

}
