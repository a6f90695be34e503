/*
 * Pages between a payment info fragment and a bank information fragment, and forwards the result
 * of loading a Roller to both. Page titles come from string resources by position. Both pages are
 * expected to implement RollerLoadAware.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.session.payment.BankFragment;
import com.evmevia.rollin.fragments.session.payment.PaymentInfoFragment;
import com.evmevia.rollin.interfaces.RollerLoadAware;
import com.evmevia.rollin.models.Roller;

import java.util.ArrayList;
import java.util.List;

public class PaymentFragmentAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final List<Fragment> fragmentList;

    public PaymentFragmentAdapter(final FragmentManager fm, Context ctx) {
        super(fm);
        this.context = ctx;
        fragmentList = new ArrayList<>();
        fragmentList.add(PaymentInfoFragment.getInstance());
        fragmentList.add(BankFragment.getInstance(null));
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0: return context.getString(R.string.payment_info);
            case 1: return context.getString(R.string.bank_information);
        }
        // Positions past the two pages fall back to the base class title, which is null.
        return super.getPageTitle(position);
    }

    @Override
    public Fragment getItem(final int position) {
        return fragmentList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // FragmentStatePagerAdapter may return a fragment restored from saved state instead of
        // calling getItem, so the list is updated to the instance actually attached. Without this,
        // load results could reach fragments that are not on screen.
        fragmentList.set(position, fragment);
        return fragment;
    }

    /**
     * Each page is cast to RollerLoadAware, so a page that does not implement it throws a
     * ClassCastException.
     */
    public void failToLoad() {
        ((RollerLoadAware)fragmentList.get(0)).failToLoad();
        ((RollerLoadAware)fragmentList.get(1)).failToLoad();
    }

    public void successLoad(final Roller r) {
        ((RollerLoadAware)fragmentList.get(0)).loaded(r);
        ((RollerLoadAware)fragmentList.get(1)).loaded(r);
    }

}
