/*
 * Checks what a beacon's expiry alarm does, depending on whether its BEACON_FOUND alarm is still
 * pending, was never set, or has already fired. A beacon is first activated by feeding an LE
 * advertisement to a real BeaconScanServiceLe through sightLe, and the helpers alarm and ping come
 * from BeaconScanServiceTest. expire then fires the expiry alarm through the AlarmManager shadow.
 * The outcome is read from the DAO, the scheduled alarms, the fake server's pings and the
 * BEACON_EXPIRED broadcasts.
 */
package com.soldavan.adhawk.lib;

import static com.soldavan.adhawk.lib.BeaconScanServiceTest.MAC;
import static com.soldavan.adhawk.lib.BeaconScanServiceTest.alarm;
import static com.soldavan.adhawk.lib.BeaconScanServiceTest.ping;
import static com.soldavan.adhawk.lib.BeaconScanServiceTest.sightLe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.activity.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconExpirationReceiverTest {

    @Rule public final TestEnv env = new TestEnv();
    private final Application app = RuntimeEnvironment.getApplication();

    private BeaconScanServiceLe scanner() {
        // startCommand starts the scan, so sightLe finds a registered callback to deliver to.
        return Robolectric.buildService(BeaconScanServiceLe.class).create().startCommand(0, 1).get();
    }

    /** Fires the beacon's expiry alarm as the AlarmManager would; returns the BEACON_EXPIRED broadcasts sent. */
    private List<Intent> expire(Beacon beacon) {
        // found is false here, so this looks up the expiry alarm rather than the found one and
        // runs its PendingIntent.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(beacon, false));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> expired = new ArrayList<>();
        // getBroadcastIntents holds every broadcast sent since the test began, so an earlier
        // BEACON_EXPIRED would be counted too.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("com.soldavan.adhawk.lib.action.BEACON_EXPIRED".equals(i.getAction()))
                expired.add(i);
        return expired;
    }

    @Test
    public void expiryDeactivatesDropsUnstarredCouponsPingsExitAndCancelsThePendingFoundAlarm() throws Exception {
        RevelDAO dao = TestEnv.storeBeacons();
        Beacon b = dao.getBeaconByMacAddress(MAC + 1);
        // A 30 second notification delay makes the sighting schedule a BEACON_FOUND alarm that is
        // still pending when the beacon expires.
        b.setNotificationDelay(30);
        dao.updateBeacon(b);
        sightLe(scanner(), 1, 0x4c, 100, 1, -59);
        TestEnv.await(() -> alarm(b, true) != null);
        // The starred coupon 5003 survives expiry, while the beacon's other coupons are dropped.
        dao.starCoupon(dao.getCouponByRevelId("5003").getId());

        // With the found alarm still pending, expiry sends no BEACON_EXPIRED broadcast.
        assertTrue(expire(b).isEmpty());

        assertFalse(dao.getBeaconByMacAddress(MAC + 1).isActive());
        assertEquals(1, dao.getCouponsByBeaconRevelId("101").size());
        assertEquals("5003", dao.getCouponsByBeaconRevelId("101").get(0).getRevelId());
        assertNull(alarm(b, true));
        // The exit ping, with state 0x21, arrives asynchronously; its dwell must lie between 0 and
        // one minute.
        TestEnv.await(() -> ping(env, "RK-101", 0x21) != null);
        long dwell = ping(env, "RK-101", 0x21).get("dwell").getAsLong();
        assertTrue(dwell >= 0 && dwell < 60000);
    }

    @Test
    public void expiryWithoutAPendingFoundAlarmBroadcastsBeaconExpired() throws Exception {
        RevelDAO dao = TestEnv.storeBeacons();
        dao.activateBeacon("102", Calendar.getInstance().getTimeInMillis()); // activated before this process
        sightLe(scanner(), 2, 0x4c, 100, 2, -59); // a later sighting only renews the expiry
        Beacon b = dao.getBeaconByRevelId("102");
        // No found alarm was scheduled, which is the case under test.
        assertNull(alarm(b, true));

        List<Intent> expired = expire(b);

        assertFalse(dao.getBeaconByRevelId("102").isActive());
        assertEquals(1, expired.size());
        // The broadcast carries the expired beacon as a Parcelable inside a bundle extra.
        Beacon sent = expired.get(0).getBundleExtra("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE")
                .getParcelable("com.soldavan.adhawk.lib.extra.BEACON");
        assertEquals("102", sent.getId());
    }

    @Test
    public void expiryAfterTheFoundAlarmFiredBroadcastsBeaconExpiredAndTheNearbyListDropsTheBeacon() throws Exception {
        RevelDAO dao = TestEnv.storeBeacons();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time", false).commit();
        sightLe(scanner(), 2, 0x4c, 100, 2, -59);
        Beacon b = dao.getBeaconByRevelId("102");
        TestEnv.await(() -> alarm(b, true) != null);
        // Firing the found alarm leaves only the expiry alarm pending, which is the third case.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(b, true));
        RecyclerView nearby = (RecyclerView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.nearby_beacons_list);
        // The nearby list fills asynchronously, so the test waits until it shows the beacon.
        TestEnv.await(() -> nearby.getAdapter().getItemCount() == 1);

        assertEquals(1, expire(b).size());
        // The BEACON_EXPIRED broadcast reaches the open MainActivity, and its list drops the
        // beacon.
        assertEquals(0, nearby.getAdapter().getItemCount());
    }
}
