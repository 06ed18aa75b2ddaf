package com.soldavan.adhawk.viewer;

import static com.soldavan.adhawk.TestEnv.await;
import static com.soldavan.adhawk.activity.ViewBeaconActivityTest.coupon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.activity.ViewBeaconActivity;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    @Rule public final TestEnv env = new TestEnv();

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private void assertAffidavit(int count, int fileId) throws InterruptedException {
        await(() -> env.server.getAffidavits().size() == count);
        JsonObject a = env.server.getAffidavits().get(count - 1);
        assertEquals("RK-101", a.get("registrationKey").getAsString());
        assertEquals(fileId, a.get("FileId").getAsInt());
        assertTrue(a.has("Timestamp"));
    }

    @Test
    public void imageViewerRedeemsTheCouponAndPostsTheAffidavit() throws Exception {
        RevelDAO db = RevelDAO.getInstance(RuntimeEnvironment.getApplication());
        Media m = coupon(null, "5001", 0, "Free Pastry", "#coupon:yes#\nFree pastry.", "https://svc1.soldavan.com/media/coffee-deal");
        m.setIsCoupon(true);
        m.setId((int) db.insertCoupon(m));
        ActivityController<ViewBeaconActivity> detail = Robolectric.buildActivity(ViewBeaconActivity.class,
                new Intent().putExtra("beacon_id", "101")).setup();
        assertEquals(View.VISIBLE, shown(detail.get(), R.id.coupon_indicator));
        detail.get().findViewById(R.id.img_card_image).performClick();
        Intent open = shadowOf(detail.get()).getNextStartedActivity();
        detail.pause().stop();

        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, open).setup().get();
        assertEquals("Free Pastry", ((TextView) viewer.findViewById(R.id.viewer_name)).getText().toString());
        assertEquals("Free pastry.", ((TextView) viewer.findViewById(R.id.viewer_body)).getText().toString());
        assertEquals(View.GONE, shown(viewer, R.id.viewer_redeemed));
        viewer.findViewById(R.id.viewer_redeem).performClick();
        assertEquals(View.GONE, shown(viewer, R.id.viewer_redeem));
        assertEquals(View.VISIBLE, shown(viewer, R.id.viewer_redeemed));
        assertEquals(Collections.singletonList("5001"), db.getRedeemedCoupons());
        assertTrue(db.getCouponByRevelId("5001").isRedeemed());
        assertAffidavit(1, 5001);

        // Back on the detail the coupon no longer calls for redeeming; opened again, it shows redeemed.
        detail.restart().start().resume();
        assertEquals(View.GONE, shown(detail.get(), R.id.coupon_indicator));
        viewer = Robolectric.buildActivity(ImageViewer.class, open).setup().get();
        assertEquals(View.GONE, shown(viewer, R.id.viewer_redeem));
        assertEquals(View.VISIBLE, shown(viewer, R.id.viewer_redeemed));
    }

    @Test
    public void videoAndYouTubeViewersPlayAndTheVideoPostsTheAffidavit() throws Exception {
        String url = "https://svc1.soldavan.com/media/latte-art.mp4";
        VideoViewer video = Robolectric.buildActivity(VideoViewer.class, new Intent().putExtra("video", url)
                .putExtra("video_id", "5002").putExtra("reg_key", "RK-101")).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.viewer_video));
        assertEquals(url, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertAffidavit(1, 5002);

        YouTubeViewer youTube = Robolectric.buildActivity(YouTubeViewer.class,
                new Intent().putExtra("youtube_id", "M7lc1UVf-VE")).setup().get();
        assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE",
                shadowOf((WebView) youTube.findViewById(R.id.viewer_youtube)).getLastLoadedUrl());

        // A plain item without a registration key: no redeeming, nothing posted.
        ImageViewer plain = Robolectric.buildActivity(ImageViewer.class, new Intent().putExtra("image", url)
                .putExtra("name", "Plain").putExtra("image_id", "5009")).setup().get();
        assertEquals(View.GONE, shown(plain, R.id.viewer_redeem));
        assertEquals(View.GONE, shown(plain, R.id.viewer_redeemed));
        Thread.sleep(200);
        assertEquals(1, env.server.getAffidavits().size());
    }
}
