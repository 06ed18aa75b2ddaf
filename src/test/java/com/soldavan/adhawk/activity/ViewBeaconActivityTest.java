/*
 * Drives the beacon viewer: paging through a beacon's coupons, starring, sharing through a URL
 * shortener, disliking with undo, the contact actions, and the empty and single-item cases.
 * Coupons are stored through RevelDAO for beacon 101, whose details come from
 * TestEnv.storeBeacons. The activity is opened either by beacon id or with one Media passed as an
 * extra. Network calls are sent to MockWebServer instances through a JVM-wide ProxySelector, which
 * each test puts back in a finally block. coupon and page are public static so the fragment tests
 * can reuse them.
 */
package com.soldavan.adhawk.activity;

import static com.soldavan.adhawk.TestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.allavel.libs.undobar.UndoBar;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewBeaconActivityTest {
    @Rule public final TestEnv env = new TestEnv();
    private RevelDAO db;

    @Before
    public void setUp() {
        // Stores the known beacons before each test, so opening by id finds them and their contact
        // details.
        db = TestEnv.storeBeacons();
    }

    /** A coupon of beacon 101, saved (db given) as BeaconScanService saves an active source. */
    public static Media coupon(RevelDAO db, String revelId, int type, String title, String body, String image) {
        Media m = new Media();
        m.setRevelId(revelId);
        m.setBeaconRevelId("101");
        m.setRegistrationKey("RK-101");
        m.setType(type);
        m.setTitle(title);
        m.setBody(body);
        m.setImage(image);
        // The thumbnail reuses the media URL, so every view of the item has the same address to
        // load.
        m.setThumbUrl(image);
        // Without a db the item keeps id 0 and is not stored, so a caller can set extra flags
        // first and insert it itself. The long row id is narrowed to int.
        if (db != null) m.setId((int) db.insertCoupon(m));
        return m;
    }

    /** The one item's page, as a favourite opens it. */
    public static View page(Media m) {
        // Only single_media and a name are passed, with no beacon id. The returned view is that
        // item's card image, which the fragment tests click.
        return Robolectric.buildActivity(ViewBeaconActivity.class, new Intent().putExtra("single_media", m)
                .putExtra("beacon_name", m.getTitle())).setup().get().findViewById(R.id.img_card_image);
    }

    /** Sends the calls to host through the phone's network proxy, here web; gives back the selector to restore. */
    private static ProxySelector proxy(final String host, MockWebServer web) {
        // The proxy address is the mock server itself, so an HTTP proxy request for the chosen
        // host lands there.
        final InetSocketAddress proxy = new InetSocketAddress(web.getHostName(), web.getPort());
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the chosen host is proxied; every other URI, including the mock servers'
                // own URLs, goes direct.
                return Collections.singletonList(host.equals(uri.getHost()) ? new Proxy(Proxy.Type.HTTP, proxy) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // setDefault is global to the JVM, so the previous selector is returned for the caller to
        // restore.
        return system;
    }

    /** A TLS context whose one key, made by the JDK's keytool, is certified for host and trusted. */
    private static SSLContext tls(String host) throws Exception {
        // The store is written under the directory named by the buildDir system property. An old
        // file is deleted first because keytool will not generate a pair under an alias that
        // already exists.
        File store = new File(System.getProperty("buildDir"), "tls-" + host + ".p12");
        store.delete();
        // With no alias given, keytool uses its default one. The DNS subject alternative name is
        // what client hostname checks compare against.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=" + host, "-ext", "san=dns:" + host, "-keystore", store.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // A non-zero exit fails the test here rather than later, on a missing or empty store.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same store that holds the key makes the self-signed certificate acceptable
        // to clients that use this context.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default source.
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    private ViewBeaconActivity open(String beaconId) {
        return Robolectric.buildActivity(ViewBeaconActivity.class,
                new Intent().putExtra("beacon_id", beaconId).putExtra("beacon_name", "Beacon")).setup().get();
    }

    private static String text(ViewBeaconActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(ViewBeaconActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void pagesThroughCouponsStrippingTagsAndTakingTitlesFromTheWeb() throws Exception {
        MockWebServer web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Only the oEmbed lookup for video id yt-e2 gets JSON with a title. Every other
                // request, here the link coupon's page, gets HTML whose title element the activity
                // shows.
                return r.getPath().contains("oembed?url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dyt-e2")
                        ? new MockResponse().setBody("{\"title\":\"Coffee Origins Clip\"}")
                        : new MockResponse().setHeader("Content-Type", "text/html")
                        .setBody("<html><head><title>Today's Menu</title></head></html>");
            }
        });
        web.start();
        // The video host is routed to the mock server, so the title lookup stays local.
        ProxySelector system = proxy("www.youtube.com", web);
        try {
            // Built without a db so the coupon flag can be set before a single insert. The first
            // body line is a tag line that the page leaves out of the description.
            Media image = coupon(null, "5001", 0, "Free Pastry", "#coupon:yes#\nShow this for a free pastry.", "https://svc1.soldavan.com/media/coffee-deal");
            image.setIsCoupon(true);
            db.insertCoupon(image);
            coupon(db, "5002", 1, "Latte Art", "Watch our baristas.", "https://svc1.soldavan.com/media/latte-art.mp4");
            coupon(db, "5003", 2, "Coffee Origins", "Where our beans come from.", "yt-e2");
            // The link item points straight at the mock server and is flagged as a request before
            // being inserted by hand.
            Media page = coupon(null, "5004", 3, "Our Menu", "#link:menu#\nToday's menu.", web.url("/menu").toString());
            page.setIsRequest(true);
            db.insertCoupon(page);

            final ViewBeaconActivity a = open("101");
            ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
            // The four items appear in insert order: image, video, YouTube id and link.
            assertEquals(4, pager.getAdapter().getCount());
            assertEquals("Free Pastry", text(a, R.id.media_title));
            assertEquals("Show this for a free pastry.", text(a, R.id.media_description));
            assertEquals(View.VISIBLE, shown(a, R.id.coupon_indicator));
            assertEquals(View.GONE, shown(a, R.id.request_indicator));
            // Zoom-out: the centred page is full size, its neighbour shrunk and faded.
            View neighbour = pager.getChildAt(0).getScaleX() == 1f ? pager.getChildAt(1) : pager.getChildAt(0);
            assertTrue(neighbour.getScaleX() < 1f && neighbour.getAlpha() < 1f);

            pager.setCurrentItem(1);
            assertEquals("Latte Art", text(a, R.id.media_title));
            assertEquals(View.GONE, shown(a, R.id.coupon_indicator));
            assertEquals(View.GONE, shown(a, R.id.request_indicator));
            pager.setCurrentItem(2);
            // YouTube and link titles arrive after background lookups, so the test polls with
            // await instead of asserting at once.
            await(() -> text(a, R.id.media_title).equals("Coffee Origins Clip"));
            pager.setCurrentItem(3);
            await(() -> text(a, R.id.media_title).equals("Today's Menu"));
            assertEquals("Today's menu.", text(a, R.id.media_description));
            assertEquals(View.VISIBLE, shown(a, R.id.request_indicator));
            assertEquals(View.GONE, shown(a, R.id.coupon_indicator));
        } finally {
            // Restoring in finally means a failed assertion cannot leave later tests routed to a
            // server that has shut down.
            ProxySelector.setDefault(system);
            web.shutdown();
        }
    }

    @Test
    public void starShareAndDislikeWithUndo() throws Exception {
        Media m = coupon(db, "5001", 0, "Free Pastry", "Free pastry.", "https://svc1.soldavan.com/media/coffee-deal");
        ViewBeaconActivity a = open("101");
        // Starring writes to the DB at once. Reopening checks that the star is read back as the
        // gold icon, and the next click clears it.
        a.findViewById(R.id.media_button_star).performClick();
        assertEquals("5001", db.getStarredCoupons().get(0).getRevelId());
        a = open("101");
        assertEquals(R.drawable.ic_grade_gold_48dp, shadowOf(((ImageButton) a.findViewById(R.id.media_button_star)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.media_button_star).performClick();
        assertTrue(db.getStarredCoupons().isEmpty());

        // The shortener's host is reached through the network proxy, here a mock server that opens the tunnel
        // itself and answers over TLS, its certificate trusted through OkHttp's default TLS socket factory.
        SSLContext tls = tls("www.googleapis.com");
        MockWebServer shortener = new MockWebServer();
        // With tunnelling on, the server first takes a plain CONNECT and answers it with the first
        // queued response. That response's UPGRADE_TO_SSL_AT_END switches the connection to TLS,
        // and the second response answers the POST inside the tunnel.
        shortener.useHttps(tls.getSocketFactory(), true);
        shortener.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders());
        shortener.enqueue(new MockResponse().setBody("{\"kind\":\"urlshortener#url\",\"id\":\"https://goo.gl/Pstry1\"}"));
        shortener.start();
        ProxySelector system = proxy("www.googleapis.com", shortener);
        // OkHttp's static default TLS socket factory is replaced through reflection so the client
        // trusts the generated certificate. It is reset to null in finally.
        Field okHttpTls = OkHttpClient.class.getDeclaredField("defaultSslSocketFactory");
        okHttpTls.setAccessible(true);
        okHttpTls.set(null, tls.getSocketFactory());
        try {
            a.findViewById(R.id.media_button_share).performClick();
            final ViewBeaconActivity s = a;
            // Shortening runs off the main thread, so the test polls. It only peeks at the share
            // intent so it can still be taken below.
            await(() -> shadowOf(s).peekNextStartedActivity() != null);
        } finally {
            okHttpTls.set(null, null);
            ProxySelector.setDefault(system);
            shortener.shutdown();
        }
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://goo.gl/Pstry1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Free Pastry", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Requests are recorded in order: first the CONNECT for the tunnel, then the POST whose
        // JSON body carries the coupon's image URL as longUrl.
        assertEquals("CONNECT www.googleapis.com:443 HTTP/1.1", shortener.takeRequest().getRequestLine());
        RecordedRequest shorten = shortener.takeRequest();
        assertEquals("POST /urlshortener/v1/url?key=YOUR_API_KEY HTTP/1.1", shorten.getRequestLine());
        assertEquals(m.getImage(), new JSONObject(shorten.getBody().readUtf8()).getString("longUrl"));

        // Disliking pauses the beacon and shows an undo bar. The bar's button unpauses the beacon
        // and removes the bar.
        a.findViewById(R.id.action_dislike).performClick();
        assertEquals("101", db.getPausedBeacons().get(0).getId());
        assertEquals(a.getString(R.string.message_dislike_undo), ((TextView) a.findViewById(UndoBar.ID_MESSAGE)).getText().toString());
        a.findViewById(UndoBar.ID_BUTTON).performClick();
        assertTrue(db.getPausedBeacons().isEmpty());
        assertNull(a.findViewById(UndoBar.ID_BAR));
        // Left alone, the bar goes and the dislike stays.
        a.findViewById(R.id.action_dislike).performClick();
        // Idling the main looper for the bar's full duration lets its timeout run, which removes
        // the bar and keeps the pause.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(UndoBar.DURATION));
        assertNull(a.findViewById(UndoBar.ID_BAR));
        assertEquals(1, db.getPausedBeacons().size());
    }

    private static void toasts(ViewBeaconActivity a, int button, int message) {
        a.findViewById(button).performClick();
        // ShadowToast records the text of the latest toast, so each click's message can be matched
        // against its string resource.
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static String opens(ViewBeaconActivity a, int button) {
        a.findViewById(button).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // Email goes through a chooser whose wrapped intent carries the address in EXTRA_EMAIL.
        // Call, directions and website start their intents directly and carry the target as the
        // data URI.
        return Intent.ACTION_CHOOSER.equals(started.getAction())
                ? ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                : started.getDataString();
    }

    @Test
    public void actionsOpenTheirAppsOrSayWhatIsMissing() {
        ViewBeaconActivity a = open("101");
        // No app handles any of these intents yet and no location is known, so each action answers
        // with a toast.
        toasts(a, R.id.action_call, R.string.no_phone_app_available);
        toasts(a, R.id.action_directions, R.string.current_location_unavailable);
        toasts(a, R.id.action_email, R.string.no_email_app_available);
        toasts(a, R.id.action_website, R.string.no_browser_is_available);
        LocationManager lm = (LocationManager) a.getSystemService(LocationManager.class);
        // With GPS enabled and a last known fix, directions get past the location check and fail
        // only for want of a maps app.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.75);
        here.setLongitude(-84.39);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        toasts(a, R.id.action_directions, R.string.no_mapping_app_available);
        // None of the failed actions started anything.
        assertNull(shadowOf(a).getNextStartedActivity());

        // A dialer, a browser (maps too) and a mail app.
        ComponentName app = new ComponentName("com.example.apps", "com.example.apps.Main");
        // One component is given filters for tel dialling, http and https viewing, and
        // message/rfc822 sending. Each filter needs the default category because implicit
        // startActivity resolution requires it.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addDataScheme("https");
        IntentFilter send = IntentFilter.create(Intent.ACTION_SEND, "message/rfc822");
        for (IntentFilter f : new IntentFilter[]{dial, view, send}) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, f);
        }

        assertEquals("tel:+1 404 555 0101", opens(a, R.id.action_call));
        // The start is the location set above, and the destination is the beacon's stored
        // coordinates.
        assertEquals("https://maps.google.com/maps?saddr=33.75,-84.39&daddr=33.759,-84.388", opens(a, R.id.action_directions));
        assertEquals("hello@peachtree-coffee.example", opens(a, R.id.action_email));
        assertEquals("https://peachtree-coffee.example", opens(a, R.id.action_website));

        // Beacons 103 and 104 lack some contact details, so those actions toast that the location
        // has none.
        ViewBeaconActivity gallery = open("103");
        toasts(gallery, R.id.action_call, R.string.no_phone_number_for_location);
        toasts(gallery, R.id.action_website, R.string.no_website_for_location);
        toasts(open("104"), R.id.action_email, R.string.no_email_for_location);
    }

    @Test
    public void noCouponsShowsThePlaceholderAndSingleMediaShowsOneItem() {
        ViewBeaconActivity empty = open("104");
        // Beacon 104 has no coupons, so the placeholder is fully opaque and the pager container
        // fully transparent. A delta of 0 requires exact values.
        assertEquals(1f, empty.findViewById(R.id.placeholder).getAlpha(), 0f);
        assertEquals(0f, empty.findViewById(R.id.container).getAlpha(), 0f);

        // An item not yet stored (id 0) is stored when starred.
        Media single = coupon(null, "5003", 2, "Coffee Origins", "#a:b#\nBeans.", "M7lc1UVf-VE");
        ViewBeaconActivity a = Robolectric.buildActivity(ViewBeaconActivity.class,
                new Intent().putExtra("single_media", single).putExtra("beacon_name", "Coffee Origins")).setup().get();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(1f, a.findViewById(R.id.container).getAlpha(), 0f);
        // The #a:b# first line is dropped like the other tag lines, leaving only the text after
        // it.
        assertEquals("Beans.", text(a, R.id.media_description));
        a.findViewById(R.id.media_button_star).performClick();
        assertEquals("Coffee Origins", db.getStarredCoupons().get(0).getTitle());
    }
}
