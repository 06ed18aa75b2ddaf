/*
 * Builds the rewards list from the store's coupons, keeping only items whose isCoupon is true.
 * Each kept item whose revel id is among the store's redeemed coupons is flagged redeemed, which
 * MediaCardAdapter shows as a mark.
 */
package com.soldavan.adhawk.fragment;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored items that are coupons, each marked redeemed when the store holds its redemption.
 */
public class RewardsFragment extends MediaListFragment {

    @Override
    protected List<Media> loadMedias(RevelDAO db) {
        // Redemptions are read once per load and matched by revel id; contains scans the list for
        // each coupon.
        List<String> redeemed = db.getRedeemedCoupons();
        List<Media> rewards = new ArrayList<>();
        for (Media media : db.getCoupons()) {
            if (media.isCoupon()) {
                if (redeemed.contains(media.getRevelId())) {
                    // The flag is only ever set to true here, never cleared, on the objects just
                    // read from the store.
                    media.setRedeemed(true);
                }
                rewards.add(media);
            }
        }
        return rewards;
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.main_rewards_empty;
    }
}
