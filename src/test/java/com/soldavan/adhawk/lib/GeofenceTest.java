/*
 * Checks geofence handling end to end. An UPDATE_ALL or REMOVE_ALL broadcast goes to
 * GeofenceUpdateReceiver, which starts GeofenceService; the test then runs that service itself.
 * The service fills the static GeofencingApi.GEOFENCES and PENDING_INTENTS maps. transition()
 * sends a made-up geofencing event through the PendingIntent stored for one id, and the test
 * watches which scan service is started or stopped.
 */
package com.soldavan.adhawk.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.soldavan.adhawk.TestEnv;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    @Rule public final TestEnv env = new TestEnv();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication sa = shadowOf(app);

    /** Sends the geofence update as LocationService and BeaconClient do, and runs the service it starts. */
    private void geofenceUpdate(int operation) {
        // The intent names GeofenceUpdateReceiver explicitly, and the extra carries the operation.
        app.sendBroadcast(new Intent(app, GeofenceUpdateReceiver.class).putExtra(GeofenceUpdateReceiver.GEOFENCE_UPDATE_EXTRA, operation));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a started service but does not run it, so the test builds the
        // IntentService from the recorded intent and calls handleIntent.
        Intent service = sa.getNextStartedService();
        assertEquals(GeofenceService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GeofenceService.class, service).create().handleIntent();
    }

    private void storeBeaconsAndAddGeofences() throws Exception {
        // The radius given to the builder is the one each geofence gets, as the 200f assertion
        // below checks.
        new BeaconClient.Builder(app).geofenceRadius(200f).build();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This BeaconUpdateTask call passes no callback, and the inline executor set just above
        // makes the beacons stored before the next line runs.
        new BeaconUpdateTask(app, null).execute();
        Beacon nowhere = new Beacon();
        // Beacon 105 has a Location object with no coordinates set, and the test expects it to get
        // no geofence.
        nowhere.setId("105").setMacAddress("00:1A:7D:DA:71:05").setLocation(new com.soldavan.playerapi.beacon.Location());
        RevelDAO.getInstance(app).insertBeacon(nowhere);
        geofenceUpdate(GeofenceUpdateReceiver.UPDATE_ALL);
    }

    private void transition(int transition, String id, int error) throws Exception {
        // The error code travels in the event; these tests use -1 for a normal event and 1000 for
        // one the code must ignore.
        Intent event = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, error)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, new ArrayList<>(Arrays.asList(id)));
        // The PendingIntent is looked up by geofence id, so the event reaches the receiver that
        // was registered for that beacon.
        GeofencingApi.PENDING_INTENTS.get(id).send(app, 0, event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateAddsAnEnterExitGeofencePerBeaconWithCoordinatesAndRemoveAllRemovesThem() throws Exception {
        storeBeaconsAndAddGeofences();
        // Only the four beacons with coordinates get a geofence, so 105 is left out.
        assertEquals(Arrays.asList("101", "102", "103", "104"), new ArrayList<>(GeofencingApi.GEOFENCES.keySet()));
        Geofence first = GeofencingApi.GEOFENCES.get("101");
        assertEquals(33.7590, first.getLatitude(), 1e-9);
        assertEquals(-84.3880, first.getLongitude(), 1e-9);
        assertEquals(200f, first.getRadius(), 0);
        // Each geofence asks for both enter and exit events, combined as a bitmask.
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, first.getTransitionTypes());

        geofenceUpdate(GeofenceUpdateReceiver.REMOVE_ALL);
        assertTrue(GeofencingApi.GEOFENCES.isEmpty());
    }

    @Test
    public void enteringStartsTheScanServiceAndLeavingTheLastGeofenceStopsIt() throws Exception {
        // With Bluetooth LE turned off, entering a geofence starts BeaconScanServiceClassic.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        storeBeaconsAndAddGeofences();
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101", 1000); // an error event changes nothing
        assertNull(sa.getNextStartedService());
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101", -1);
        assertEquals(BeaconScanServiceClassic.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "102", -1);
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "101", -1);
        // Geofence 102 has been entered and not left, so leaving 101 does not stop the scan.
        assertNull(sa.getNextStoppedService());
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "102", -1);
        // Leaving the last geofence that was entered stops the classic scan service.
        assertEquals(BeaconScanServiceClassic.class.getName(), sa.getNextStoppedService().getComponent().getClassName());
    }
}
