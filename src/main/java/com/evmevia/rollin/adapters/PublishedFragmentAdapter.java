/*
 * Backs a two-page pager of published rooms followed by published rollins, each page created once
 * in the constructor and returned as the same instance by getItem.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.home.PublishedRollinListFragment;
import com.evmevia.rollin.fragments.home.PublishedRoomListFragment;

import java.util.ArrayList;
import java.util.List;

public class PublishedFragmentAdapter extends FragmentStatePagerAdapter {

    private Context context;
    /**
     * Page order is fixed: rooms at index 0, rollins at index 1.
     */
    private List<Fragment> fragmentList;

    public PublishedFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.fragmentList = new ArrayList<>();
        this.fragmentList.add(PublishedRoomListFragment.getInstance());
        this.fragmentList.add(PublishedRollinListFragment.getInstance());
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragmentList.get(position);
        // The title is picked by the fragment's class, not its position, so reordering
        // fragmentList keeps each page's title; any other fragment type falls back to the
        // superclass title.
        if(fragment instanceof PublishedRoomListFragment)
            return context.getString(R.string.room_published);
        else if (fragment instanceof PublishedRollinListFragment)
            return context.getString(R.string.rollin_published);

        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
