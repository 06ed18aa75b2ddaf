/*
 * Checks how LocationService handles a location update. A fix arrives through the registered
 * pending intent; the service asks the stub player API for beacons near it, stores the ones that
 * match the region filters, and triggers a geofence update. When the API fails, the service stores
 * nothing and sets a retry alarm 30 minutes out; firing that alarm runs a RETRY pass that stores
 * the beacons. locationResult and storedIds are package-visible so the other tests can use them.
 */
package com.soldavan.adhawk.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationResult;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    @Rule public final TestEnv env = new TestEnv();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication sa = shadowOf(app);

    static Intent locationResult(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The location goes into a one-element list under LocationResult.EXTRA_LOCATIONS, the
        // extra that LocationService reads the fix from.
        return new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, new ArrayList<>(Arrays.asList(location)));
    }

    static TreeSet<String> storedIds(Context context) {
        // A TreeSet sorts the ids and drops duplicates, so the assertions do not depend on the
        // order in which beacons are returned.
        TreeSet<String> ids = new TreeSet<>();
        for (Beacon beacon : BeaconClient.retrieveAllBeacons(context)) ids.add(beacon.getId());
        return ids;
    }

    @Test
    public void locationUpdateStoresTheNearbyBeaconsOfTheRegionsAndUpdatesTheGeofences() throws Exception {
        // Two region filters, each a UUID plus a major; only beacons matching one of them are
        // kept.
        BeaconClient client = new BeaconClient.Builder(app).locationRadius(5000f)
                .addRegionFilter(new Region().setUuid("5A4BCFCE-174E-4BAC-A814-092E77F6B7E5").setMajor("100"))
                .addRegionFilter(new Region().setUuid("C3F1A0DE-8E4B-4F5A-9D2E-7B6A5C4D3E21").setMajor("2")).build();
        Beacon orphan = new Beacon();
        orphan.setId("104").setMacAddress("00:1A:7D:DA:71:04").setLocation(new com.soldavan.playerapi.beacon.Location());
        RevelDAO.getInstance(app).insertBeacon(orphan);
        // Orphan 104 is stored and activated before the update, so the assertions show an update
        // with no fetched match leaves it gone.
        RevelDAO.getInstance(app).activateBeacon("104", 1000L);
        client.connect();
        BeaconClientTest.runLocationService(sa, LocationService.START_UPDATE);

        // Sending through the pendingIntent that START_UPDATE registered delivers the fix the way
        // the fused provider would.
        FusedLocationProviderApi.pendingIntent.send(app, 0, locationResult(33.7590, -84.3880));
        BeaconClientTest.runLocationService(sa, LocationService.UPDATED);

        List<ApiStubServer.Call> calls = env.server.getCalls();
        // The last request to the stub server carries the latitude and the 5000 m radius from the
        // builder, in that order.
        assertTrue(calls.get(calls.size() - 1).uri.matches(".*lat=33\\.759.*radius=5000.*"));
        assertEquals(new TreeSet<>(Arrays.asList("101", "102")), storedIds(app)); // 103: major 200, 104: orphan, major 1
        // The geofence update goes out as a broadcast, so the main looper must be idled before
        // GeofenceService shows up as started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent geofences = sa.getNextStartedService();
        assertEquals(GeofenceService.class.getName(), geofences.getComponent().getClassName());
        // The default of -1 makes a missing extra fail this check instead of matching by chance.
        assertEquals(GeofenceUpdateReceiver.UPDATE_ALL, geofences.getIntExtra(GeofenceUpdateReceiver.GEOFENCE_UPDATE_EXTRA, -1));
    }

    @Test
    public void apiFailureSetsA30MinuteRetryAlarmThatUpdatesWithTheSameLocationAndKeepsTheUpdates() throws Exception {
        app.startService(new Intent(app, LocationService.class).putExtra(LocationService.LOCATION_UPDATE_EXTRA, LocationService.START_UPDATE));
        BeaconClientTest.runLocationService(sa, LocationService.START_UPDATE);
        // Nothing listens on port 1, so the API call that follows fails.
        System.setProperty(ApiStubServer.PLAYER_ENDPOINT_PROPERTY, "http://127.0.0.1:1");
        // Here the location result is sent straight to LocationService with setClass, not through
        // the pending intent.
        app.startService(locationResult(33.7590, -84.3880).setClass(app, LocationService.class));
        BeaconClientTest.runLocationService(sa, LocationService.UPDATED);
        // After the failure no geofence update is started and no beacons are stored.
        assertNull(sa.getNextStartedService());
        assertTrue(storedIds(app).isEmpty());
        // The retry's PendingIntent leaves the one the location updates come through in place.
        assertFalse(shadowOf(FusedLocationProviderApi.pendingIntent).isCanceled());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, retry.type);
        // 30 minutes is 30 * 60 * 1000 = 1,800,000 ms added to elapsed realtime. The values are
        // equal only because the test clock has not moved since the alarm was set.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60 * 1000, retry.triggerAtTime);

        // Switching the endpoint properties back to the stub server lets the retry succeed.
        env.server.setEndpointProperties();
        retry.operation.send();
        // The retry runs with the location from the failed attempt; with no region filters set,
        // all four beacons are stored.
        BeaconClientTest.runLocationService(sa, LocationService.RETRY);
        assertEquals(new TreeSet<>(Arrays.asList("101", "102", "103", "104")), storedIds(app));
    }
}
