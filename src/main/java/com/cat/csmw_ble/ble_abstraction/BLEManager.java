/*
 * Wraps Android BLE scanning and one GATT connection in a process-wide singleton and passes
 * results on to DeviceDataHandler callbacks, one per service UUID. initialize must run before
 * anything else: it stores the context, registers the handler under its service UUID, gets the
 * adapter, sets up BluetoothLeService and registers three broadcast receivers once. Each scan adds
 * service UUIDs to scanProfileIDList and restarts the scanner with one filter per listed UUID; a
 * one-shot Timer can stop the scan after a set number of seconds. Scan results fill the
 * address-to-name and name-to-device maps that connect and disconnect look up by name. Connection,
 * data and error events come back as BluetoothLeService broadcasts to mGattUpdateReceiver, which
 * updates the shared state and calls the current handler.
 */
package com.cat.csmw_ble.ble_abstraction;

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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLEErrorConstants;
import com.cat.csmw_ble.public_api.BLEErrorObject;
import com.cat.csmw_ble.public_api.BLEManagerConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.SmartCanDeviceConstants;
import com.cat.csmw_ble.utility.SmartCanEnrollmentDeviceConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * State is split: the service, adapter, scan interval, manager state and connection state are
 * static, so they outlive closeAllConnection clearing the singleton, while the device maps, scan
 * list, handler map and receiver flag belong to the instance and start empty in a new one.
 */
public class BLEManager {

    private static final String TAG = BLEManager.class.getSimpleName() + ": ";

    /**
     * Maps a Bluetooth address to the name from its advertisement's scan record;
     * pushAdvertisementPacketToDeviceMap fills it and reads it back to turn a scan result into a
     * name.
     */
    private HashMap<String, String> hmapDeviceName_Addrs = new HashMap<String, String>();
    /**
     * Maps an advertised name to the BluetoothDevice last seen with it; connect and disconnect
     * find devices here, so a device can be connected only after a scan has seen it with a name.
     * Two devices that advertise the same name share one entry, and the later scan result wins.
     */
    private HashMap<String, BluetoothDevice> hmapDevice = new HashMap<String, BluetoothDevice>();

    private static BLEManager bleManagerObj = null; //Singleton instance
    Context _mContext; //Store the context
    private DeviceDataHandler mDeviceDataHandler;
    /**
     * connect sets this before the connection is attempted, even when the device then turns out to
     * be unknown; it is the name sent with every connection, RSSI and descriptor callback and the
     * name matched during a 133 retry.
     */
    private String connectedDeviceName; //Store the device alias of the connected device.

    private static BluetoothLeService mBluetoothLeService;
    private static BluetoothAdapter mBluetoothAdapter;

    /**
     * Keyed by upper-cased service UUID; each initialize call adds or replaces one entry, and
     * connect makes the entry for its uuid the current mDeviceDataHandler.
     */
    private HashMap<String, DeviceDataHandler> deviceDataHandlerMap = new HashMap<>(); //Handlers for all devices.
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Every service UUID currently scanned for; each start rebuilds the filters from the whole
     * list, so asking for one UUID keeps scanning for those added before until a stop method
     * removes them.
     */
    private ArrayList<String> scanProfileIDList = new ArrayList<>();
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Drives the 133 retry: connect sets CONNECTING, a disconnect with status 133 while CONNECTING
     * sets SETUPRETRY, the next scan result with the connected name sets RETRYING and reconnects,
     * a connected broadcast sets CONNECTED, and disconnect resets to INITIALIZED.
     */
    private static BLEManagerConnectionState managerState;
    /**
     * Records whether scanning was asked for; the Bluetooth STATE_ON branch restarts scanning only
     * when this is SCAN_ON, and its enum name is the string passed to scanStatusChanged.
     */
    private SCAN_STATE scanState = SCAN_STATE.SCAN_OFF;
    /**
     * Keeps the receivers registered once per instance; closeAllConnection clears it after
     * unregistering them.
     */
    private boolean isReceiverRegistered = false;

    /* Timer for scheduled Scan:*/
    TimerTask task;
    /**
     * Holds the last Timer from scanWithTimer; each call makes a new Timer and overwrites this
     * field, so only the latest timer can be cancelled through it.
     */
    Timer scanTimer;

    private long mScanPeriod;
    /**
     * Scan limit in seconds, kept across calls; zero means the scan runs until stopped. Bluetooth
     * turning back on and a plain disconnect both use it to arm the timer again.
     */
    private static long mScanTimeInterval = 0L;
    DeviceConstants deviceConstant;
    /**
     * Changed only by mGattUpdateReceiver on connected and disconnected broadcasts; connect and
     * stopMultipleDeviceScan refuse to act while it is CONNECTED.
     */
    private static BLEConnectionState bleConnectionState;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private enum SCAN_STATE {
        SCAN_ON, SCAN_OFF;
    }

    private BLEManager() {
    }

    /**
     * Creates the instance on first use; after closeAllConnection clears it, the next call builds
     * a fresh one with empty maps and no receivers, which then needs initialize again.
     */
    public static BLEManager getInstance() {
        if (bleManagerObj == null) {
            bleManagerObj = new BLEManager();
        }

        return bleManagerObj;
    }

