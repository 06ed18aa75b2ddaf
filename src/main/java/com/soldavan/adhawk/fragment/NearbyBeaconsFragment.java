/*
 * Lists the beacons that RevelDAO reports as active in a RecyclerView, and lets the user switch
 * beacon scanning on and off with a floating button. onCreateView builds the list and the button,
 * and onResume creates and registers two broadcast receivers, builds the adapter from the DAO and
 * refreshes. onPause unregisters the receivers, so they listen only while the fragment is resumed.
 * Resume, the toggle and the receivers all refresh through showNearbyBeacons, which resyncs the
 * adapter with the DAO when their counts differ and then shows either the list or one of two empty
 * panels. onResume uses cardView and fabBtToggle, so it relies on onCreateView having run first.
 */
package com.soldavan.adhawk.fragment;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.adapter.NearbyBeaconAdapter;
import com.soldavan.adhawk.lib.Beacon;
import com.soldavan.adhawk.lib.BeaconClient;
import com.soldavan.adhawk.lib.RevelDAO;
import com.soldavan.adhawk.utils.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class NearbyBeaconsFragment extends Fragment {
    private static final String LOG_TAG = NearbyBeaconsFragment.class.getSimpleName();

    private List<Beacon> closeLocations;
    private RecyclerView cardView;
    private View rootView;
    /**
     * Receivers are kept in fields so that onPause unregisters the same instances that onResume
     * registered.
     */
    private BeaconFoundReceiver beaconFoundReceiver;
    private NearbyBeaconAdapter nearbyBeaconAdapter;
    private BeaconExpiredReceiver beaconExpiredReceiver;
    /**
     * Empty-state panels: discovery_on appears when scanning is on but no beacon is listed, and
     * discovery_off when scanning is off.
     */
    private LinearLayout discovery_off;
    private LinearLayout discovery_on;

    private FloatingActionButton fabBtToggle;
    /**
     * True after switchBtToggleOn and false after switchBtToggleOff, which are the only places it
     * is set; read by the button click and by showNearbyBeacons.
     */
    private boolean blueToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_nearby_beacons, container, false);
        closeLocations = new ArrayList<Beacon>();
        closeLocations.add(0, new Beacon());
        if (rootView != null) {
            discovery_off = (LinearLayout) rootView.findViewById(R.id.discovery_off);
            discovery_on = (LinearLayout) rootView.findViewById(R.id.discovery_on);

            cardView = (RecyclerView) rootView.findViewById(R.id.nearby_beacons_list);
            // Vertical list with a divider drawn between cards.
            cardView.setLayoutManager(new LinearLayoutManager(getActivity()));
            cardView.setItemAnimator(new DefaultItemAnimator());
            cardView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            fabBtToggle = (FloatingActionButton) rootView.findViewById(R.id.floating_bluetooth_toggle);
            fabBtToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click flips the current state: it asks BeaconClient to force the scan
                    // service on or off, then updates the button, which also refreshes the list.
                    if (blueToggle) {
                        BeaconClient.forceBeaconScanServiceOff(getActivity());
                        switchBtToggleOff();
                    } else {
                        BeaconClient.forceBeaconScanServiceOn(getActivity());
                        switchBtToggleOn();
                    }
                }
            });

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // register the receiver for incoming messages about nearby
        // beacons
        if (beaconFoundReceiver == null) {
            // Each receiver is created once and reused across later resume and pause cycles.
            beaconFoundReceiver = new BeaconFoundReceiver();
        }

        if (beaconExpiredReceiver == null) {
            beaconExpiredReceiver = new BeaconExpiredReceiver();
        }

        // The button shows on only when Bluetooth is present and enabled and BeaconClient reports
        // discovery as active; if either check fails it shows off. On the first resume the adapter
        // does not exist yet, so the refresh inside the switch method only picks an empty panel.
        if (isBluetoothAvailable() && BeaconClient.isDiscoveryActive()) {
            switchBtToggleOn();
        } else {
            switchBtToggleOff();
        }

        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.soldavan.adhawk.lib.action.BEACON_FOUND");
            intentFilter.addAction("com.soldavan.adhawk.lib.action.SERVICE_ACTIVE_CHANGE");

            // The expired receiver gets its own filter holding only the expiry action, while the
            // found receiver's filter above also takes service state changes.
            IntentFilter beaconExpirationFilter = new IntentFilter();
            beaconExpirationFilter.addAction("com.soldavan.adhawk.lib.action.BEACON_EXPIRED");
            // From Android 13 on they are registered unexported, so other apps' broadcasts do not
            // reach them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The RECEIVER_NOT_EXPORTED flag exists only from API level 33, so older versions
                // use the two-argument overload.
                getActivity().registerReceiver(beaconFoundReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                getActivity().registerReceiver(beaconExpiredReceiver, beaconExpirationFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(beaconFoundReceiver, intentFilter);
                getActivity().registerReceiver(beaconExpiredReceiver, beaconExpirationFilter);
            }
        }

        // The adapter is built once from the DAO's active beacons and kept across later resumes;
        // the refresh below then brings it in line with the DAO.
        if (nearbyBeaconAdapter == null) {
            nearbyBeaconAdapter = new NearbyBeaconAdapter(getActivity(), R.layout.nearby_beacon_card,
                    RevelDAO.getInstance(getContext()).getActiveBeacons());
            cardView.swapAdapter(nearbyBeaconAdapter, false);
        }

        showNearbyBeacons();

    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister the receiver for receiving beacon messages
        if (beaconFoundReceiver != null && getActivity() != null) {
            // Both receivers are registered in onResume whenever an activity is attached, so each
            // is unregistered here under the same condition.
            getActivity().unregisterReceiver(beaconFoundReceiver);
        }
        // unregister the receiver for receiving expired beacon messages
        if (beaconExpiredReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(beaconExpiredReceiver);
        }
    }

    /**
     * Resyncing compares only counts: if the adapter holds 2 beacons and the DAO reports 3, the
     * adapter is cleared, refilled with the 3 and redrawn; with equal non-zero counts the adapter
     * is just reattached to the list.
     */
    private void showNearbyBeacons() {
        RevelDAO db = RevelDAO.getInstance(getActivity());
        if (nearbyBeaconAdapter != null && nearbyBeaconAdapter.getItemCount() != db.getActiveBeacons().size()) {
            nearbyBeaconAdapter.clear();
            for (Beacon bcn : db.getActiveBeacons()) {
                nearbyBeaconAdapter.add(bcn);
            }
            nearbyBeaconAdapter.notifyDataSetChanged();
        } else if (nearbyBeaconAdapter != null && nearbyBeaconAdapter.getItemCount() > 0) {
            cardView.swapAdapter(nearbyBeaconAdapter, false);
            if (nearbyBeaconAdapter.getItemCount() != db.getActiveBeacons().size()) {
                nearbyBeaconAdapter.clear();
                for (Beacon bcn : db.getActiveBeacons()) {
                    nearbyBeaconAdapter.add(bcn);
                }
                nearbyBeaconAdapter.notifyDataSetChanged();
            }
        }

        // A non-empty list hides both panels; otherwise the panel shown follows blueToggle.
        if (nearbyBeaconAdapter != null && nearbyBeaconAdapter.getItemCount() > 0) {
            cardView.setVisibility(View.VISIBLE);
            discovery_on.setVisibility(View.INVISIBLE);
            discovery_off.setVisibility(View.INVISIBLE);
        } else if (blueToggle){
            discovery_on.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.INVISIBLE);
            discovery_off.setVisibility(View.INVISIBLE);
            discovery_on.invalidate();
        } else {
            discovery_off.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.INVISIBLE);
            discovery_on.setVisibility(View.INVISIBLE);
            discovery_off.invalidate();
        }
    }

    /**
     * Static so it needs no fragment instance; returns false both when the device has no Bluetooth
     * adapter and when the adapter is switched off.
     */
    public static boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * The flag is set before the refresh because showNearbyBeacons reads it to choose the empty
     * panel.
     */
    private void switchBtToggleOn(){
        fabBtToggle.setIcon(R.drawable.ic_bluetooth_searching_white_48dp);
        fabBtToggle.setColorNormalResId(R.color.colorPrimary);
        blueToggle = true;
        showNearbyBeacons();
    }

    private void switchBtToggleOff(){
        fabBtToggle.setIcon(R.drawable.ic_bluetooth_disabled_white_48dp);
        fabBtToggle.setColorNormalResId(R.color.floatingBtToggleNotAcive);
        blueToggle = false;
        showNearbyBeacons();
    }

    /**
     * Receive messages related to when nearby beacons are discovered
     */
    private class BeaconFoundReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.soldavan.adhawk.lib.action.BEACON_FOUND")) {
                    Bundle extras = intent.getExtras();
                    // A broadcast without the beacon bundle is ignored.
                    if (extras == null || extras.getBundle("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE") == null) {
                        return;
                    }
                    Bundle beaconBundle = extras.getBundle("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE");
                    // Setting the class loader lets the bundle rebuild the app's own Beacon
                    // Parcelable when it is read.
                    beaconBundle.setClassLoader(Beacon.class.getClassLoader());
                    final Beacon beacon = beaconBundle.getParcelable("com.soldavan.adhawk.lib.extra.BEACON");

                    // With no adapter yet, a new one is built straight from the DAO. Otherwise
                    // every active beacon is appended without clearing, and the count check in
                    // showNearbyBeacons rebuilds the list: an adapter holding 2 that gets 3
                    // appended has 5, which differs from the DAO's 3, so it is refilled with those
                    // 3.
                    if (nearbyBeaconAdapter == null && beacon != null) {
                        nearbyBeaconAdapter = new NearbyBeaconAdapter(getActivity(), R.layout.nearby_beacon_card,
                                RevelDAO.getInstance(context).getActiveBeacons());
                        cardView.swapAdapter(nearbyBeaconAdapter, false);
                    } else if (beacon != null) {
                        for (Beacon bcn : RevelDAO.getInstance(context).getActiveBeacons()) {
                            nearbyBeaconAdapter.add(bcn);
                        }
                    }

                    nearbyBeaconAdapter.notifyDataSetChanged();

                    showNearbyBeacons();

                    // Allow the message to show in the top bar for a
                    // full second before removing it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The handler posts to the main thread that runs onReceive; after 1000
                            // ms the notification whose id is the beacon's internal id is
                            // cancelled, and a null beacon leaves nothing to cancel.
                            if (beacon == null) {
                                return;
                            }
                            NotificationManager notificationManager = (NotificationManager)
                                    context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(beacon.getInternalId());
                        }
                    }, 1000);
                } else if (intent.getAction().equals("com.soldavan.adhawk.lib.action.SERVICE_ACTIVE_CHANGE")) {
                    // A service state change only triggers a refresh; the extras must be present
                    // but are not read.
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        showNearbyBeacons();
                    }
                }
            }
        }
    }

    /**
     * Receive messages related to when nearby beacons expire
     */
    private class BeaconExpiredReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.soldavan.adhawk.lib.action.BEACON_EXPIRED")) {
                    Bundle extras = intent.getExtras();
                    // A broadcast without the beacon bundle is ignored.
                    if (extras == null || extras.getBundle("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE") == null) {
                        return;
                    }
                    Bundle beaconBundle = extras.getBundle("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE");
                    beaconBundle.setClassLoader(Beacon.class.getClassLoader());
                    final Beacon beacon = beaconBundle.getParcelable("com.soldavan.adhawk.lib.extra.BEACON");

                    // On expiry the adapter is cleared and refilled from the DAO, so the list
                    // mirrors whatever the DAO still reports as active.
                    if (beacon != null) {
                        nearbyBeaconAdapter.clear();
                        for (Beacon bcn : RevelDAO.getInstance(context).getActiveBeacons()) {
                            nearbyBeaconAdapter.add(bcn);
                        }
                    }

                    nearbyBeaconAdapter.notifyDataSetChanged();

                    showNearbyBeacons();

                } else if (intent.getAction().equals("com.soldavan.adhawk.lib.action.SERVICE_ACTIVE_CHANGE")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        showNearbyBeacons();
                    }
                }
            }
        }
    }
}
