/*
 * Backs a pager of post lists with either two pages (pending, historic) or three, with an
 * in-process page put first. Every page is a PostListFragment built from a numeric type. The list
 * size alone tells which layout is in use, so fillLoadedData, getPending, getHistorial,
 * allowIndicatorTour and getPageTitle each move their indexes by one whenever the size is not two.
 * Loaded data is pushed into the held fragment instances and read back from them.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.posts.PostListFragment;
import com.evmevia.rollin.models.Posts;

import java.util.ArrayList;
import java.util.List;

public class PostFragmentAdapter extends FragmentStatePagerAdapter {

    private Context context;
    /**
     * Fragments in page order; getItem hands out these same instances rather than creating new
     * ones.
     */
    private List<Fragment> fragmentList;

    public PostFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.fragmentList = new ArrayList<>();
        this.fragmentList.add(PostListFragment.getInstance(0));
        this.fragmentList.add(PostListFragment.getInstance(1));
    }

    public PostFragmentAdapter(FragmentManager fm, Context context, boolean showInProcess) {
        super(fm);
        this.context = context;
        this.fragmentList = new ArrayList<>();
        // With showInProcess the type-2 list takes page 0, which moves pending and historic to
        // pages 1 and 2.
        if(showInProcess)
            this.fragmentList.add(PostListFragment.getInstance(2));
        this.fragmentList.add(PostListFragment.getInstance(0));
        this.fragmentList.add(PostListFragment.getInstance(1));
    }

    public void fillLoadedData(Posts pendingPost, Posts historicPost) {
        // Two pages means no in-process page, so the offset is 0; any other size gives offset 1,
        // e.g. three pages put pending at index 1 and historic at 2.
        int offset = fragmentList.size() == 2 ? 0 : 1;
        ((PostListFragment) fragmentList.get(offset)).setModels(pendingPost);
        ((PostListFragment) fragmentList.get(offset + 1)).setModels(historicPost);
    }

    public void addItem(Fragment fragment, int index) {
        // Inserting at index moves the later pages up one; the size checks elsewhere in this class
        // treat any size other than two as the three-page layout.
        this.fragmentList.add(index, fragment);
        this.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same size test: two pages read active then historic, otherwise
        // in-process comes first; a position outside the switch falls back to the superclass
        // title.
        if(fragmentList.size() == 2) {
            switch (position) {
                case 0:
                    return context.getString(R.string.active_posts);
                case 1:
                    return context.getString(R.string.historic_posts);
            }
        } else {
            switch (position) {
                case 0:
                    return context.getString(R.string.driver_process_rollins);
                case 1:
                    return context.getString(R.string.active_posts);
                case 2:
                    return context.getString(R.string.historic_posts);
            }
        }
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    public Posts getPending(){
        return ((PostListFragment) fragmentList.get(fragmentList.size() == 2 ? 0 : 1)).getModel();
    }

    public Posts getHistorial(){
        return ((PostListFragment) fragmentList.get(fragmentList.size() == 2 ? 1 : 2)).getModel();
    }

    public void allowIndicatorTour() {
        if (fragmentList.size() == 2)
            ((PostListFragment) fragmentList.get(0)).allowIndicatorTour();
        else
            ((PostListFragment) fragmentList.get(1)).allowIndicatorTour();
    }
}