    /**
     * Swaps in the device constants for the profile and, only while a scan is on, restarts
     * scanning for that profile ID. stopScan(SmartCAN) first removes both SmartCAN UUIDs from the
     * list. The old interval then arms a new timer, and startScheduledScan runs with 0, which sets
     * the stored interval to zero and arms no second timer.
     */
    public void setProfileID(String ProfileID) {
        deviceConstant = DeviceConstants.getDeviceConstantsFromProfileID(ProfileID);
        if (scanState == SCAN_STATE.SCAN_ON) {
            stopScan(BLESupportedDevices.SmartCAN);
            if (mScanTimeInterval != 0) {
                scanWithTimer(mScanTimeInterval);
            }
            // The profile ID is passed on as a service UUID string, so it must be in UUID form for
            // the scan filter that startScan builds from it.
            this.startScheduledScan(ProfileID, 0);
        }
    }

    /***
     * Bind the connection with the Bluetooth Service.
     * @param mContext    Context
     * @param deviceDataHandler  DeviceDataHandler
     */
    @TargetApi(18)
    public void initialize(Context mContext, DeviceDataHandler deviceDataHandler, DeviceConstants mDeviceConstant) {
        // Any exception during setup is logged and swallowed, so a failed initialize leaves only
        // the fields set before the failure.
        try {
            Logger.addRecordToLog(TAG + "initialize   mContext - " + mContext + " deviceDataHandler - " + deviceDataHandler + " mDeviceConstant- " + mDeviceConstant);

            this._mContext = mContext;
            this.deviceConstant = mDeviceConstant;
            managerState = BLEManagerConnectionState.INITIALIZED;

            // Upper-cased so that connect and advertisement dispatch, which upper-case their UUIDs
            // too, find it; calling again with the same service UUID replaces the earlier handler.
            deviceDataHandlerMap.put(mDeviceConstant.getSERVICE_UUID().toUpperCase(), deviceDataHandler);

            // The handler from the latest initialize receives scan, Bluetooth, GPS and GATT events
            // until connect selects a handler by UUID.
            this.mDeviceDataHandler = deviceDataHandler;

            final BluetoothManager bluetoothManager =
                    (BluetoothManager) _mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // A new BluetoothLeService is made and then replaced by what its getService returns;
            // that returned object is the one given the context and used from here on.
            mBluetoothLeService = new BluetoothLeService();
            mBluetoothLeService = mBluetoothLeService.getService();

            mBluetoothLeService.initialize(this._mContext);

            // initialize runs once per device type: the receivers are registered on the first call
            // only, or every broadcast would reach them once per registration.
            if (!isReceiverRegistered) {
                this._mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

                // Register for system Bluetooth events
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                this._mContext.registerReceiver(mReceiver, filter);

                // Location provider changes go to gpsStatusReceiver, which reports only when GPS
                // becomes disabled.
                this._mContext.registerReceiver(gpsStatusReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                isReceiverRegistered = true;
            }

        } catch (Exception e) {
            Logger.addRecordToLog(TAG + "initialize  " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Method to start scheduled scanning of the BLE peripheral.
     *
     * @param ServiceUUID       String - Profile ID or Service Profile unique identification
     * @param ScanTimeInterval long - Time interval to be set
     */

    public void startScheduledScan(String ServiceUUID, long ScanTimeInterval) {

        Logger.addRecordToLog(TAG + "initialize   uuid - " + ServiceUUID + " scanTimeInterval - " + ScanTimeInterval);
        // Both fields hold the limit in seconds; with zero no timer is armed and the scan runs
        // until a stop method or a disconnect of the adapter ends it.
        mScanTimeInterval = ScanTimeInterval;
        mScanPeriod = ScanTimeInterval;

        if (ScanTimeInterval != 0) {
            scanWithTimer(mScanTimeInterval);
        }

        // Set before startScan runs, and kept even when no scanner is available; the handler then
        // hears the new state.
        scanState = SCAN_STATE.SCAN_ON;

        this.startScan(ServiceUUID);
        this.mDeviceDataHandler.scanStatusChanged(scanState.toString());
    }

    /**
     * Works like startScheduledScan but adds several service UUIDs, so the scanner restarts once
     * for all of them.
     */
    public void startMultipleDeviceScheduledScan(ArrayList<String> ServiceUUID, long ScanTimeInterval) {

        Logger.addRecordToLog(TAG + "initialize   uuid - " + ServiceUUID + " scanTimeInterval - " + ScanTimeInterval);
        mScanTimeInterval = ScanTimeInterval;
        mScanPeriod = ScanTimeInterval;

        if (ScanTimeInterval != 0) {
            scanWithTimer(mScanTimeInterval);
        }

        scanState = SCAN_STATE.SCAN_ON;

        this.startMultipleDeviceScan(ServiceUUID);
        this.mDeviceDataHandler.scanStatusChanged(scanState.toString());
    }

    public void setmDeviceDataHandler(DeviceDataHandler deviceDataHandler) {
        this.mDeviceDataHandler = deviceDataHandler;
    }

    /**
     * Adds uuid to the scan list if it is missing, then restarts the scanner in low-latency mode
     * with one service-UUID filter for each listed UUID. Example: startScan(A) and then
     * startScan(B) give filters [A, B], and results for either arrive on mScanCallback.
     */
    @TargetApi(21)
    public void startScan(String uuid) {

        List<ScanFilter> filters;

        Logger.addRecordToLog(TAG + "::startScan  :: --------------Scanning for :: " + uuid + "------------");

        if (!scanProfileIDList.contains(uuid)) {
            scanProfileIDList.add(uuid);
        }

        // getBluetoothLeScanner returns null while Bluetooth is off, so the start below is skipped
        // then, although the UUID stays listed.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        filters = new ArrayList<ScanFilter>();
        ScanFilter filter;
        Iterator<String> itr = scanProfileIDList.iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            Logger.addRecordToLog(TAG + " Key - " + key);
            // Each listed entry must be a UUID string; ParcelUuid.fromString throws for any other
            // format, and nothing here catches that exception.
            filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(key)).build();
            filters.add(filter);
        }

        if (mBluetoothLeScanner != null) {
            // The shared callback is stopped before it is registered again; starting a callback
            // that is already scanning fails with onScanFailed instead of picking up the new
            // filters.
            mBluetoothLeScanner.stopScan(mScanCallback);
            mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
        }
    }


    @TargetApi(21)
    public void startMultipleDeviceScan(ArrayList<String> uuid) {

        List<ScanFilter> filters;

        Logger.addRecordToLog(TAG + "::startScan  :: --------------Scanning for :: " + uuid.size() + "------------");
        // Only the UUIDs not yet listed are appended, so one remove in a stop method drops each.
        for (String id : uuid) {
            if (!scanProfileIDList.contains(id)) {
                scanProfileIDList.add(id);
            }
        }

        // As in startScan, this is null while the adapter is off, and the restart below is then
        // skipped.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        filters = new ArrayList<ScanFilter>();
        ScanFilter filter;
        Iterator<String> itr = scanProfileIDList.iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            Logger.addRecordToLog(TAG + " Key - " + key);
            filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(key)).build();
            filters.add(filter);
        }

        if (mBluetoothLeScanner != null) {
            mBluetoothLeScanner.stopScan(mScanCallback);
            mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
        }
    }

