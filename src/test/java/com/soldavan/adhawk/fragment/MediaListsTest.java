/*
 * Walks MainActivity's drawer sections one to four, which the test name calls favourites,
 * locations, deals and rewards. The sections are checked once with nothing stored, then after
 * beacons are loaded and coupons stored and redeemed. For each section the test checks the card
 * list's count, the first card's title and, outside the beacon list, the redeemed badge. Clicking
 * that card must then start ViewBeaconActivity with the right extras.
 */
package com.soldavan.adhawk.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.activity.MainActivity;
import com.soldavan.adhawk.activity.ViewBeaconActivity;
import com.soldavan.adhawk.lib.BeaconUpdateTask;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MediaListsTest {

    @Rule
    public final TestEnv env = new TestEnv();

    private static Media coupon(String revelId, String title, boolean starred) {
        Media media = new Media();
        media.setRevelId(revelId);
        media.setTitle(title);
        media.setStarred(starred);
        // This helper always gives the starred and coupon flags the same value.
        media.setIsCoupon(starred);
        return media;
    }

    @Test
    public void favoritesLocationsDealsAndRewardsListTheirItemsAndOpenThem() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // The flag is stored before setup, so MainActivity reads it as false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Before anything is stored, section one shows its empty view.
        main.getSectionList().get(1).getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_list_empty).getVisibility());

        RevelDAO db = RevelDAO.getInstance(app);
        // With the inline executor, the beacon update task finishes inside execute, before any
        // coupons are added.
        new BeaconUpdateTask(app, null).execute();
        int redeemed = (int) db.insertCoupon(coupon("5001", "Free Pastry", true));
        db.redeemCoupon(redeemed, "5001");
        // a new activation stores the coupon afresh; Rewards still knows it redeemed
        db.deleteCoupon(redeemed);
        db.insertCoupon(coupon("5001", "Free Pastry", true));
        db.insertCoupon(coupon("5002", "Latte Art", false));
        // Pausing and resuming the activity makes the sections show the rows just stored.
        controller.pause().resume();

        String[] first = {"Free Pastry", "Peachtree Coffee House", "Latte Art", "Free Pastry"};
        // The expected counts are one starred coupon, four beacon cards, one unstarred item and
        // one redemption.
        int[] counts = {1, 4, 1, 1};
        for (int i = 0; i < 4; i++) {
            main.getSectionList().get(i + 1).getView().performClick();
            // Fragment changes and list layout run on the paused main looper. Fifty milliseconds
            // of idling also runs short delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View content = main.findViewById(MaterialNavigationDrawer.ID_CONTENT);
            RecyclerView list = (RecyclerView) content.findViewById(R.id.card_list);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(counts[i], list.getAdapter().getItemCount());
            View card = list.getChildAt(0);
            // Index 1 lists beacons, whose cards use a different title view and have no redeemed
            // badge.
            TextView title = (TextView) card.findViewById(i == 1 ? R.id.nearby_beacon_name : R.id.media_card_title);
            assertEquals(first[i], title.getText().toString());
            if (i != 1) {
                // Only index 3, the rewards list, shows the redeemed badge.
                assertEquals(i == 3 ? View.VISIBLE : View.GONE, card.findViewById(R.id.media_card_redeemed).getVisibility());
            }

            card.performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(ViewBeaconActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(first[i], open.getStringExtra("beacon_name"));
            // Beacon cards open by name only. Media cards also pass the item itself as
            // single_media.
            if (i != 1) {
                assertEquals(first[i], ((Media) open.getParcelableExtra("single_media")).getTitle());
            }
        }
    }
}
