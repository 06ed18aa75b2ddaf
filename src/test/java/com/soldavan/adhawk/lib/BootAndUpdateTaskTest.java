/*
 * Checks what the boot broadcast does and what BeaconUpdateTask does, under Robolectric. The boot
 * path goes receiver, then LocationService, then the static FusedLocationProviderApi.pendingIntent
 * it registers, unless a builder has turned start-on-boot off. The update path runs
 * BeaconUpdateTask inline, reads the stored ids back through LocationServiceTest.storedIds, and
 * collects one boolean per run from the callback.
 */
package com.soldavan.adhawk.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.stubserver.ApiStubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BootAndUpdateTaskTest {
    @Rule public final TestEnv env = new TestEnv();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication sa = shadowOf(app);

    @Test
    public void bootStartsLocationUpdatesUnlessStartOnBootIsOff() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only queued; idling the main looper delivers it so the receiver can
        // start LocationService before the next line looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        BeaconClientTest.runLocationService(sa, LocationService.START_UPDATE);
        // A non-null pendingIntent shows that the START_UPDATE run registered for location
        // updates.
        assertNotNull(FusedLocationProviderApi.pendingIntent);

        // Building with startOnBoot(false) is enough to change the next boot's outcome, so the
        // setting outlasts this builder, which is never used again.
        new BeaconClient.Builder(app).startOnBoot(false).build();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sa.getNextStartedService());
    }

    @Test
    public void updateTaskStoresTheBeaconsNearALocationOrAllAndReportsAnApiFailure() {
        // With the executor replaced by Runnable::run, the background work runs on the calling
        // thread; the result is still posted to the main looper, hence the idle after each
        // execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<Boolean> results = new ArrayList<>();
        Location decaturEast = new Location("test");
        decaturEast.setLatitude(33.7748);
        decaturEast.setLongitude(-84.15); // 13.5 km from 104, over 21 km from the others
        new BeaconUpdateTask(app, decaturEast, results::add).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // Only 104 is close enough to decaturEast to be returned, so the stored set holds just
        // that id.
        assertEquals(new TreeSet<>(Arrays.asList("104")), LocationServiceTest.storedIds(app));

        // A null location asks for every beacon, so all four ids end up stored.
        new BeaconUpdateTask(app, null, results::add).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new TreeSet<>(Arrays.asList("101", "102", "103", "104")), LocationServiceTest.storedIds(app));

        RevelDAO.getInstance(app).activateBeacon("102", System.currentTimeMillis());
        // Only 102 has been activated, so it is the single active beacon.
        List<Beacon> active = BeaconClient.retrieveActiveBeacons(app);
        assertEquals(1, active.size());
        assertEquals("102", active.get(0).getId());

        // Nothing listens on port 1 of the loopback address, so this run's request fails and the
        // callback gets false.
        System.setProperty(ApiStubServer.PLAYER_ENDPOINT_PROPERTY, "http://127.0.0.1:1");
        new BeaconUpdateTask(app, null, results::add).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // Results arrive in run order: the two successful runs, then the failed one.
        assertEquals(Arrays.asList(true, true, false), results);
    }
}
