/*
 * Keeps one ImageFragment per attachment for a ViewPager and gives each fragment its attachment by
 * index. setAttachments trims fragments from the end or appends new ones until the counts match.
 * It then reassigns every attachment, so existing fragments are reused with new data.
 */
package com.evmevia.rollin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evmevia.rollin.fragments.ImageFragment;
import com.evmevia.rollin.models.Attachment;

import java.util.ArrayList;
import java.util.List;

public class ImageFragmentAdapter extends FragmentStatePagerAdapter {
    private final List<ImageFragment> fragments = new ArrayList<>();

    public ImageFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setAttachments(List<Attachment> attachments) {
        if (fragments.size() > attachments.size()) {
            for (int i = attachments.size(), l = fragments.size(); i < l; i++) {
                fragments.remove(fragments.size() - 1);
            }
        } else if (fragments.size() < attachments.size()) {
            for (int i = fragments.size(); i < attachments.size(); i++) {
                fragments.add(new ImageFragment());
            }
        }

        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).setAttachment(attachments.get(i));
        }

        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * A null attachment counts as single. Otherwise the result is true only with exactly one page
     * whose attachment equals the argument.
     */
    public boolean hasSingleAttachment(Attachment attachment) {
        if (attachment == null) return true;

        return getCount() == 1 && attachment.equals(fragments.get(0).getAttachment());
    }

    /**
     * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so reassigned
     * attachments appear.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
