/*
 * Feeds sightings to the real scan services and checks which stored beacons become active, which
 * alarms and server pings follow, and the distance and RSSI helpers the services rely on. Fixtures
 * come from TestEnv.storeBeacons. LE sightings go straight into the callbacks the service
 * registered, and classic ones arrive as ACTION_FOUND broadcasts. sightLe, alarm and ping are
 * static so BeaconExpirationReceiverTest can reuse them. Asynchronous effects such as pings and
 * alarms are waited for with TestEnv.await before they are read.
 */
package com.soldavan.adhawk.lib;

import static com.soldavan.adhawk.TestEnv.await;
import static com.soldavan.adhawk.TestEnv.storeBeacons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.soldavan.adhawk.TestEnv;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanServiceTest {

    @Rule public final TestEnv env = new TestEnv();

    static final String UUID_100 = "5a4bcfce-174e-4bac-a814-092e77f6b7e5";
    /**
     * Callers append one digit n; in these tests MAC + n is the stored beacon with Revel id 10n.
     */
    static final String MAC = "00:1A:7D:DA:71:0";
    static final String FOUND = "com.soldavan.adhawk.lib.action.BEACON_FOUND";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers an iBeacon advertisement (flags, then manufacturer data) of MAC + n to the scanner's callback. */
    static void sightLe(BeaconScanServiceLe service, int n, int company, int major, int minor, int rssi) {
        UUID uuid = UUID.fromString(UUID_100);
        // Thirty bytes in all. First a flags structure (length 2, type 1, value 6). Then a
        // manufacturer structure of length 26 holding type 0xff (-1), the two-byte company id low
        // byte first, the bytes 02 15, the 16-byte UUID, a two-byte major, a two-byte minor and a
        // power of -59.
        byte[] record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, -1, (byte) company, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        BluetoothDevice device = service.getBluetoothAdapter().getRemoteDevice(MAC + n);
        for (ScanCallback callback : shadowOf(service.getBluetoothAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
    }

    /** The BEACON_FOUND alarm (found) or the expiry alarm of a beacon, or null. */
    static ScheduledAlarm alarm(Beacon beacon, boolean found) {
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (shadowOf(a.operation).getRequestCode() == beacon.getInternalId() && found == FOUND.equals(i.getAction()))
                return a;
        }
        return null;
    }

    /** The ping the server received for this registration key and state, or null. */
    static JsonObject ping(TestEnv env, String key, int state) {
        // Only the first match is returned, so a second ping with the same key and state is never
        // seen.
        for (JsonObject p : env.server.getPings())
            if (p.get("registrationKey").getAsString().equals(key) && p.get("state").getAsInt() == state)
                return p.getAsJsonObject("ping");
        return null;
    }

    @Test
    public void bleAdvertisementInRangeActivatesTheStoredBeacon() throws Exception {
        RevelDAO dao = storeBeacons();
        Beacon stored = dao.getBeaconByMacAddress(MAC + 1);
        // A 30 second delay puts the found alarm 30000 ms ahead on the elapsedRealtime clock.
        stored.setNotificationDelay(30);
        dao.updateBeacon(stored);
        Media kept = new Media();
        kept.setRevelId("5002");
        kept.setBeaconRevelId("101");
        // insertCoupon returns the new row id, which is used to star the coupon; the star must
        // still be set after activation fetches the beacon's coupons.
        dao.starCoupon((int) dao.insertCoupon(kept));
        // This stored user id, "7", is sent as user_id in the ping.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_pref_tag", "7").commit();
        // The UUID is given in upper case and still matches the lower-case UUID in the
        // advertisement.
        new BeaconClient.Builder(app).addRegionFilter(new Region().setUuid(UUID_100.toUpperCase()).setMajor("100"))
                .addRegionFilter(new Region().setUuid("C3F1A0DE-8E4B-4F5A-9D2E-7B6A5C4D3E21")).build(); // either region will do
        BeaconScanServiceLe service = Robolectric.buildService(BeaconScanServiceLe.class).create().startCommand(0, 1).get();

        sightLe(service, 1, 0x4c, 100, 1, -59);
        // A different company id is accepted too, so beacon 102 activates.
        sightLe(service, 2, 0x59, 100, 2, -60);

        assertTrue(dao.getBeaconByMacAddress(MAC + 2).isActive());
        Beacon b = dao.getBeaconByMacAddress(MAC + 1);
        assertTrue(b.isActive());
        Beacon park = dao.getBeaconByMacAddress(MAC + 2); // its schedules have no conditions: dates, times and days decide
        // Alarms and pings follow activation asynchronously, hence the wait for all four.
        await(() -> alarm(b, true) != null && alarm(park, true) != null
                && ping(env, "RK-101", 0x11) != null && ping(env, "RK-102", 0x11) != null);
        assertEquals(2, dao.getCouponsByBeaconRevelId("102").size());
        JsonObject ping = ping(env, "RK-101", 0x11);
        assertEquals("7", ping.get("user_id").getAsString());
        // On the first sighting nothing has dwelled yet, so dwell is 0.
        assertEquals(0, ping.get("dwell").getAsLong());
        List<String> media = new ArrayList<>();
        for (Media m : dao.getCouponsByBeaconRevelId("101"))
            media.add(m.getRevelId() + " " + m.getType() + " " + m.getImage() + " " + m.getThumbUrl().replaceAll("&.*", "") + " " + m.isStarred());
        assertEquals(Arrays.asList(
                "5001 0 https://svc1.soldavan.com/media/coffee-deal https://svc1.soldavan.com/thumbnails/coffee-deal.jpg false",
                "5002 1 https://svc1.soldavan.com/media/latte-art.mp4 https://svc1.soldavan.com/thumbnails/latte-art.jpg true",
                "5003 2 M7lc1UVf-VE http://img.youtube.com/vi/M7lc1UVf-VE/0.jpg false",
                "5004 3 https://peachtree-coffee.example/menu"
                        + " http://linkpeek.com/api/v1?uri=https%3A%2F%2Fpeachtree-coffee.example%2Fmenu false"), media);
        ScheduledAlarm found = alarm(b, true);
        // The found alarm is due 30000 ms from now, which is the beacon's 30 second delay.
        assertEquals(SystemClock.elapsedRealtime() + 30000, found.triggerAtTime);
        Beacon sent = shadowOf(found.operation).getSavedIntent().getBundleExtra("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE")
                .getParcelable("com.soldavan.adhawk.lib.extra.BEACON");
        assertEquals("Free Pastry", sent.getActiveMedias().get(0).getTitle());
        // The expiry alarm is due 120000 ms ahead whatever the notification delay; the classic
        // test expects the same value without one.
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarm(b, false).triggerAtTime);
    }

    @Test
    public void dislikedUnknownFilteredOrDistantBeaconsChangeNothing() throws Exception {
        RevelDAO dao = storeBeacons();
        dao.dislikeBeacon(dao.getBeaconByMacAddress(MAC + 2).getInternalId());
        new BeaconClient.Builder(app).addRegionFilter(new Region().setUuid(UUID_100).setMajor("100")).build();
        BeaconScanServiceLe service = Robolectric.buildService(BeaconScanServiceLe.class).create().startCommand(0, 1).get();

        sightLe(service, 3, 0x4c, 200, 1, -59); // 103 is outside the region's major
        sightLe(service, 2, 0x4c, 100, 2, -59); // disliked
        sightLe(service, 5, 0x4c, 100, 1, -59); // unknown MAC
        sightLe(service, 1, 0x4c, 100, 1, -95); // beyond 101's 5 m

        // None of the four sightings leads to an activation or an alarm.
        assertTrue(dao.getActiveBeacons().isEmpty());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void classicDiscoveryOfAStoredBeaconActivatesIt() throws Exception {
        RevelDAO dao = storeBeacons();
        dao.dislikeBeacon(dao.getBeaconByMacAddress(MAC + 2).getInternalId());
        // The controller is kept so the service can be destroyed in the middle of a scan below.
        ServiceController<BeaconScanServiceClassic> started = Robolectric.buildService(BeaconScanServiceClassic.class).create().startCommand(0, 1);
        BeaconScanServiceClassic service = started.get();

        // Sends one ACTION_FOUND broadcast per stored MAC, carrying the RSSI as a short; 197 is
        // 256 − 59. Receivers run only once the main looper idles.
        for (int n = 1; n <= 3; n++)
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, service.getBluetoothAdapter().getRemoteDevice(MAC + n))
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) (n < 3 ? 197 : -90))); // an unsigned -59; 103 beyond its 3 m
        shadowOf(Looper.getMainLooper()).idle();

        Beacon b = dao.getBeaconByMacAddress(MAC + 1);
        assertTrue(b.isActive());
        // Disliked, so discovery leaves it inactive.
        assertFalse(dao.getBeaconByMacAddress(MAC + 2).isActive());
        assertFalse(dao.getBeaconByMacAddress(MAC + 3).isActive()); // 101's readings are not averaged in
        await(() -> alarm(b, true) != null && ping(env, "RK-101", 0x11) != null);
        // Only beacon 101 activated, so exactly one ping reached the server.
        assertEquals(1, env.server.getPings().size());
        assertEquals(4, dao.getCouponsByBeaconRevelId("101").size());
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarm(b, false).triggerAtTime);
        assertNull(alarm(dao.getBeaconByMacAddress(MAC + 2), false));

        started.destroy(); // within the scan window: its queued stop must not start the next scan
        // Sixty one-second steps cover the next scan window, and discovery must never restart
        // during them.
        for (int s = 0; s < 60; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(service.getBluetoothAdapter().isDiscovering());
        }
    }

    @Test
    public void pastTheCrashCountOfDistinctDevicesBluetoothRestartsAndScansWaitUntilItIsOn() {
        // Built without startCommand, so useLeScanner can be switched off before scanning starts.
        ServiceController<BeaconScanServiceLe> started = Robolectric.buildService(BeaconScanServiceLe.class).create();
        started.get().useLeScanner = false; // the legacy scan, whose callback feeds the crash resolver
        BeaconScanServiceLe service = started.startCommand(0, 1).get();
        BluetoothAdapter adapter = service.getBluetoothAdapter();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // The high and low bytes of n form the last two octets, giving 1990 distinct addresses
        // from 00:00:00:00:00:00 to 00:00:00:00:07:C5.
        for (int n = 0; n < 1990; n++)
            scan.onLeScan(adapter.getRemoteDevice(String.format("00:00:00:00:%02X:%02X", n >> 8, n & 0xff)), -59, new byte[0]);
        scan.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:00"), -59, new byte[0]); // seen before
        // A repeated address adds no new device, so Bluetooth stays on at 1990.
        assertTrue(adapter.isEnabled());
        scan.onLeScan(adapter.getRemoteDevice("00:00:00:00:07:C6"), -59, new byte[0]); // the 1991st

        // The 1991st distinct device turns the adapter off, and no scan starts while it is off.
        assertFalse(adapter.isEnabled());
        assertFalse(scansWithinAMinute(adapter));
        // After the STATE_OFF broadcast the service turns the adapter back on, yet scanning still
        // waits.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
        assertFalse(scansWithinAMinute(adapter));
        // Only STATE_ON lets scans resume.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(scansWithinAMinute(adapter));

        started.destroy(); // within a scan: its pending stop must not start the next one
        assertFalse(scansWithinAMinute(adapter));
    }

    /** Whether a legacy scan (5.1 s long) runs at some second of the next minute. */
    private static boolean scansWithinAMinute(BluetoothAdapter adapter) {
        for (int s = 0; s < 60; s++) {
            if (!shadowOf(adapter).getLeScanCallbacks().isEmpty()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return false;
    }

    @Test
    public void aBeaconWithoutALocationCrossesAParcel() {
        Parcel parcel = Parcel.obtain();
        // A fresh Beacon has no location, and that must still be null after writing and reading it
        // back.
        new Beacon().writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0);
        assertNull(Beacon.CREATOR.createFromParcel(parcel).getLocation());
    }

    @Test
    public void distanceCurveAndRssiWindow() {
        // A, B and C of the fitted curve; the ratio of the second argument to the first picks the
        // branch.
        DistanceCalculator calculator = new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992);
        // The ratio -30/-60 = 0.5 is below 1, so the distance is the ratio to the tenth power.
        assertEquals(Math.pow(0.5, 10), calculator.calculateDistance(-60, -30), 1e-12);
        // The ratio -120/-60 = 2, so the distance is A times 2 to the power B, plus C.
        assertEquals(0.42093 * Math.pow(2, 6.9476) + 0.54992, calculator.calculateDistance(-60, -120), 1e-9);

        RssiFilter filter = new RunningAverageRssiFilter();
        assertTrue(filter.noMeasurementsAvailable());
        filter.addMeasurement(-50);
        // idleFor moves Robolectric's clock, and the filter ages its readings by that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        filter.addMeasurement(-70);
        // Both readings count when 15 s apart: (-50 + -70) / 2 = -60.
        assertEquals(-60, filter.calculateRssi(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // At 25 s the first reading has dropped out while the second, at 10 s, still counts, so
        // the window lies between 15 and 25 seconds.
        assertEquals(-70, filter.calculateRssi(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // At 35 s the last reading is gone too, and the filter is empty again.
        assertTrue(filter.noMeasurementsAvailable());
    }
}
