/*
 * Feeds a ViewPager with one MediaSlideFragment per media item. The fragment for a position is
 * built afresh from the item at that position. FragmentStatePagerAdapter keeps only saved state
 * for pages out of view, not the fragments themselves.
 */
package com.soldavan.adhawk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.soldavan.adhawk.fragment.MediaSlideFragment;
import com.soldavan.adhawk.lib.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through media items, one MediaSlideFragment per item.
 */
public class MediaAdapter extends FragmentStatePagerAdapter {
    private static final String LOG_TAG = MediaAdapter.class.getSimpleName();

    private List<Media> medias = new ArrayList<Media>();

    public MediaAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Shows every item of the list, in list order.
     */
    public void setUp(List<Media> medias) {
        // The caller's list is kept by reference, not copied, and must not be null because
        // getCount calls size on it.
        this.medias = medias;
        notifyDataSetChanged();
    }

    /**
     * Shows the one item alone.
     */
    public void setUpSingle(Media media) {
        // A fresh one-element list, so a list passed earlier to setUp is left unchanged.
        medias = new ArrayList<Media>();
        medias.add(media);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // position runs from 0 to getCount() - 1, matching the list index.
        return MediaSlideFragment.newInstance(medias.get(position));
    }

    @Override
    public int getCount() {
        return medias.size();
    }
}
