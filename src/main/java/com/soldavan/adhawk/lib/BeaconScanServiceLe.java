/*
 * Runs a background Bluetooth LE scan that turns advertisements into beacon activations. onCreate
 * prepares the adapter, the crash resolver, the client settings and the rescan runnable.
 * onStartCommand starts the first scan, and discover(true) then starts either a continuous
 * low-power scan on newer platforms or a repeating cycle of timed scan windows on older ones. Each
 * advertisement goes to processLeScan, which parses it, filters it by the client's regions,
 * smooths its RSSI per MAC address and activates stored beacons that come within their configured
 * distance. onDestroy stops scanning and turns Bluetooth off only if it was off when the service
 * was created.
 */
package com.soldavan.adhawk.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconScanServiceLe extends BeaconScanService {
	private static final String LOG_TAG = BeaconScanServiceLe.class.getSimpleName();

	private final Boolean LOG_ENABLED = false;
	private Handler discoverHandler;
	private Runnable discoverRun;
	private BluetoothAdapter bluetoothAdapter;
	private BeaconClient beaconClient;
	private Object leScanCallback;
	/**
	 * Records whether Bluetooth was already on at creation, so onDestroy leaves an adapter the
	 * user enabled running.
	 */
	private Boolean bluetoothAlreadyActive = false;
	private SharedPreferences prefs;
	private boolean started = false;
	private BluetoothCrashResolver bluetoothCrashResolver;
	/**
	 * Fixed for the device: true selects BluetoothLeScanner with a ScanCallback, false selects the
	 * adapter's startLeScan/stopLeScan pair with a LeScanCallback; both callbacks are cached in
	 * the single leScanCallback field.
	 */
	boolean useLeScanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	private BluetoothLeScanner scanner;
	private List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();

	public BeaconScanServiceLe() {
		// The two layouts differ only in their leading match bytes and share the same identifier
		// and power offsets; processLeScan tries them in this order and keeps the first one that
		// parses.
		beaconParsers
				.add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
		beaconParsers
		.add(new BeaconParser().setBeaconLayout("m:0-3=59000215,i:4-19,i:20-21,i:22-23,p:24-24"));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (LOG_ENABLED) Log.i(LOG_TAG, "service created");
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		getBluetoothAdapter();
		bluetoothCrashResolver = new BluetoothCrashResolver(this);
		bluetoothCrashResolver.start();
		if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
			if (LOG_ENABLED) Log.i(LOG_TAG, "bluetooth already on");
			bluetoothAlreadyActive = true;
		}
		beaconClient = BeaconClient.fromPreferences(this);
		// The handler and runnable must exist before onStartCommand, because discover uses the
		// handler on every call and reschedules itself through discoverRun.
		discoverHandler = new Handler();
		discoverRun = new Runnable() {
			@Override
			public void run() {
				discover(true);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (LOG_ENABLED) Log.i(LOG_TAG, "service started");
		// The started flag turns repeated start commands into no-ops, so only the first one
		// broadcasts the active status and starts scanning; START_STICKY asks the system to
		// recreate the service after it is killed.
		if (!started) {
			started = true;
			sendActiveStatusBroadcast(true);
			CheckBlueToothState();
			discover(true);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bluetoothCrashResolver.stop();
		discover(false);
		sendActiveStatusBroadcast(false);
		if (!bluetoothAlreadyActive && getBluetoothAdapter() != null) {
			if (LOG_ENABLED) Log.i(LOG_TAG, "bluetooth not already on, disabling");
			getBluetoothAdapter().disable();
		} else {
			if (LOG_ENABLED) Log.i(LOG_TAG, "bluetooth already on, not disabling");
		}
		if (LOG_ENABLED) Log.i(LOG_TAG, "service destroyed");
	}

	@SuppressLint("NewApi")
	private void discover(boolean enabled) {
		// Drops any pending rescan and legacy scan stop first, so repeated calls never stack scan
		// cycles and none restarts after the service is destroyed.
		discoverHandler.removeCallbacksAndMessages(null);
		if (getBluetoothAdapter() == null)
			return;
		// While the crash resolver is recovering, no scan starts and the attempt is retried after
		// the client's scan interval.
		if (enabled
				&& bluetoothCrashResolver.isRecoveryInProgress()) {
			discoverHandler.postDelayed(discoverRun, beaconClient.getScanInterval());
		} else if (enabled) {
			// The newer scanner runs until it is stopped and schedules no rescan; the empty filter
			// list lets every advertisement reach the callback.
			if (useLeScanner) {
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				if (scanner == null) {
					if (LOG_ENABLED) Log.d(LOG_TAG, "using Bluetooth Le scanner");
					scanner = getBluetoothAdapter().getBluetoothLeScanner();
					if (scanner == null) {
						if (LOG_ENABLED) Log.w(LOG_TAG, "Unable to get Le scanner");
						return;
					}
				}
				ScanSettings settings = new ScanSettings.Builder()
				        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
				        .build();
				scanner.startScan(filters, settings, (ScanCallback) getNewLeScanCallback());
			}
			else {
				// Legacy cycle: the scan starts now, stops after DEFAULT_SCAN_PERIOD, and
				// discoverRun restarts it after a further scan interval, so one full cycle lasts
				// the period plus the interval.
				discoverHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {							
							getBluetoothAdapter().stopLeScan((BluetoothAdapter.LeScanCallback) getLeScanCallback());
						} catch (Exception e) {
							if (LOG_ENABLED) Log.w(LOG_TAG, e);
						}
						discoverHandler.postDelayed(discoverRun, beaconClient.getScanInterval());
					}					
				}, IConstants.DEFAULT_SCAN_PERIOD);
				getBluetoothAdapter().startLeScan((BluetoothAdapter.LeScanCallback) getLeScanCallback());
			}
			if (LOG_ENABLED) Log.i(LOG_TAG, "enabled scanning...");
		} else {
			if (useLeScanner) {
				if (scanner == null) {
					if (LOG_ENABLED) Log.d(LOG_TAG, "using Le scanner");
					scanner = getBluetoothAdapter().getBluetoothLeScanner();
					if (scanner == null) {
						if (LOG_ENABLED) Log.w(LOG_TAG, "Unable to get Le scanner");
						return;
					}
				}
				// The stop call passes the same cached callback object that started the scan, and
				// the platform uses that object to identify which scan to stop.
				scanner.stopScan((ScanCallback) getNewLeScanCallback());
			}
			else {
				try {
					getBluetoothAdapter().stopLeScan((BluetoothAdapter.LeScanCallback) getLeScanCallback());				
				} catch (Exception e) {
					if (LOG_ENABLED) Log.w(LOG_TAG, e);
				}				
			}
			if (LOG_ENABLED) Log.i(LOG_TAG, "disabled scanning...");
		}
	}

	@Override
	protected BluetoothAdapter getBluetoothAdapter() {
		// The adapter is fetched once from BluetoothManager and then cached for the life of the
		// service.
		if (bluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		return bluetoothAdapter;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private Object getLeScanCallback() {
		if (leScanCallback == null) {
			leScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi,
						final byte[] scanRecord) {
					processLeScan(device, rssi, scanRecord);
					// Each legacy result is also reported to the crash resolver together with the
					// cached callback.
					bluetoothCrashResolver.notifyScannedDevice(device, (BluetoothAdapter.LeScanCallback) getLeScanCallback());
				}
			};
		}
		return leScanCallback;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private Object getNewLeScanCallback() {
		if (leScanCallback == null) {
			leScanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					processLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
				}
				
				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					// Batch results are handled one at a time, exactly like single results.
					for (ScanResult result : results) {
						processLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());		
					}
				}
				
				@Override
				public void onScanFailed(int errorCode) {
					if (LOG_ENABLED) Log.e(LOG_TAG, "Scan Failed");
				}
			};
		}
		return leScanCallback;
	}


	private void processLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// On one specific device model the reported RSSI is shifted down by 256, so a raw reading
		// of 200 becomes -56.
		if (Build.MODEL.equals("Lenovo B6000-F")) {
			rssi = -256 + rssi;
		}
		RevelDAO db = RevelDAO.getInstance(getApplicationContext());							
		BeaconParserResult parsed = null;
		// The first parser that returns a non-null result wins. If none matches, parsed stays
		// null, the region check below is skipped, and the scan still goes on to the MAC lookup.
		for (BeaconParser parser : beaconParsers) {
			parsed = parser.fromScanData(scanRecord, rssi, device);
			if (parsed != null)
				break;
		}
		if (parsed != null && beaconClient != null) {
			// ignore the scan when no region matches the parsed identifiers
			boolean matched = beaconClient.getRegions().isEmpty();
			for (Region region : beaconClient.getRegions()) {
				if (region.getUuid() != null && parsed.getIdentifiers().size() > 0 && !region.getUuid().equalsIgnoreCase((parsed.getIdentifiers().get(0)).toString())) {
					continue;
				}
				if (region.getMajor() > 0 && parsed.getIdentifiers().size() > 1 && region.getMajor() != (parsed.getIdentifiers().get(1)).toInt() ) {
					continue;
				}
				if (region.getMinor() > 0 && parsed.getIdentifiers().size() > 2 && region.getMinor() != (parsed.getIdentifiers().get(2)).toInt() ) {											
					continue;
				}
				matched = true;
				break;
			}
			if (!matched) {
				return;
			}
		}
		// Only beacons already stored under this MAC address and not marked disliked are tracked;
		// every other scan ends here.
		Beacon beacon = db.getBeaconByMacAddress(device.getAddress());		
		if (beacon != null && !beacon.getDisliked()) {					
			// The reading is added to this address's RSSI filter first, and the distance is
			// computed from the filter's smoothed value rather than from the single reading.
			getRssiFilter(device.getAddress()).addMeasurement(rssi);			                        
			double distance = getDistanceCalculator().calculateDistance(beacon.getCalibration(), getRssiFilter(device.getAddress()).calculateRssi());
			if (LOG_ENABLED) Log.d(LOG_TAG, "beacon detected mac=" + device.getAddress() + " RSSI=" + Math.abs(rssi) + " DIST=" + distance + " NAME=" + beacon.getName());							
			// A beacon counts as in range when the computed distance is at most its configured
			// distance. Farther readings change nothing, not even the expiration.
			if (beacon.getDistance() >= distance) {
				boolean activateBeacon = !beacon.isActive();
				// Only the change from inactive to active records the start time and calls
				// activateBeacon with the stored user tag, which may be null. Later in-range
				// readings only refresh the last-seen time and distance.
				if (activateBeacon) {
					beacon.setActive(true);
					beacon.setActiveTimeStart(Calendar.getInstance().getTimeInMillis());
				}
				beacon.setActiveTime(Calendar.getInstance().getTimeInMillis());
				beacon.setLastDistance(distance);
				db.updateBeacon(beacon);
				if (activateBeacon) {
					String userTag = prefs.getString("user_pref_tag", null);
					activateBeacon(beacon, userTag);
				}
				// The expiration is set on every in-range reading, repeats included.
				setBeaconExpiration(beacon);
			}
		}		
	}

}