    /**
     * Arms a one-shot Timer that calls stopScan() after the interval in seconds; example: 30 gives
     * a delay of 30000 ms. The task runs on the Timer's own thread, not the main thread.
     */
    private void scanWithTimer(final long ScanTimeInterval) {
        Logger.addRecordToLog(TAG + "::startScan  :: --------------Scanning for :: " + ScanTimeInterval + "------------");
        task = new TimerTask() {
            public void run() {
                Logger.addRecordToLog(TAG + " Stopping scheduled Scan ****************************");
                // With a zero interval the task does nothing; this matters after a disconnect,
                // which arms the timer even when the stored interval is zero, so that timer fires
                // at once with no effect.
                if (ScanTimeInterval != 0) {
                    stopScan();
                }
            }

        };
        scanTimer = new Timer();

        // A negative interval gives a negative delay, which Timer.schedule rejects; the exception
        // is only printed and no timer is left armed.
        try {
            // Interval is given in seconds
            scanTimer.schedule(task, ScanTimeInterval * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //BroadcastReceiver on Bluetooth state changes
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles adapter state changes: stopping the scan callback when Bluetooth turns off,
        // restarting the scan when it comes on, and reporting when it is off.
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                Logger.addRecordToLog(TAG + "mReceiver  onReceive:  context - " + context + " intent - " + intent + " intent Action- " + intent.getAction());
                final String action = intent.getAction();
                // The Handler is bound to the looper of the thread running onReceive, which is the
                // main thread for a receiver registered without a handler, so the delayed runnable
                // runs there.
                final Handler handler = new Handler();

                // Stops the scan callback and reports scanState without setting it to SCAN_OFF, so
                // a scan that was on is restarted by the later STATE_ON broadcast.
                final Runnable stopScanRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if (mBluetoothLeScanner != null && mScanCallback != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                try {
                                    // stopScan can throw IllegalStateException once the adapter is
                                    // no longer on; catching it lets the status report below still
                                    // run.
                                    mBluetoothLeScanner.stopScan(mScanCallback);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                            Logger.addRecordToLog(TAG + "mReceiver  onReceive:BL Adapter state changes to turnng off  scanState - "+ scanState.toString());
                            mDeviceDataHandler.scanStatusChanged(scanState.toString());                        }
                    }
                };


                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra gives BluetoothAdapter.ERROR, which matches no case, so
                    // nothing happens.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.addRecordToLog(TAG + "mReceiver  onReceive: BluetoothAdapterState turning off.");
                            // On Android O and later, turning off with a live connection closes
                            // the GATT service and sends itself a disconnected broadcast so that
                            // mGattUpdateReceiver reports DISCONNECTED; the scan callback is
                            // stopped one second later whether or not a device was connected.
                            // Below O this state is only logged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (bleConnectionState == BLEConnectionState.CONNECTED) {
                                    Intent intentObj = new Intent(BluetoothLeService.ACTION_GATT_DISCONNECTED);
                                    // STATE 0 is not 133, so mGattUpdateReceiver takes the plain
                                    // disconnect branch rather than the retry path.
                                    intentObj.putExtra("STATE", 0);
                                    Logger.addRecordToLog(TAG + "mReceiver  onReceive: disconnecting BT service for state turning off for version 8.1 and up.");
                                    mBluetoothLeService.close();
                                    _mContext.sendBroadcast(intentObj);
                                    handler.postDelayed(stopScanRunnable, 1000);
                                } else {
                                    handler.postDelayed(stopScanRunnable, 1000);
                                }
                            } else {
                                Logger.addRecordToLog(TAG + " versions below O doesn't require bluetooth state check");
                            }
                            break;

