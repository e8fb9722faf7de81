/*
 * Abstract base that each device type extends. A subclass sets deviceConstant and then calls
 * initialize, which creates its data handler through InitializeBLEhandler and registers both with
 * the BLEManager singleton. Incoming events arrive through OnDataChanged, OnConnectionStateChange
 * and the other event methods. These update the name-keyed device map or the connection flag and
 * forward to whichever application callback is set. Read and write requests fail with
 * OperationNotSupported unless a subclass overrides them, and setCallbacks lets a replacement
 * controller inherit the registered callbacks.
 */
package com.cat.csmw_ble.device_controller.device_interface;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractRequestParameters;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractWriteDeviceData;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectedDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEErrorCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEScanCallback;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.OperationNotSupported;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * One controller per device type. It keeps the devices seen for its type and hands every event of
 * its DeviceDataHandler to the callbacks registered by the application.
 */
public abstract class DeviceController {

    private static final String TAG = DeviceController.class.getSimpleName() + ": ";
    /**
     * Milliseconds, as postDelayed expects, so the RSSI is read every 3 seconds while connected.
     */
    private static final long RSSI_READ_INTERVAL = 3000;

    protected DeviceConstants deviceConstant;
    /**
     * A single flag for the whole controller; each state change of any device name overwrites it.
     */
    protected boolean isConnected = false;
    protected DeviceDataHandler handler;
    // Written from the handler's threads, so it must be thread safe.
    protected Map<String, BLEDeviceData> deviceDataList = new ConcurrentHashMap<>();

    /**
     * All callbacks are optional; while one is null, its events are dropped.
     */
    private BLEConnectionCallback connectionCallback;
    private BLEScanCallback scanCallback;
    private BLEErrorCallback errorCallback;
    private BLEDeviceDataCallback dataCallback;
    private BLEConnectedDeviceDataCallback connectedDeviceDataCallback;
    /**
     * Gates only the RSSI read itself; the polling loop runs whenever a device is connected.
     */
    private boolean rssiEnableFlag = false;

