/*
 * Checks that RevelDBHelper upgrades a database left by each older schema, versions 1 to 5, to
 * version 6 without losing rows. For each version the test writes that schema with raw SQL at the
 * helper's database path, adds one beacon row and one coupon row, and sets the user version. The
 * first RevelDAO.getInstance call then opens the file and runs the upgrade. The assertions read
 * the old rows back and use columns that only the upgraded schema has.
 */
package com.soldavan.adhawk.lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.soldavan.adhawk.TestEnv;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class RevelDBHelperTest {

    @Rule public final TestEnv env = new TestEnv();
    private final int version;

    public RevelDBHelperTest(int version) {
        this.version = version;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "from version {0}")
    public static List<Object[]> versions() {
        // Each row holds the single constructor argument, so the test runs once per old version.
        return asList(new Object[][]{{1}, {2}, {3}, {4}, {5}});
    }

    /** "CREATE TABLE table (id INTEGER PRIMARY KEY AUTOINCREMENT, prefix + column TEXT, ...)". */
    private static String table(String table, String id, String prefix, String columns) {
        // Every space between column names becomes " TEXT, " plus the prefix, so prefix "p_" with
        // "a b" gives "p_a TEXT, p_b TEXT". With an empty prefix, table("redeemed_coupons",
        // "redeemed_id", "", "coupon_id") gives "CREATE TABLE redeemed_coupons (redeemed_id
        // INTEGER PRIMARY KEY AUTOINCREMENT, coupon_id TEXT)".
        return "CREATE TABLE " + table + " (" + id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + (prefix + columns.trim().replace(" ", " TEXT, " + prefix)) + " TEXT)";
    }

    @Test
    public void anOlderDatabaseIsUpgradedToVersion6WithItsRowsKept() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath(RevelDBHelper.DATABASE_NAME);
        // The databases directory may not exist yet in a fresh test environment, and opening the
        // file would fail without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The schema of each version, as onUpgrade's history tells it.
        old.execSQL(table("locations", "location_id", "location_", "_revel_id name long lat address address2 city state zip"
                + " country disliked tags registrationkey calibration range macaddress rating phone email website active"
                + " time_active active_start" + (version >= 2 ? " icon_url" : "") + (version >= 3 ? " last_distance" : "")));
        old.execSQL(table("coupons", "coupon_id", "coupon_", "order revel_id name file_url thumb_url type expiration starred"
                + " registration tags beacon_revel_id" + (version >= 4 ? " iscoupon redeemed isrequest" : "")));
        // Only version 5 already has the redeemed_coupons table.
        if (version >= 5)
            old.execSQL(table("redeemed_coupons", "redeemed_id", "", "coupon_id"));
        // All values are bound as strings, including the booleans, because every column in this
        // old schema is TEXT.
        old.execSQL("INSERT INTO locations (location__revel_id, location_name, location_long, location_lat, location_macaddress,"
                + " location_disliked, location_active) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"101", "Peachtree", "-84.388", "33.759", "00:1A:7D:DA:71:01", "false", "true"});
        old.execSQL("INSERT INTO coupons (coupon_revel_id, coupon_name, coupon_starred, coupon_beacon_revel_id)"
                + " VALUES (?, ?, ?, ?)", new Object[]{"5001", "Free Pastry", "true", "101"});
        // setVersion writes SQLite's user_version, the number the helper compares with 6 to decide
        // which upgrade steps to run.
        old.setVersion(version);
        // The file is closed so the helper opens it fresh and sees the old version.
        old.close();

        RevelDAO dao = RevelDAO.getInstance(app);
        Beacon b = dao.getBeaconByMacAddress("00:1A:7D:DA:71:01");
        assertEquals("Peachtree", b.getName());
        assertEquals(33.759, b.getLocation().getLatitude(), 0);
        assertTrue(b.isActive());
        b.setIconUrl("icon");
        // Neither the icon URL nor the notification delay column exists in the version 1 schema,
        // so saving and reading them back proves the upgrade added them.
        b.setNotificationDelay(7);
        dao.updateBeacon(b);
        b = dao.getBeaconById(b.getInternalId());
        assertEquals("icon", b.getIconUrl());
        assertEquals(7, b.getNotificationDelay());
        Media coupon = dao.getStarredCoupons().get(0);
        assertEquals("Free Pastry", coupon.getTitle());
        // Redeeming needs the redeemed_coupons table, which versions 1 to 4 lack.
        dao.redeemCoupon(coupon.getId(), "5001");
        assertTrue(dao.getCouponByRevelId("5001").isRedeemed());
        assertEquals(asList("5001"), dao.getRedeemedCoupons());
        // After the upgrade the database reports version 6, whatever version it started from.
        assertEquals(6, RevelDBHelper.getInstance(app).getReadableDatabase().getVersion());
    }
}
