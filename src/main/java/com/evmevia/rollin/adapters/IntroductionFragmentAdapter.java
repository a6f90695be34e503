/*
 * Feeds a view pager the three introduction slides, which are built once in the constructor in the
 * order one, two, three. A position maps straight to an index of that list.
 */
package com.evmevia.rollin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evmevia.rollin.fragments.introduction.SlideOneFragment;
import com.evmevia.rollin.fragments.introduction.SlideThreeFragment;
import com.evmevia.rollin.fragments.introduction.SlideTwoFragment;

import java.util.Arrays;
import java.util.List;

/**
 * The three fixed introduction pages, in order.
 */
public class IntroductionFragmentAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public IntroductionFragmentAdapter(FragmentManager fm) {
        super(fm);
        // Arrays.asList gives a fixed-size list, so slides cannot be added or removed later.
        fragments = Arrays.asList(new Fragment[]{
                new SlideOneFragment(),
                new SlideTwoFragment(),
                new SlideThreeFragment()
        });
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance each time for a position; positions outside 0-2 throw
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
