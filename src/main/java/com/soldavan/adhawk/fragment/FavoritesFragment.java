/*
 * Supplies MediaListFragment with the store's starred coupons, and with the message shown when
 * there are none.
 */
package com.soldavan.adhawk.fragment;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;

import java.util.List;

/**
 * The starred coupons.
 */
public class FavoritesFragment extends MediaListFragment {

    @Override
    protected List<Media> loadMedias(RevelDAO db) {
        return db.getStarredCoupons();
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.main_favorites_empty;
    }
}