    private Handler rssiHandler;
    /**
     * The task re-posts itself on every run whether or not the flag is set, so turning the flag on
     * later takes effect at the next tick. Only removeCallbacks in OnConnectionStateChange ends
     * the loop.
     */
    private final Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            if (rssiEnableFlag) {
                BLEManager.getInstance().readRemoteRssi();
            }
            rssiHandler.postDelayed(this, RSSI_READ_INTERVAL);
        }
    };

    public abstract DeviceDataHandler InitializeBLEhandler(DeviceController deviceController);

    public abstract String getProfileID();

    public abstract void setEncryptionKey(byte[] encryptionKey);

    public abstract void connect(String deviceName, byte[] encryptionKey, byte[] mdid, boolean autoConnect) throws UnsupportedOperationException;

    public abstract void disconnect(String deviceName) throws UnsupportedOperationException;

    public abstract void receiveNotificationData(NotificationData notificationData);

    /**
     * Subclasses must assign deviceConstant first, since it is passed to BLEManager here; each
     * call builds a fresh handler and replaces the previous one.
     */
    public void initialize(Context context) {
        Logger.addRecordToLog(TAG + "initialize " + " context - " + context);
        handler = InitializeBLEhandler(this);
        BLEManager.getInstance().initialize(context, handler, deviceConstant);
    }

    public void OnDataChanged(String deviceName, BLEDeviceData deviceData) {
        Logger.addRecordToLog(TAG + "OnDataChanged: deviceName - " + deviceName);
        // deviceName and deviceData must not be null, as ConcurrentHashMap rejects null keys and
        // values.
        BLEDeviceData previousData = deviceDataList.get(deviceName);
        // New data comes without the display name and connected flag, so they are copied from the
        // stored entry; the first data for a name keeps its own values.
        if (previousData != null) {
            deviceData.setDisplayName(previousData.getDisplayName());
            deviceData.setConnected(previousData.isConnected());
        }
        deviceDataList.put(deviceName, deviceData);
        if (dataCallback != null) {
            dataCallback.OnDeviceDataChanged(deviceData);
        }
    }

    public void OnConnectionStateChange(String deviceName, BLEConnectionState state, JSONObject errorObject) {
        Logger.addRecordToLog(TAG + "OnConnectionStateChange: deviceName - " + deviceName + " state - " + state);
        // Any state other than CONNECTED, DISCONNECTED included, clears the flag.
        isConnected = state == BLEConnectionState.CONNECTED;
        // The null check is needed because ConcurrentHashMap.get throws on a null key; a name
        // never seen in OnDataChanged is simply not marked.
        BLEDeviceData deviceData = deviceName == null ? null : deviceDataList.get(deviceName);
        if (deviceData != null) {
            deviceData.setConnected(isConnected);
        }
        // RSSI is polled on the main looper for as long as the device stays connected.
        if (rssiHandler == null) {
            rssiHandler = new Handler(Looper.getMainLooper());
        }
        // Removing first keeps repeated CONNECTED events from stacking several polling loops; two
        // CONNECTED calls in a row still give one read per 3 seconds.
        rssiHandler.removeCallbacks(rssiRunnable);
        if (isConnected) {
            rssiHandler.postDelayed(rssiRunnable, RSSI_READ_INTERVAL);
        }
        if (connectionCallback != null) {
            connectionCallback.OnConnectionStateChanged(deviceName, state, errorObject);
        }
    }

    /**
     * Empty by default; subclasses override it to act on completed descriptor writes.
     */
    public void onCompletedDescriptorWrite(String deviceName, String characteristicUUID, int status, JSONObject errorObject) {
    }

    public void OnErrorReceived(JSONObject errorObject) {
        if (errorCallback != null) {
            errorCallback.OnErrorReceived(errorObject);
        }
    }

    public void onScanStatusChanged(String statusMessage) {
        if (scanCallback != null) {
            scanCallback.onScanStateChanged(statusMessage);
        }
    }

    public void notifyConnectedDeviceData(BLEDeviceData deviceData) {
        if (connectedDeviceDataCallback != null) {
            connectedDeviceDataCallback.OnConnectedDeviceDataChanged(deviceData);
        }
    }

    public boolean getRssiEnableFlag() {
        return rssiEnableFlag;
    }

    /**
     * Default for device types without requests; a subclass that supports requests overrides this.
     */
    public void requestDeviceData(BLEAbstractRequestParameters deviceData) throws OperationNotSupported {
        throw new OperationNotSupported("requestDeviceData is not supported for this device");
    }

    public void writeDeviceData(BLEAbstractWriteDeviceData deviceData) throws OperationNotSupported {
        throw new OperationNotSupported("writeDeviceData is not supported for this device");
    }

    public DeviceDataHandler getHandler() {
        return handler;
    }

    /**
     * Returns the live map, so callers see later updates, and any change they make affects the
     * controller.
     */
    public Map<String, BLEDeviceData> getDeviceDataList() {
        return deviceDataList;
    }

    public void setConnectionCallback(BLEConnectionCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    public void setScanCallback(BLEScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public void setErrorCallback(BLEErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setDataCallback(BLEDeviceDataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public void setConnectedDeviceDataCallback(BLEConnectedDeviceDataCallback connectedDeviceDataCallback, boolean rssiEnableFlag) {
        this.connectedDeviceDataCallback = connectedDeviceDataCallback;
        // The flag is set together with the callback, so disabling RSSI reads means calling this
        // again.
        this.rssiEnableFlag = rssiEnableFlag;
    }

    /**
     * Takes over the callbacks of the controller this one replaces.
     */
    public void setCallbacks(DeviceController previousController) {
        // previousController must be non-null; its device map, handler and connection flag are not
        // carried over.
        connectionCallback = previousController.connectionCallback;
        scanCallback = previousController.scanCallback;
        errorCallback = previousController.errorCallback;
        dataCallback = previousController.dataCallback;
        connectedDeviceDataCallback = previousController.connectedDeviceDataCallback;
        rssiEnableFlag = previousController.rssiEnableFlag;
    }
}
