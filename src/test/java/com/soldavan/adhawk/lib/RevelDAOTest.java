/*
 * Runs RevelDAO's beacon and coupon operations against the store that TestEnv prepares. Beacons
 * come either from the stub player API through PlayerApiClient or from TestEnv.storeBeacons. Each
 * test then changes state through the DAO and reads it back with its query methods, comparing
 * revel ids in the order the queries return them.
 */
package com.soldavan.adhawk.lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldavan.adhawk.TestEnv;
import com.soldavan.playerapi.PlayerApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RevelDAOTest {

    @Rule public final TestEnv env = new TestEnv();
    private RevelDAO dao;

    @Before
    public void openTheStore() {
        dao = RevelDAO.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Beacons give their id and anything else is cast to Media for its revel id, so a list holding
     * another type would throw.
     */
    private static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object o : items)
            ids.add(o instanceof Beacon ? ((Beacon) o).getId() : ((Media) o).getRevelId());
        return ids;
    }

    /**
     * Makes a request coupon for the given beacon and stars it through the row id that
     * insertCoupon returns, narrowed to int as starCoupon takes.
     */
    private long coupon(String revelId, String beaconId, boolean starred) {
        Media m = new Media();
        m.setRevelId(revelId);
        m.setBeaconRevelId(beaconId);
        m.setIsCoupon(starred);
        m.setIsRequest(true);
        long id = dao.insertCoupon(m);
        if (starred)
            dao.starCoupon((int) id);
        return id;
    }

    @Test
    public void beaconsAreInsertedUpsertedLikedDislikedActivatedAndRemoved() {
        // PlayerApiClient is built with only an auth key, and the beacons it returns are the four
        // stub beacons, 101 to 104.
        List<com.soldavan.playerapi.beacon.Beacon> fetched = new PlayerApiClient.Builder().setAuthKey("k").build().getBeacons();
        for (com.soldavan.playerapi.beacon.Beacon b : fetched)
            assertTrue(dao.insertBeacon(new Beacon(b)) > 0);
        // Inserting a beacon that is already stored gives -1 instead of a second row.
        assertEquals(-1, dao.insertBeacon(new Beacon(fetched.get(0))));
        Beacon noMac = new Beacon(fetched.get(0));
        noMac.setId("999");
        noMac.setMacAddress(null);
        // A null MAC address is also rejected with -1, even though the id 999 is new.
        assertEquals(-1, dao.insertBeacon(noMac));
        assertEquals(asList("101", "102", "103", "104"), dao.getBeaconRevelIds());
        // Index 3 is beacon 104's MAC address, so getMacAddresses keeps the same order as
        // getBeaconRevelIds.
        assertEquals("00:1A:7D:DA:71:04", dao.getMacAddresses().get(3));
        assertEquals(4, dao.getBeaconsWithLocationData().size());

        dao.activateBeacon("101", 5000L);
        Beacon renamed = new Beacon(fetched.get(0));
        renamed.setName("Renamed");
        // updateOrInsertBeacon returns 1 for an existing beacon; the checks below show the new
        // name is saved while the active flag and activation time set earlier stay.
        assertEquals(1, dao.updateOrInsertBeacon(renamed));
        Beacon b = dao.getBeaconByMacAddress("00:1A:7D:DA:71:01");
        assertEquals("Renamed", b.getName());
        assertEquals(33.759, b.getLocation().getLatitude(), 0);
        assertTrue(b.isActive());
        assertEquals(5000L, b.getActiveTime());
        assertEquals(asList("101"), ids(dao.getActiveBeacons()));
        assertTrue(dao.checkIfBeaconExists("101"));
        assertFalse(dao.checkIfBeaconExists("999"));
        assertTrue(dao.checkIfActiveBeaconExists("101"));
        assertFalse(dao.checkIfActiveBeaconExists("102"));
        assertNull(dao.getBeaconByMacAddress("00:00:00:00:00:00"));

        b.setActive(false);
        b.setLastDistance(2.5);
        // updateBeacon writes back the whole object, so both the cleared active flag and the new
        // last distance are saved.
        dao.updateBeacon(b);
        assertEquals(2.5, dao.getBeaconById(b.getInternalId()).getLastDistance(), 0);
        assertTrue(dao.getActiveBeacons().isEmpty());

        int park = dao.getBeaconByRevelId("102").getInternalId();
        // Disliking takes the beacon out of getBeacons and lists it under getPausedBeacons; liking
        // it undoes both.
        dao.dislikeBeacon(park);
        assertEquals(asList("101", "103", "104"), ids(dao.getBeacons()));
        assertEquals(asList("102"), ids(dao.getPausedBeacons()));
        dao.likeBeacon(park);
        assertEquals(4, dao.getBeacons().size());
        assertTrue(dao.getPausedBeacons().isEmpty());

        dao.activateBeacon("103", 1L);
        dao.deactivateBeacon("104", 1L);
        dao.dislikeBeacon(park);
        // After this setup only 103 is active, yet disliked 102 also survives the removal of
        // inactive beacons, while 101, deactivated earlier, and 104 are removed.
        dao.removeAllInactiveBeacons();
        assertEquals(asList("102", "103"), dao.getBeaconRevelIds());
        dao.removeBeaconByRevelId("103");
        assertEquals(asList("102"), dao.getBeaconRevelIds());
        dao.removeAllBeacons();
        assertTrue(dao.getBeaconRevelIds().isEmpty());
    }

    @Test
    public void couponsAreStarredUnstarredRedeemedAndDeleted() {
        long pastry = coupon("5001", "101", false);
        long latte = coupon("5002", "101", true);
        long map = coupon("5101", "102", false);
        // Only the coupon starred by the helper is listed as starred; the other two are returned
        // in insertion order.
        assertEquals(asList("5002"), ids(dao.getStarredCoupons()));
        assertEquals(asList("5001", "5101"), ids(dao.getNonStarredCoupons()));
        Media starred = dao.getCouponByRevelId("5002");
        assertTrue(starred.isCoupon() && starred.isRequest() && !starred.isRedeemed());

        // redeemCoupon takes both the row id and the revel id; getRedeemedCoupons returns revel id
        // strings, not Media objects.
        dao.redeemCoupon((int) pastry, "5001");
        assertTrue(dao.getCouponByRevelId("5001").isRedeemed());
        assertEquals(asList("5001"), dao.getRedeemedCoupons());

        // This removes 5001, which is not starred, even though it has been redeemed; the starred
        // 5002 stays.
        dao.removeAllNonStarredCouponsByBeacon("101");
        assertEquals(asList("5002"), ids(dao.getCouponsByBeaconRevelId("101")));
        dao.unstarCoupon((int) latte);
        assertTrue(dao.getStarredCoupons().isEmpty());
        // Once unstarred, 5002 goes with the other coupons of beacon 101, leaving only 102's
        // coupon.
        dao.removeAllCouponsByBeacon("101");
        assertEquals(asList("5101"), ids(dao.getCoupons()));
        dao.deleteCoupon((int) map);
        assertFalse(dao.checkIfCouponExists("5101"));
    }

    @Test
    public void orphanBeaconsExpireAfterTwoMinutesWithTheirUnstarredCoupons() {
        TestEnv.storeBeacons();
        long now = Calendar.getInstance().getTimeInMillis();
        // 180000 ms is three minutes before now, older than the two-minute limit, while 102 is
        // activated right at now.
        dao.activateBeacon("101", now - 180000);
        dao.activateBeacon("102", now);
        coupon("5001", "101", false);
        coupon("5002", "101", true);
        coupon("5101", "102", false);

        // Only 101 is old enough to be deactivated.
        dao.deactivateOrphanBeacons();

        assertEquals(asList("102"), ids(dao.getActiveBeacons()));
        // 101's unstarred coupon 5001 is removed; its starred 5002 and 102's coupon 5101 are kept.
        assertEquals(asList("5002", "5101"), ids(dao.getCoupons()));
    }
}
