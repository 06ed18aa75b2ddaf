/*
 * Tests MainActivity's nearby-beacons screen: its list of active beacons, its response to found
 * and expired broadcasts, opening a beacon, and the Bluetooth toggle. setUp loads beacons inline,
 * activates beacon 101 and builds the activity, so each test starts with one listed beacon. Each
 * step changes the database first and then sends the broadcast carrying that beacon, because the
 * screen changes only after the broadcast. The idle helper then runs the main looper so the list
 * and panels reflect the change.
 */
package com.soldavan.adhawk.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.activity.MainActivity;
import com.soldavan.adhawk.activity.ViewBeaconActivity;
import com.soldavan.adhawk.lib.BeaconClient;
import com.soldavan.adhawk.lib.BeaconUpdateTask;
import com.soldavan.adhawk.lib.RevelDAO;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NearbyBeaconsFragmentTest {

    @Rule
    public final TestEnv env = new TestEnv();

    private final Application app = RuntimeEnvironment.getApplication();
    private final RevelDAO db = RevelDAO.getInstance(app);
    private MainActivity main;

    @Before
    public void setUp() {
        // Inline AsyncTask execution lets the update task store the beacons inside execute, before
        // activation and setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time", false).commit();
        new BeaconUpdateTask(app, null).execute();
        // Activation takes a revel id and a time. Later calls use 2000 to 4000, so the times keep
        // increasing.
        db.activateBeacon("101", 1000L);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void idle() {
        // Fifty milliseconds of main-looper time runs posted work and short delays, such as
        // receiver callbacks and list updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String first(int textId) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.nearby_beacons_list);
        // Only the top card is read, because the assertions only concern the first item.
        return ((TextView) list.getChildAt(0).findViewById(textId)).getText().toString();
    }

    private void broadcast(String action, String revelId) {
        Bundle bundle = new Bundle();
        // The beacon is read back from the database and placed in a Bundle under the beacon key,
        // and that bundle goes on the intent under the bundle key.
        bundle.putParcelable("com.soldavan.adhawk.lib.extra.BEACON", db.getBeaconByRevelId(revelId));
        app.sendBroadcast(new Intent(action).putExtra("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE", bundle));
        idle();
    }

    private int count() {
        return ((RecyclerView) main.findViewById(R.id.nearby_beacons_list)).getAdapter().getItemCount();
    }

    @Test
    public void activeBeaconsAreListedUpdatedByBroadcastsAndOpened() {
        assertEquals(1, count());
        assertEquals("Peachtree Coffee House", first(R.id.nearby_beacon_name));
        assertEquals("231 Peachtree St NE Atlanta GA 30303", first(R.id.nearby_beacon_address));
        app.sendBroadcast(new Intent("com.soldavan.adhawk.lib.action.BEACON_FOUND")); // no beacon bundle: ignored
        idle();
        assertEquals(1, count());

        // Activating 102 and broadcasting it adds a second card. Expiring 101 then leaves 102 as
        // the only and first card.
        db.activateBeacon("102", 2000L);
        broadcast("com.soldavan.adhawk.lib.action.BEACON_FOUND", "102");
        assertEquals(2, count());
        db.deactivateBeacon("101", 3000L);
        broadcast("com.soldavan.adhawk.lib.action.BEACON_EXPIRED", "101");
        assertEquals(1, count());
        assertEquals("Centennial Park Kiosk", first(R.id.nearby_beacon_name));

        ((RecyclerView) main.findViewById(R.id.nearby_beacons_list)).getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewBeaconActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("102", open.getStringExtra("beacon_id"));
        assertEquals("Centennial Park Kiosk", open.getStringExtra("beacon_name"));

        db.deactivateBeacon("102", 4000L);
        broadcast("com.soldavan.adhawk.lib.action.BEACON_EXPIRED", "102");
        assertEquals(0, count());
        // With no active beacons, the list is hidden and the discovery-off panel is shown.
        assertEquals(true, shown(R.id.discovery_off));
        assertEquals(false, shown(R.id.nearby_beacons_list));
    }

    @Test
    public void bluetoothButtonSwitchesTheScanAndItsLookAndTheEmptyPanelFollows() {
        // Emptying the list first makes the on and off panels show, so they can follow each tap.
        db.deactivateBeacon("101", 2000L);
        broadcast("com.soldavan.adhawk.lib.action.BEACON_EXPIRED", "101");
        FloatingActionButton toggle = (FloatingActionButton) main.findViewById(R.id.floating_bluetooth_toggle);
        // discovery is active since MainActivity connected, but Bluetooth is off here: the button shows off
        boolean on = false;
        // Services started during setup are cleared, so the first tap's service is the next one
        // recorded.
        shadowOf(app).clearStartedServices();

        for (int tap = 0; tap < 2; tap++) {
            assertEquals(on, shown(R.id.discovery_on));
            assertEquals(!on, shown(R.id.discovery_off));
            // The button colour follows the state: colorPrimary when on and the inactive colour
            // when off.
            assertEquals(main.getResources().getColor(on ? R.color.colorPrimary : R.color.floatingBtToggleNotAcive),
                    toggle.getColorNormal());
            toggle.performClick();
            on = !on;
            assertEquals(on, BeaconClient.isDiscoveryActive());
            // Turning the toggle on must start the scan service and turning it off must stop it.
            // The class name only has to begin with the service's name.
            Intent service = on ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
            assertEquals(true, service.getComponent().getClassName().startsWith("com.soldavan.adhawk.lib.BeaconScanService"));
        }
    }
}
