/*
 * Checks the notifications posted for BEACON_FOUND broadcasts. The test sets the user name and the
 * vibrate, LED and sound preferences, stores the stub beacons, and sends two broadcasts, each
 * carrying a Beacon parcel inside a nested Bundle. One thumbnail is a drawable reference and the
 * other a missing file on the stub server. The notifications are posted asynchronously, so the
 * test polls until both exist, then checks text, picture, alerts and the content intent.
 */
package com.soldavan.adhawk.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.activity.MainActivity;
import com.soldavan.adhawk.lib.Beacon;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Rule public final TestEnv env = new TestEnv();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends BEACON_FOUND as BeaconScanService's alarm does, for a stored beacon whose first media has this thumbnail. */
    private Beacon found(RevelDAO dao, String revelId, String thumbUrl) {
        Beacon beacon = dao.getBeaconByRevelId(revelId);
        Media media = new Media();
        media.setThumbUrl(thumbUrl);
        beacon.getActiveMedias().add(media);
        Bundle extras = new Bundle();
        // The extra keys are written out as strings, so they must match the receiver's exactly, or
        // the beacon is not found.
        extras.putParcelable("com.soldavan.adhawk.lib.extra.BEACON", beacon);
        app.sendBroadcast(new Intent("com.soldavan.adhawk.lib.action.BEACON_FOUND")
                .putExtra("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE", extras));
        return beacon;
    }

    @Test
    public void beaconFoundPostsTheNotificationFromTagsProfileAndPreferences() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "Ann")
                .putBoolean("vibrate_preference", true).putBoolean("led_preference", true).putString("led_selection", "4")
                .putBoolean("sound_preference", true).putString("ringtone_selection", "content://media/internal/audio/media/7")
                .commit();
        RevelDAO dao = TestEnv.storeBeacons();
        Beacon coffee = found(dao, "101", "drawable://" + R.drawable.no_image_available);
        // This path is missing on the stub server, so the image fails to load, yet a notification
        // is still posted.
        Beacon park = found(dao, "102", env.server.getUrl() + "/thumbnails/missing.jpg");
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Posting finishes after sendBroadcast returns, so this polls until both notifications
        // exist instead of checking right away.
        TestEnv.await(() -> notifications.size() == 2);

        // Notifications are stored under the beacon's internal id, which is how each one is found
        // here.
        Notification n = notifications.getNotification(coffee.getInternalId());
        assertEquals("Welcome to Peachtree Coffee, Ann!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Show this for a free pastry", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // With vibrate_preference on, the pattern is four 1000 ms entries.
        assertArrayEquals(new long[]{1000, 1000, 1000, 1000}, n.vibrate);
        // An led_selection of "4" gives the notification_led_green colour.
        assertEquals(app.getResources().getColor(R.color.notification_led_green), n.ledARGB);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
        assertEquals(0, n.defaults); // a DEFAULT_* flag would override the pattern, colour and ringtone
        // Firing the content intent starts MainActivity.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Notification other = notifications.getNotification(park.getInternalId());
        assertEquals("Hi Ann, the park is open", other.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Centennial Park Kiosk detected!", other.extras.getString(Notification.EXTRA_TEXT));
        // The failed thumbnail load leaves the notification with no big picture.
        assertNull(other.extras.get(Notification.EXTRA_PICTURE));
    }
}
