/*
 * Checks the page each media type builds inside ViewBeaconActivity. Tapping the image must start
 * the matching viewer with the item's details, and a failed image download must end on the
 * no-image drawable. Items come from ViewBeaconActivityTest's coupon helper without a database, so
 * all carry beacon 101's registration key. Each page comes from its page helper, and started
 * intents are read from the application's shadow.
 */
package com.soldavan.adhawk.fragment;

import static com.soldavan.adhawk.TestEnv.await;
import static com.soldavan.adhawk.activity.ViewBeaconActivityTest.coupon;
import static com.soldavan.adhawk.activity.ViewBeaconActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.viewer.ImageViewer;
import com.soldavan.adhawk.viewer.VideoViewer;
import com.soldavan.adhawk.viewer.YouTubeViewer;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaSlideFragmentTest {
    @Rule public final TestEnv env = new TestEnv();

    private static Intent tap(Media m) {
        View image = page(m);
        // Only type 1, video, shows the play overlay, which sits next to the image in the same
        // parent.
        assertEquals(m.getType() == 1 ? View.VISIBLE : View.GONE,
                ((View) image.getParent()).findViewById(R.id.video_overlay).getVisibility());
        image.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachTypeOpensItsViewer() {
        Media coupon = coupon(null, "5001", 0, "Free Pastry", "#coupon:yes#\nFree pastry.", "https://svc1.soldavan.com/media/coffee-deal");
        coupon.setIsCoupon(true);
        // A non-zero id shows that media_id carries the item's own id rather than the default of
        // 0.
        coupon.setId(7);
        Intent i = tap(coupon);
        assertEquals(ImageViewer.class.getName(), i.getComponent().getClassName());
        assertEquals(coupon.getImage(), i.getStringExtra("image"));
        assertEquals("5001", i.getStringExtra("image_id"));
        assertEquals("RK-101", i.getStringExtra("reg_key"));
        assertTrue(i.getBooleanExtra("is_coupon", false));
        assertEquals(7, i.getIntExtra("media_id", 0));

        i = tap(coupon(null, "5002", 1, "Latte Art", "", "https://svc1.soldavan.com/media/latte-art.mp4"));
        assertEquals(VideoViewer.class.getName(), i.getComponent().getClassName());
        assertEquals("https://svc1.soldavan.com/media/latte-art.mp4", i.getStringExtra("video"));
        assertEquals("5002", i.getStringExtra("video_id"));
        assertEquals("RK-101", i.getStringExtra("reg_key"));

        i = tap(coupon(null, "5003", 2, "Coffee Origins", "", "M7lc1UVf-VE"));
        assertEquals(YouTubeViewer.class.getName(), i.getComponent().getClassName());
        assertEquals("M7lc1UVf-VE", i.getStringExtra("youtube_id"));

        i = tap(coupon(null, "5004", 3, "Our Menu", "", "peachtree-coffee.example/menu"));
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://peachtree-coffee.example/menu", i.getDataString());
    }

    @Test
    public void aFailedImageLoadShowsNoImageAvailable() throws Exception {
        // ImageLoader is a process-wide singleton, so it is set up only if no earlier test did so.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        }
        final CountDownLatch answer = new CountDownLatch(1);
        MockWebServer media = new MockWebServer();
        media.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                // Every request waits until the latch opens, so the load cannot fail before the
                // test has cleared the layout's drawable.
                answer.await();
                return new MockResponse().setResponseCode(404);
            }
        });
        media.start();
        try {
            final ImageView image = (ImageView) page(coupon(null, "5001", 0, "Gone", "", media.url("/media/gone").toString()));
            // The layout's own placeholder is cleared so that only the failure can bring it back.
            image.setImageDrawable(null);
            answer.countDown();
            // The failure image is set asynchronously, so the test polls until the drawable comes
            // from the no_image_available resource.
            await(() -> image.getDrawable() != null
                    && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.no_image_available);
        } finally {
            media.shutdown();
        }
    }
}