                        case BluetoothAdapter.STATE_ON:
                            // Restarts a scan that was on: arms the timer again, falls back to the
                            // constants for the device type when none were set, and scans for that
                            // UUID; UUIDs listed before are kept, since startScan rebuilds the
                            // filters from the whole list.
                            if (scanState == SCAN_STATE.SCAN_ON) {
                                if (mScanTimeInterval != 0) {
                                    scanWithTimer(mScanTimeInterval);
                                }
                                if (deviceConstant == null) {
                                    deviceConstant = DeviceConstants.getDeviceConstantsFromDeviceType();
                                }
                                startScan(deviceConstant.getSERVICE_UUID());
                            }
                            break;

                        case BluetoothAdapter.STATE_OFF:
                            if (scanTimer != null) {  //Cancel the timer only if there is scheduled Scan.
                                scanTimer.cancel();
                            }
                            Logger.addRecordToLog(TAG + "mReceiver  onReceive: BluetoothAdapterState off.");
                            // Code 1111 becomes ERR_INIT_FAILED_BT_PERMISSION with
                            // BLUETOOTH_DISABLED in createErrorJSONObject.
                            mDeviceDataHandler.bleStatusChanged(createErrorJSONObject(1111));
                            break;
                    }
                }

            } catch (Exception e) {

                // Any failure in the handling above is only logged, so a broadcast that throws
                // leaves the scan and connection state as they were.
                Logger.addRecordToLog(TAG + "mReceiver  onReceive: " + e.getMessage());
            }
        }
    };

    // GPS States Receiver
    private final BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            onGpsStatusChanged(isGPSEnabled);
        }

        private void onGpsStatusChanged(boolean isenable) {
            if (!isenable) {
                mDeviceDataHandler.locationPermissionStatusChanged(createErrorJSONObject(1112));
            }
        }

    };

    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        @SuppressLint({"NewApi", "LongLogTag"})
        public void onScanResult(int callbackType, ScanResult result) {

            try {
                Logger.addRecordToLog(TAG + " onScanResult: callbackType -" + callbackType + "result -" + result);

                Logger.addRecordToLog("------------------------------------------------------------------------");
                if (connectedDeviceName == null) {
                    Logger.addRecordToLog(TAG + "onScanResult:   Name ::" + result.getScanRecord().getDeviceName() + " State == " + String.valueOf(managerState) + " Connected device :: " + connectedDeviceName);
                    Logger.addRecordToLog(TAG + " Name ::" + result.getScanRecord().getDeviceName() + " State== " + String.valueOf(managerState) + " Connected:: " + connectedDeviceName);
                }
                // During SETUPRETRY, a result carrying the name of the device that just failed
                // ends the wait: the state moves to RETRYING so later results do not reconnect
                // again, and the service connects to the address stored under that name. Any other
                // result is stored as usual.
                if (managerState == BLEManagerConnectionState.SETUPRETRY) {
                    if (result.getScanRecord().getDeviceName() != null && result.getScanRecord().getDeviceName().equals(connectedDeviceName)) {
                        managerState = BLEManagerConnectionState.RETRYING;
                        Logger.addRecordToLog(TAG + "Retry to connect to a device where 133 was received :: " + connectedDeviceName);
                        if (mBluetoothLeService != null)
                            mBluetoothLeService.connect(hmapDevice.get(connectedDeviceName).getAddress());
                    } else {
                        Logger.addRecordToLog(TAG + " onScanResult: Device name Not matching.");
                        pushAdvertisementPacketToDeviceMap(result);
                    }
                } else {
                    pushAdvertisementPacketToDeviceMap(result);
                }

            } catch (Exception e) {
                Logger.addRecordToLog(TAG + " onScanResult: " + e.getMessage() + ":" + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        // All three branches below do the same thing: they store the scan-record name under the
        // address only when both the device's own name and the scan-record name are non-null, and
        // otherwise keep any name stored earlier. A known name then puts the device into
        // hmapDevice and forwards the advertisement to the handler for its first service UUID.
        private void pushAdvertisementPacketToDeviceMap(ScanResult result) {
            Logger.addRecordToLog(TAG + " onScanResult: add scanned device to data structure");
            if (hmapDeviceName_Addrs.size() != 0) {
                if (hmapDeviceName_Addrs.get(result.getDevice().getAddress()) == null) {  //If device doesn't exist.
                    if (result.getDevice().getName() != null && result.getScanRecord().getDeviceName() != null) {
                        hmapDeviceName_Addrs.put(result.getDevice().getAddress(), result.getScanRecord().getDeviceName());//add the device name
                    }
                } else {   //If device exist.
                    if (result.getDevice().getName() != null && result.getScanRecord().getDeviceName() != null) {
                        hmapDeviceName_Addrs.put(result.getDevice().getAddress(), result.getScanRecord().getDeviceName());//add the device name
                    }
                }
            } else {  //If map size is 0.
                if (result.getDevice().getName() != null && result.getScanRecord().getDeviceName() != null) {
                    hmapDeviceName_Addrs.put(result.getDevice().getAddress(), result.getScanRecord().getDeviceName());//add the device name
                }
            }

            // A device whose name was never seen is left out of hmapDevice and of handler
            // dispatch, so connect cannot reach it by name.
            if (hmapDeviceName_Addrs.get(result.getDevice().getAddress()) != null) { //Push the device into device map only if we have name for it.
                Logger.addRecordToLog(TAG + result);
                hmapDevice.put(hmapDeviceName_Addrs.get(result.getDevice().getAddress()), result.getDevice());

                // Only the first advertised service UUID chooses the handler; ParcelUuid.toString
                // gives the same text as its UUID, so both lookups use one key. The
                // manufacturer-specific data under the key shown is passed as is, or null when the
                // advertisement has none under it.
                if (deviceDataHandlerMap.containsKey(result.getScanRecord().getServiceUuids().get(0).getUuid().toString().toUpperCase())) {
                    deviceDataHandlerMap.get(result.getScanRecord().getServiceUuids().get(0).toString().toUpperCase()).onReceiveAdvertisement(hmapDeviceName_Addrs.get(result.getDevice().getAddress()), result.getScanRecord().getManufacturerSpecificData().get(483), result.getRssi());
                }
            }
        }


        // Each batched result is only logged; nothing reaches the device maps or the handlers from
        // this path.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            Iterator<ScanResult> i = results.iterator();

            while (i.hasNext()) {

                ScanResult innerResult = i.next();

                try {
                    Logger.addRecordToLog(TAG + " onBatchScanResults: Results - " + innerResult);
                } catch (Exception e) {
                    Logger.addRecordToLog(TAG + " onScanResult: " + e.getMessage());
                }
            }
        }

        // A failure is only logged; scanState stays SCAN_ON and the handler is not told.
        @Override
        public void onScanFailed(int errorCode) {
            Logger.addRecordToLog(TAG + "onScanFailed Error Code: " + errorCode);
        }
    };


    /**
     * Turns BluetoothLeService broadcasts into state changes and calls on the current
     * mDeviceDataHandler; only the actions in makeGattUpdateIntentFilter arrive here.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.addRecordToLog(TAG + " mGattUpdateReceiver: onReceive: context -"+ context+"intent -"+intent.getAction());
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

                managerState = BLEManagerConnectionState.CONNECTED;
                Logger.addRecordToLog(TAG + " mGattUpdateReceiver: onReceive: Connected");
                Logger.addRecordToLog(TAG + " Connected");
                bleConnectionState = BLEConnectionState.CONNECTED;
                Logger.addRecordToLog(TAG + " Stopping scan timer----------------");
                // Cancelling the timer drops the pending scheduled stop; the scan itself is not
                // stopped here.
                if (scanTimer != null) {
                    scanTimer.cancel();
                }
                mDeviceDataHandler.ConnectionStatusChanged(connectedDeviceName, bleConnectionState, null);

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {

                // The GATT status travels in the STATE extra; a missing extra gives 0.
                final int e = intent.getIntExtra("STATE", 0);
                // Status 133 while connecting does not reach the handler: the receiver thread
                // sleeps one second, then SETUPRETRY waits for onScanResult to see the same name
                // and reconnect, which can happen only while a scan is still running.
                if (e == 133 && managerState == BLEManagerConnectionState.CONNECTING) {
                    try {
                        Thread.sleep(1000, 0);
                    } catch (InterruptedException i) {
                        Logger.addRecordToLog(TAG + i.getMessage());
                    }
                    Logger.addRecordToLog(TAG + " mGattUpdateReceiver: onReceive: GAT error 133. Retrying");
                    Logger.addRecordToLog(TAG + " GAT error 133. Retrying");
                    managerState = BLEManagerConnectionState.SETUPRETRY;

                } else {
                    Logger.addRecordToLog(TAG + " mGattUpdateReceiver: onReceive: Disconnected");
                    bleConnectionState = BLEConnectionState.DISCONNECTED;
                    // The status becomes the error object, for example 8 gives ERR_CONN_FAILED
                    // with GATT_CONN_TIMEOUT and 133 outside CONNECTING gives GATT_ERROR; 0 and
                    // any unmapped status give an empty JSONObject.
                    mDeviceDataHandler.ConnectionStatusChanged(connectedDeviceName, bleConnectionState, createErrorJSONObject(e));
                    Logger.addRecordToLog(TAG + " Disconnected");
                    // Arms the timer with the stored interval even when it is zero, in which case
                    // the task runs at once and does nothing.
                    scanWithTimer(mScanTimeInterval);

                }

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Logger.addRecordToLog(TAG + " mGattUpdateReceiver: onReceive:  ACTION_GATT_SERVICES_DISCOVERED");

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                Logger.addRecordToLog(TAG + " mGattUpdateReceiver: onReceive:  ACTION_DATA_AVAILABLE");
                // The extra is passed to the handler as it comes, null if the broadcast lacks it.
                NotificationData notificationData = intent.getParcelableExtra("VERIFICATION_EXTRA_DATA");
                mDeviceDataHandler.receivedNotificationData(notificationData);

            } else if (BluetoothLeService.EXTRA_DATA.equals(action)) {
                Logger.addRecordToLog(TAG + " mGattUpdateReceiver: onReceive:  EXTRA_DATA");
                // A missing RSSI extra is reported as 0.
                final int rssiVal = intent.getIntExtra("RSSI_VALUE", 0);
                Logger.addRecordToLog(TAG + " onReadRemoteRssi received: " + rssiVal);
                mDeviceDataHandler.receivedRSSIValue(connectedDeviceName, rssiVal);

            } else if (BluetoothLeService.ACTION_NOTIFY_ERROR.equals(action)) {
                Logger.addRecordToLog(TAG + " mGattUpdateReceiver: onReceive:  ACTION_NOTIFY_ERROR");
                Logger.addRecordToLog(TAG + " Notify errror received: ");
                String errStr = intent.getStringExtra("ErrorString");
                // Only the string ERR_BLE_REQUEST_FAILED, in any letter case, maps to 1132; any
                // other string, or none, is reported as 1124 (ERR_SERVICE_NOT_FOUND).
                if (errStr != null && errStr.equalsIgnoreCase("ERR_BLE_REQUEST_FAILED")) {
                    mDeviceDataHandler.reportError(createErrorJSONObject(1132));
                } else {
                    mDeviceDataHandler.reportError(createErrorJSONObject(1124));
                }

            } else if (BluetoothLeService.DESCRPTOR_WRITE_COMPLETE.equals(action)) {
                Logger.addRecordToLog(TAG + " mGattUpdateReceiver: onReceive:  DESCRPTOR_WRITE_COMPLETE");
                String characteristicUUID_descriptorWrite = intent.getStringExtra("Descriptor_Characteristic");
                int descriptorWriteStatus = intent.getIntExtra("STATE", 0);

                Logger.addRecordToLog(TAG + " DESCRPTOR_WRITE_COMPLETE received: " + characteristicUUID_descriptorWrite);
                // The write status is passed on unchanged, with no error object.
                mDeviceDataHandler.onCompletedDescriptorWrite(connectedDeviceName, characteristicUUID_descriptorWrite, descriptorWriteStatus, null);

            }
        }
    };

    /**
     * Lists the seven actions mGattUpdateReceiver handles; a new branch there needs its action
     * added here too, or its broadcasts never arrive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        Logger.addRecordToLog(TAG + " makeGattUpdateIntentFilter: Adding intent filters");
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.EXTRA_DATA);
        intentFilter.addAction(BluetoothLeService.ACTION_NOTIFY_ERROR);
        intentFilter.addAction(BluetoothLeService.DESCRPTOR_WRITE_COMPLETE);

        return intentFilter;
    }

    /**
     * Turns an internal or GATT status code into an error object through BLEErrorObject. Example:
     * 1111 gives ERR_INIT_FAILED_BT_PERMISSION with BLUETOOTH_DISABLED; a code with no case gives
     * a new empty JSONObject.
     */
    public JSONObject createErrorJSONObject(int e) {
        Logger.addRecordToLog(TAG + " createErrorJSONObject: status- " + e);
        JSONObject errObj = new JSONObject();
        switch (e) {
            case 1:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_ALREADY_SCANNING,
                        null);
                break;

            case 2:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_DEVICE_ALREADY_CONNECTED,
                        null);
                break;

            case 3:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_DEVICE_NOT_FOUND,
                        null);

                break;

            case 8:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED,
                        BLEErrorConstants.GATT_CONN_TIMEOUT);
                break;

            case 19:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_AUTHENTICATION_FAILED,
                        BLEErrorConstants.GATT_CONN_TERMINATE_PEER_USER);
                break;

            case 22:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED,
                        BLEErrorConstants.GATT_CONN_TERMINATE_LOCAL_HOST);
                break;

            case 129:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED,
                        BLEErrorConstants.GATT_INTERNAL_ERROR);
                break;

            case 130:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED,
                        BLEErrorConstants.GATT_WRONG_STATE);
                break;

            case 132:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED,
                        BLEErrorConstants.GATT_BUSY);
                break;

            case 133:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED,
                        BLEErrorConstants.GATT_ERROR);
                break;

            case 1111:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INIT_FAILED_BT_PERMISSION,
                        BLEErrorConstants.BLUETOOTH_DISABLED);
                break;

            case 1112:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INIT_FAILED_LOC_PERMISSION,
                        BLEErrorConstants.LOCATION_DISABLED);
                break;

            case 1113:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_NO_NOTIFY_RECVD,
                        null);
                break;

            case 1123:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_WRITE_BUSY,
                        null);
                break;

            case 1124:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_SERVICE_NOT_FOUND,
                        null);
                break;

            case 1125:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_NO_SELF_DELETE,
                        null);
                break;

            case 1126:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_NO_OTHER_ADMIN,
                        null);
                break;

            case 1127:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_NOT_ADMIN,
                        null);
                break;

            case 1128:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_DUPLICATED,
                        null);
                break;

            case 1129:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_DELETED,
                        null);
                break;

            case 1130:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_SERIAL_MDID_ROLE_RSP_INVALID,
                        null);
                break;

            case 1131:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_SERIAL_MDID_ROLE_RSP_TIMEOUT,
                        null);
                break;

            case 1132:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_REQUEST_FAILED,
                        null);
                break;

            case 1133:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_OPERATION_NOT_PERMITTED,
                        null);
                break;

            case 1134:
                errObj = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INVALID_INPUT,
                        null);
        }
        return errObj;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param mDeviceName The name of the destination device that
     *                    we are trying to connect to.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously.
     */

    public boolean connect(final String mDeviceName, final String uuid) {
        // Starts a connection by advertised name and returns only whether the service accepted the
        // request; the outcome arrives later as a broadcast. uuid must be one given to initialize,
        // because its handler is read straight from deviceDataHandlerMap. While a device is
        // connected, error 2 (ERR_DEVICE_ALREADY_CONNECTED) goes to that handler instead.
        boolean isConnectionTriggered = false;
        Logger.addRecordToLog(TAG + " connect: mDeviceName- " + mDeviceName + "uuid- " + uuid);
        // Locking on the class makes concurrent connect calls run one after another, so their
        // checks and updates of the shared state do not interleave.
        synchronized (BLEManager.class) {
            if (bleConnectionState == BLEConnectionState.CONNECTED) {
                Logger.addRecordToLog(TAG + " Already Connected.. ERR_DEVICE_ALREADY_CONNECTED------");
                Logger.addRecordToLog(TAG + " connect: Already Connected.. ERR_DEVICE_ALREADY_CONNECTED");
                deviceDataHandlerMap.get(uuid.toUpperCase()).reportError(createErrorJSONObject(2));
            } else {
                // CONNECTING and the name are set before the device lookup, so they stay set even
                // when the name is unknown.
                managerState = BLEManagerConnectionState.CONNECTING;
                Logger.addRecordToLog(" BLEManager - connect " + mDeviceName);
                connectedDeviceName = mDeviceName;
                if (mBluetoothLeService != null) {
                    BluetoothDevice mDevice = hmapDevice.get(mDeviceName);
                    if (mDevice == null || bleConnectionState == BLEConnectionState.CONNECTED) {
                        Logger.addRecordToLog(TAG + " error-------ERR_DEVICE_NOT_FOUND");
                        // The not-found error goes to the current handler, because the switch to
                        // the uuid's handler happens only in the branch below.
                        mDeviceDataHandler.reportError(createErrorJSONObject(3));
                    } else {
                        // From here on every GATT event is reported to the handler registered for
                        // this service UUID.
                        mDeviceDataHandler = deviceDataHandlerMap.get(uuid.toUpperCase());

                        boolean result = mBluetoothLeService.connect(mDevice.getAddress());
                        Logger.addRecordToLog(TAG + "Connect request result=" + result);
                        isConnectionTriggered = result;

                    }
                } else {
                    Logger.addRecordToLog(TAG + " connect: mBluetoothLeService is null.");
                }

            }
        }
        return isConnectionTriggered;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously.
     *
     * @param mDeviceName String, name of the Bluetooth device.
     */
    public boolean disconnect(final String mDeviceName) {
        // Asks the service to drop its connection when the name is known and reports error 3 when
        // it is not; it returns true in every case. Resetting managerState to INITIALIZED keeps a
        // later 133 status from starting the retry path, while bleConnectionState changes only
        // when the disconnected broadcast arrives.
        Logger.addRecordToLog(TAG + " disconnect: mDeviceName- " + mDeviceName);

        if (mBluetoothLeService != null) {
            final BluetoothDevice mDevice = hmapDevice.get(mDeviceName);
            if (mDevice != null) {
                mBluetoothLeService.disconnect();
                managerState = BLEManagerConnectionState.INITIALIZED;
            } else {
                mDeviceDataHandler.reportError(createErrorJSONObject(3));
            }
        }
        return true;
    }


    public boolean writeData(String serviceUUID, String characteristicUUID, byte[] value) {
        Logger.addRecordToLog(TAG + " writeData: serviceUUID- " + serviceUUID + "characteristicUUID- " + characteristicUUID + "serviceUUID- " + Arrays.toString(value));
        // Passes straight to the service, so initialize must have set mBluetoothLeService first,
        // and the result is whatever the service returns.
        return mBluetoothLeService.writeCharacteristic(serviceUUID, characteristicUUID, value);
    }

    public byte[] readData(String serviceUUID, String characteristicUUID) {
        Logger.addRecordToLog(TAG + " readData: serviceUUID- " + serviceUUID + "characteristicUUID- " + characteristicUUID);
        return mBluetoothLeService.readCharacteristic(serviceUUID, characteristicUUID);
    }

    public void setCharacteristicNotification(String serviceUUID, String characteristicUUID, boolean enabled) {
        Logger.addRecordToLog(TAG + " setCharacteristicNotification: serviceUUID- " + serviceUUID + "characteristicUUID- " + characteristicUUID + "enabled- " + enabled);
        // Notification data later arrives as ACTION_DATA_AVAILABLE and reaches the handler through
        // mGattUpdateReceiver.
        mBluetoothLeService.setCharacteristicNotification(serviceUUID, characteristicUUID, enabled);
    }

    public void enableHighPriorityConnection(boolean isHighPriority) {
        // Passes straight to the service without the null check readRemoteRssi makes.
        mBluetoothLeService.enableHighPriorityConnection(isHighPriority);
    }

    /**
     * Read RSSI Value
     */
    public void readRemoteRssi() {
        Logger.addRecordToLog(TAG + " readRemoteRssi: ");
        if (mBluetoothLeService != null) {
            // The value arrives later as an EXTRA_DATA broadcast, which mGattUpdateReceiver
            // forwards with the connected name.
            mBluetoothLeService.readRemoteRssi();
        }
    }

    /**
     * Stop scan
     */
    public void stopScan() {

        // Stops scanning for every listed UUID but keeps the list, so a later start scans for them
        // again. It acts only after a start has obtained a scanner; with the adapter off it
        // reports error 1111 instead of stopping the callback. The scan timer calls this method.
        Logger.addRecordToLog(TAG + " stopScan: ");

        if (mBluetoothLeScanner != null && mScanCallback != null) {
            Logger.addRecordToLog(TAG + " scanning stopped ----- ");
            scanState = SCAN_STATE.SCAN_OFF;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            } else {
                mDeviceDataHandler.reportError(createErrorJSONObject(1111));
            }
            mDeviceDataHandler.scanStatusChanged(scanState.toString());
        }
    }

    /**
     * Stop scan
     */
    public void stopScan(BLESupportedDevices bleSupportedDevices) {

        // Stops the scan, removes the UUIDs that belong to the given device type and, if others
        // remain, scans again for them. SmartCAN removes both its normal and its enrollment UUID.
        // Example: list [SmartCAN, X]; stopping SmartCAN leaves [X], startScan(X) runs and the
        // reported state is SCAN_ON.
        Logger.addRecordToLog(TAG + " stopScan: ");

        if (mBluetoothLeScanner != null && mScanCallback != null) {
            Logger.addRecordToLog(TAG + " scanning stopped ----- ");
            scanState = SCAN_STATE.SCAN_OFF;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            } else {
                mDeviceDataHandler.reportError(createErrorJSONObject(1111));
            }
            if (scanProfileIDList == null) {
                mDeviceDataHandler.scanStatusChanged(scanState.toString());
                return;
            }
            if (bleSupportedDevices == BLESupportedDevices.SmartCAN) {
                SmartCanEnrollmentDeviceConstant smartCanEnrollmentDeviceConstant = new SmartCanEnrollmentDeviceConstant();
                scanProfileIDList.remove(smartCanEnrollmentDeviceConstant.getSERVICE_UUID());
                SmartCanDeviceConstants smartCanDeviceConstant = new SmartCanDeviceConstants();
                scanProfileIDList.remove(smartCanDeviceConstant.getSERVICE_UUID());
            } else {
                 // Non-SmartCAN types map to a single service UUID through DeviceConstants; a UUID
                 // that is not listed leaves the list unchanged.
                 scanProfileIDList.remove(DeviceConstants.getDeviceConstantsFromDeviceType(bleSupportedDevices).getSERVICE_UUID());
            }
            if (scanProfileIDList != null && scanProfileIDList.size() > 0) {
                // startScan rebuilds the filters from the whole remaining list, so passing the
                // first entry is enough to scan for all of them.
                startScan(scanProfileIDList.get(0));
                // The other listed devices are still scanned for.
                scanState = SCAN_STATE.SCAN_ON;
            }
            mDeviceDataHandler.scanStatusChanged(scanState.toString());
        }
    }

    /**
     * Stop scan
     */
    public void stopMultipleDeviceScan(BLESupportedDevices[] bleSupportedDevices) {

        // Like stopScan for one type, but it removes UUIDs for every type given and restarts once
        // for what remains. Unlike the single-type method, it refuses while a device is connected
        // and reports error 2.
        Logger.addRecordToLog(TAG + " stopScan: ");

        if (bleConnectionState == BLEConnectionState.CONNECTED) {
            //Trying to stop scan while connected, error out
            Logger.addRecordToLog(TAG + " Device is connected. Scan NOT stopped. Reporting error ----- ");
            Logger.addRecordToLog(TAG + " stopScan: error, device already connected");
            mDeviceDataHandler.reportError(createErrorJSONObject(2));
            return;
        }

        if (mBluetoothLeScanner != null && mScanCallback != null) {
            Logger.addRecordToLog(TAG + " scanning stopped ----- ");
            scanState = SCAN_STATE.SCAN_OFF;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            } else {
                mDeviceDataHandler.reportError(createErrorJSONObject(1111));
            }
            if (scanProfileIDList == null) {
                mDeviceDataHandler.scanStatusChanged(scanState.toString());
                return;
            }
            // Each type's UUIDs are removed in turn, and the restart below happens once, after all
            // removals.
            for (BLESupportedDevices device : bleSupportedDevices) {
                if (device == BLESupportedDevices.SmartCAN) {
                    SmartCanDeviceConstants smartCanDeviceConstant = new SmartCanDeviceConstants();
                    scanProfileIDList.remove(smartCanDeviceConstant.getSERVICE_UUID());
                    SmartCanEnrollmentDeviceConstant smartCanEnrollmentDeviceConstant = new SmartCanEnrollmentDeviceConstant();
                    scanProfileIDList.remove(smartCanEnrollmentDeviceConstant.getSERVICE_UUID());
                } else {
                    scanProfileIDList.remove(DeviceConstants.getDeviceConstantsFromDeviceType(device).getSERVICE_UUID());
                }
            }
            if (scanProfileIDList != null && scanProfileIDList.size() > 0) {
                startScan(scanProfileIDList.get(0));
                // The other listed devices are still scanned for.
                scanState = SCAN_STATE.SCAN_ON;
            }
            mDeviceDataHandler.scanStatusChanged(scanState.toString());
        }
    }


    /**
     * Close All Connection
     */
    public void closeAllConnection() {
        // Drops the connection, closes the service, turns scanning off, unregisters the receivers
        // and clears the singleton. The static service, adapter and state fields keep their values
        // until a later initialize replaces them.
        Logger.addRecordToLog(TAG + " closeAllConnection: ");

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        scanState = SCAN_STATE.SCAN_OFF;
        if (mBluetoothLeScanner != null) {
            // The scanner exists only if some scan start obtained one; here the scan callback is
            // stopped without first checking that the adapter is enabled.
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
        // The next instance registers its own receivers, so this one must stop receiving.
        if (isReceiverRegistered) {
            _mContext.unregisterReceiver(mGattUpdateReceiver);
            _mContext.unregisterReceiver(mReceiver);
            _mContext.unregisterReceiver(gpsStatusReceiver);
            isReceiverRegistered = false;
        }
        // Clearing the reference makes getInstance build a new instance next time; this object's
        // own fields are left as they are.
        if (bleManagerObj != null)
            bleManagerObj = null;
    }
}
