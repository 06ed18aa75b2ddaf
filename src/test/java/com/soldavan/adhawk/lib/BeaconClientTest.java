/*
 * Exercises BeaconClient end to end against the fake server in TestEnv. Building a client saves
 * its settings and may register a user; connect and disconnect start and stop the location,
 * geofence and scan services; and the scan service class follows the device's Bluetooth LE
 * feature. ShadowApplication only records started services, so runLocationService takes the next
 * recorded start and runs LocationService's handler itself. setUp makes AsyncTasks run inline, so
 * server calls made by build or updateUser finish before the looper is idled and the results are
 * read.
 */
package com.soldavan.adhawk.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.soldavan.adhawk.TestEnv;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BeaconClientTest {
    @Rule public final TestEnv env = new TestEnv();
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowApplication sa;

    @Before
    public void setUp() {
        sa = shadowOf(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs the next started service, which must be LocationService with the given request. */
    static void runLocationService(ShadowApplication sa, int request) {
        Intent i = sa.getNextStartedService();
        assertEquals(LocationService.class.getName(), i.getComponent().getClassName());
        assertEquals(request, i.getIntExtra(LocationService.LOCATION_UPDATE_EXTRA, LocationService.UPDATED));
        // handleIntent runs the intent on this thread, so its effect on the location API is
        // visible at once.
        Robolectric.buildIntentService(LocationService.class, i).create().handleIntent();
    }

    @Test
    public void buildSavesSettingsAndRegistersTheUserWhomUpdateUserThenUpdates() throws Exception {
        // Major is given as the string "100" and read back as the int 100; minor is never set and
        // reads back as 0.
        new BeaconClient.Builder(app).scanInterval(15000).locationRadius(500f).userProfile(true)
                .addRegionFilter(new Region().setUuid("5a4bcfce-174e-4bac-a814-092e77f6b7e5").setMajor("100")).build();
        shadowOf(Looper.getMainLooper()).idle();

        BeaconClient read = BeaconClient.fromPreferences(app);
        assertEquals(15000, read.getScanInterval());
        assertEquals(500f, read.getLocationRadius(), 0);
        Region region = read.getRegions().get(0);
        assertEquals("5a4bcfce-174e-4bac-a814-092e77f6b7e5", region.getUuid());
        assertEquals(100, region.getMajor());
        assertEquals(0, region.getMinor());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String id = prefs.getString(User.USER_PREF_TAG, null);
        assertNotNull(id);
        assertEquals(2, env.server.getUsers().size()); // beside the data file's user 1, which keeps its own
        assertEquals("Dana Park", env.server.getUser("1").get("name").getAsString());

        new BeaconClient.Builder(app).userProfile(true).build(); // a stored user: no new registration
        User user = new User();
        user.setName("Ann");
        // updateUser sends the user under the id stored at registration, so the user count stays 2
        // and the stored id is unchanged.
        BeaconClient.updateUser(user, app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, env.server.getUsers().size());
        assertEquals("Ann", env.server.getUser(id).get("name").getAsString());
        assertEquals(id, prefs.getString(User.USER_PREF_TAG, null));

        // With an id the server does not know, updateUser keeps the stored id and does not fail.
        prefs.edit().putString(User.USER_PREF_TAG, "999").apply(); // a user the server does not know
        BeaconClient.updateUser(new User(), app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("999", prefs.getString(User.USER_PREF_TAG, null));
    }

    @Test
    public void connectStartsLocationUpdatesAndDisconnectStopsThemTheGeofencesAndTheScan() {
        // With the LE feature on, connect picks BeaconScanServiceLe, which disconnect stops at the
        // end.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BeaconClient client = BeaconClient.fromPreferences(app);
        client.connect();
        assertTrue(BeaconClient.isDiscoveryActive());
        // The first start recorded after connect is LocationService asked to start updates;
        // running it leaves a PendingIntent that points back at LocationService.
        runLocationService(sa, LocationService.START_UPDATE);
        assertNotNull(FusedLocationProviderApi.pendingIntent);
        assertEquals(LocationService.class.getName(), shadowOf(FusedLocationProviderApi.pendingIntent).getSavedIntent().getComponent().getClassName());

        client.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BeaconClient.isDiscoveryActive());
        // disconnect starts LocationService to stop updates, which clears the PendingIntent, and
        // then GeofenceService to remove all geofences, in that order.
        runLocationService(sa, LocationService.STOP_UPDATE);
        assertNull(FusedLocationProviderApi.pendingIntent);
        Intent geofences = sa.getNextStartedService();
        assertEquals(GeofenceService.class.getName(), geofences.getComponent().getClassName());
        assertEquals(GeofenceUpdateReceiver.REMOVE_ALL, geofences.getIntExtra(GeofenceUpdateReceiver.GEOFENCE_UPDATE_EXTRA, -1));
        assertEquals(BeaconScanServiceLe.class.getName(), sa.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void scanServiceIsTheBleOneOnlyOnDevicesWithBluetoothLe() {
        // The feature is set before each pass, so the service class is chosen on every call and
        // not kept from an earlier pass.
        for (boolean le : new boolean[] {true, false}) {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le);
            String expected = (le ? BeaconScanServiceLe.class : BeaconScanServiceClassic.class).getName();
            BeaconClient.forceBeaconScanServiceOn(app);
            assertEquals(expected, sa.getNextStartedService().getComponent().getClassName());
            assertTrue(BeaconClient.isDiscoveryActive());
            BeaconClient.forceBeaconScanServiceOff(app);
            assertEquals(expected, sa.getNextStoppedService().getComponent().getClassName());
            assertFalse(BeaconClient.isDiscoveryActive());
        }
    }
}
