/*
 * JUnit rule that isolates each Robolectric test. before() resets static state through reflection,
 * starts the local API stub and points clients at it; after() stops the stub. Two static helpers
 * serve the tests. storeBeacons fills the local database from the stub's beacons. await polls a
 * condition while running queued main-looper tasks.
 */
package com.soldavan.adhawk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.GeofencingApi;
import com.soldavan.adhawk.activity.ViewBeaconActivity;
import com.soldavan.adhawk.lib.Beacon;
import com.soldavan.adhawk.lib.BeaconClient;
import com.soldavan.adhawk.lib.GeofenceTriggerReceiver;
import com.soldavan.adhawk.lib.RevelDAO;
import com.soldavan.adhawk.lib.RevelDBHelper;
import com.soldavan.playerapi.PlayerApiClient;
import com.soldavan.stubserver.ApiStubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts from a fresh install: the library's singletons, the beacon detail's remembered
 * page and the Play-services stand-in state, which outlive a Robolectric test, are cleared, and the local API server runs with the
 * sample data, the clients pointed at it.
 */
public class TestEnv extends ExternalResource {

    /**
     * Public so tests can inspect the calls it received, such as the Authorization header of the
     * last one.
     */
    public ApiStubServer server;

    @Override
    protected void before() throws Exception {
        set(RevelDAO.class, "instance", null);
        set(RevelDBHelper.class, "sInstance", null);
        set(BeaconClient.class, "discoveryActive", false);
        set(ViewBeaconActivity.class, "LAST_PAGE_INDEX", -1);
        // These static collections are cleared in place, so any code still holding references to
        // them sees them empty.
        GeofenceTriggerReceiver.ACTIVE_ID_LIST.clear();
        GeofencingApi.GEOFENCES.clear();
        GeofencingApi.PENDING_INTENTS.clear();
        FusedLocationProviderApi.pendingIntent = null;
        server = new ApiStubServer(new File("stubs/data/sample.json"));
        server.start(0);
        // This must run before any client builder is created, because PlaylistService.Builder
        // reads its endpoint property in its constructor.
        server.setEndpointProperties();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Stores the sample beacons as LocationService stores fetched ones. */
    public static RevelDAO storeBeacons() {
        RevelDAO db = RevelDAO.getInstance(RuntimeEnvironment.getApplication());
        // The builder uses its default endpoint, so it reaches whatever before() configured; the
        // key only needs to be non-null.
        for (com.soldavan.playerapi.beacon.Beacon b : new PlayerApiClient.Builder().setAuthKey("k").build().getBeacons()) {
            db.updateOrInsertBeacon(new Beacon(b));
        }
        return db;
    }

    /** Waits up to 30 s for background work, idling the main looper, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of a 50 ms sleep, which is 600 × 50 = 30000 ms. Idling after each
        // sleep runs the main-thread callbacks that background work posted.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Writes a static field whether or not it is private; the null target is valid only for static
     * fields.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
