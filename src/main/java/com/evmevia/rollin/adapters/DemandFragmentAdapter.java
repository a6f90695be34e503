/*
 * Builds the two tabs of a pager of demands according to the user's role. For "driver" the tabs
 * are received requests and sent invitations; for any other role they are sent requests and
 * received invitations. The fragments are created once in the constructor and returned by
 * position. Page titles are chosen from string resources by checking each fragment's type and
 * title key.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.demands.InvitationListFragment;
import com.evmevia.rollin.fragments.demands.RequestListFragment;

import java.util.ArrayList;
import java.util.List;

public class DemandFragmentAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragmentList;
    private Context context;

    public DemandFragmentAdapter(FragmentManager fm, Context context, String role) {
        super(fm);
        this.context = context;
        fragmentList = new ArrayList<>();
        // role must be non-null, and the match is exact, so "Driver" falls into the non-driver
        // branch.
        if (role.equals("driver")) {
            fragmentList.add(RequestListFragment.getInstance("requests_received"));
            fragmentList.add(InvitationListFragment.getInstance("invitations_sent"));
        } else {
            fragmentList.add(RequestListFragment.getInstance("requests_sent"));
            fragmentList.add(InvitationListFragment.getInstance("invitations_received"));
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // For both fragment types, any title key other than the received one gets the sent title.
        Fragment fragment = fragmentList.get(position);
        if (fragment instanceof RequestListFragment) {
            String demandType = ((RequestListFragment) fragment).getTitle();
            if (demandType.equals("requests_received")) {
                return context.getString(R.string.requests_received);
            } else {
                return context.getString(R.string.requests_sent);
            }
        } else if (fragment instanceof InvitationListFragment) {
            String demandType = ((InvitationListFragment) fragment).getTitle();
            if (demandType.equals("invitations_received")) {
                return context.getString(R.string.invitations_received);
            } else {
                return context.getString(R.string.invitations_sent);
            }
        }

        // Falls back to the base title for any other fragment type.
        return super.getPageTitle(position);
    }
}
