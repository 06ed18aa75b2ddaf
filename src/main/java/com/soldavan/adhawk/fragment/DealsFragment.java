/*
 * Supplies MediaListFragment with the coupons the store reports as not starred, and with the
 * message shown when there are none.
 */
package com.soldavan.adhawk.fragment;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;

import java.util.List;

/**
 * The coupons that are not starred.
 */
public class DealsFragment extends MediaListFragment {

    @Override
    protected List<Media> loadMedias(RevelDAO db) {
        return db.getNonStarredCoupons();
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.main_deals_empty;
    }
}
