/*
 * Hosts a tab strip and a pager of demand pages built by DemandFragmentAdapter for a given role.
 * The role is set in getInstance, saved in onSaveInstanceState and read back in onCreateView
 * before the adapter is built, so a recreated view gets the same pages; the TabLayout takes its
 * tabs from the pager.
 */
package com.evmevia.rollin.fragments.demands;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.DemandFragmentAdapter;

public class TabDemandFragment extends Fragment {

    private TabLayout frgTabTablelayout;
    private ViewPager frgTabViewpager;

    private DemandFragmentAdapter adapter;

    /**
     * Role of demands to get
     */

    private String role;

    /**
     * Method to get new demands fragment using role
     * @param role {@link com.evmevia.rollin.utils.ConstantValues}
     * @return tab demand fragment.
     */
    public static Fragment getInstance(String role){
        TabDemandFragment demandFragment = new TabDemandFragment();
        demandFragment.role = role;
        return demandFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tab,container,false);

        frgTabTablelayout = v.findViewById(R.id.frg_tab_tablelayout);
        frgTabViewpager = v.findViewById(R.id.frg_tab_viewpager);
        if(savedInstanceState != null){
            role = savedInstanceState.getString("role");
        }

        // The child fragment manager keeps the pages nested within this fragment's lifecycle.
        adapter = new DemandFragmentAdapter(getChildFragmentManager(),getContext(), role);
        frgTabViewpager.setAdapter(adapter);
        frgTabTablelayout.setupWithViewPager(frgTabViewpager);


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // role is a plain field, not an argument, so this is how it survives recreation.
        outState.putString("role", role);
        super.onSaveInstanceState(outState);
    }
}
