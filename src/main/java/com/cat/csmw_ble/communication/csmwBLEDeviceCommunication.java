/*
 * Acts as the public facade of the middleware. libInitialize builds one DeviceController per
 * requested device type into deviceControllerMap and loads saved display names from a file. Most
 * other methods look up that controller by device type and forward callbacks, connects,
 * disconnects, data requests and writes to it, so each type must have been passed to libInitialize
 * first. Scanning and closing go through the BLEManager singleton. Display names are kept both on
 * live BLEDeviceData objects and in deviceInformationList, which is saved after each change.
 * setOperationalMode swaps the SmartCAN controller in place.
 */
package com.cat.csmw_ble.communication;

import android.content.Context;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_controller.DeviceInformation;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractRequestParameters;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDeviceSetOperationalModeData;
import com.cat.csmw_ble.data_model.configuration_model.OperationalMode;
import com.cat.csmw_ble.device_controller.ECAPDeviceController;
import com.cat.csmw_ble.device_controller.OpIDDeviceController;
import com.cat.csmw_ble.device_controller.SmartCanDeviceController;
import com.cat.csmw_ble.device_controller.SmartCanEnrollmentController;
import com.cat.csmw_ble.device_controller.WTIDDeviceController;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEErrorConstants;
import com.cat.csmw_ble.public_api.BLEErrorObject;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectedDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEErrorCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEScanCallback;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.OperationNotSupported;
import com.cat.csmw_ble.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Entry point of the middleware: one controller per initialised device type.
 */
public class csmwBLEDeviceCommunication {

    private static final String TAG = csmwBLEDeviceCommunication.class.getSimpleName() + ": ";
    private static final String MIDDLEWARE_VERSION = "1.0.0";
    /**
     * libInitialize reads saved display names from this file.
     */
    private static final File DEVICE_INFORMATION_FILE = new File("/sdcard/save_object.bin");

    /**
     * Holds one controller per device type. libInitialize fills it, and setOperationalMode can
     * replace the SmartCAN entry.
     */
    private HashMap<BLESupportedDevices, DeviceController> deviceControllerMap = new HashMap<>();
    /**
     * Saved name pairs. The empty list is replaced with whatever the loader returns on
     * libInitialize.
     */
    private List<DeviceInformation> deviceInformationList = new ArrayList<>();

    public String getMiddlewareVersion() {
        return MIDDLEWARE_VERSION;
    }

    /**
     * Returns null on success and an ERR_INIT_FAILED_DEVICE JSON object at the first type with no
     * controller. Types earlier in the array stay initialised in the map. Calling it again with
     * the same type replaces that type's controller.
     */
    public JSONObject libInitialize(String seed, BLESupportedDevices[] devices, Context context) throws IllegalAccessException {
        Logger.addRecordToLog(TAG + "libInitialize " + " context - " + context);
        deviceInformationList = Utility.loadSerializedObject(DEVICE_INFORMATION_FILE);
        for (BLESupportedDevices device : devices) {
            DeviceController controller = createDeviceController(device);
            if (controller == null) {
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INIT_FAILED_DEVICE, null);
            }
            // The controller is initialised before it goes into the map, so the map holds only
            // initialised controllers.
            controller.initialize(context);
            deviceControllerMap.put(device, controller);
        }
        return null;
    }

    /**
     * Handles only SmartCAN, ECAP, WTID and OpID. Any other type yields null and makes
     * libInitialize fail.
     */
    private DeviceController createDeviceController(BLESupportedDevices device) {
        if (device == BLESupportedDevices.SmartCAN) {
            return new SmartCanDeviceController();
        } else if (device == BLESupportedDevices.ECAP) {
            return new ECAPDeviceController();
        } else if (device == BLESupportedDevices.WTID) {
            return new WTIDDeviceController();
        } else if (device == BLESupportedDevices.OpID) {
            return new OpIDDeviceController();
        }
        return null;
    }

    public void registerConnectionCallback(BLESupportedDevices device, BLEConnectionCallback callback) {
        deviceControllerMap.get(device).setConnectionCallback(callback);
    }

    public void deregisterConnectionCallback(BLESupportedDevices device) {
        deviceControllerMap.get(device).setConnectionCallback(null);
    }

    public void registerScanStateCallback(BLESupportedDevices device, BLEScanCallback callback) {
        deviceControllerMap.get(device).setScanCallback(callback);
    }

    public void registerErrorCallback(BLESupportedDevices device, BLEErrorCallback callback) {
        deviceControllerMap.get(device).setErrorCallback(callback);
    }

    public void registerDataCallback(BLESupportedDevices device, BLEDeviceDataCallback callback, boolean isRssiEnabled) {
        deviceControllerMap.get(device).setDataCallback(callback);
    }

    public void deregisterDataCallback(BLESupportedDevices device) {
        deviceControllerMap.get(device).setDataCallback(null);
    }

    public void registerConnectedDeviceDataCallback(BLESupportedDevices device, BLEConnectedDeviceDataCallback callback, boolean isRssiEnabled) {
        // The RSSI flag is passed on to the controller. Deregistering passes null and false.
        deviceControllerMap.get(device).setConnectedDeviceDataCallback(callback, isRssiEnabled);
    }

    public void deregisterConnectedDeviceDataCallback(BLESupportedDevices device) {
        deviceControllerMap.get(device).setConnectedDeviceDataCallback(null, false);
    }

    public void startUserScan(BLESupportedDevices device, long scanTime) {
        Logger.addRecordToLog(TAG + "startUserScan " + " device - " + device + " scanTime - " + scanTime);
        DeviceController controller = deviceControllerMap.get(device);
        // The handler is set before the scan starts so that results reach this device type's
        // handler. A later scan for another type replaces it.
        BLEManager.getInstance().setmDeviceDataHandler(controller.getHandler());
        BLEManager.getInstance().startScheduledScan(controller.getProfileID(), scanTime);
    }

    public void stopUserScan(String scanID, BLESupportedDevices device) {
        Logger.addRecordToLog(TAG + "stopUserScan " + " scanID - " + scanID + " device - " + device);
        // Stopping is keyed by device type in BLEManager.
        BLEManager.getInstance().stopScan(device);
    }

    /**
     * Concatenates every requested type's device map. A missing display name is filled from the
     * saved list by matching getName, for example a device "A1" with no display name and a saved
     * pair ("A1", "Pump") is returned as "Pump". The same objects held by the controllers are
     * modified, so the filled name stays on them.
     */
    public List<BLEDeviceData> getDeviceList(BLESupportedDevices[] devices) {
        List<BLEDeviceData> deviceList = new ArrayList<>();
        for (BLESupportedDevices device : devices) {
            for (BLEDeviceData deviceData : deviceControllerMap.get(device).getDeviceDataList().values()) {
                DeviceInformation savedInformation = getDeviceInformation(deviceData.getName());
                if (deviceData.getDisplayName() == null && savedInformation != null) {
                    deviceData.setDisplayName(savedInformation.getDisplayName());
                }
                deviceList.add(deviceData);
            }
        }
        return deviceList;
    }

    /**
     * Linear search that returns the first saved entry whose name equals deviceName, or null when
     * none matches.
     */
    private DeviceInformation getDeviceInformation(String deviceName) {
        for (DeviceInformation deviceInformation : deviceInformationList) {
            if (deviceInformation.getDeviceName().equals(deviceName)) {
                return deviceInformation;
            }
        }
        return null;
    }

    /**
     * Keeps only entries whose connected flag is set.
     */
    public List<BLEDeviceData> getConnectedDeviceList(BLESupportedDevices device) {
        List<BLEDeviceData> connectedDeviceList = new ArrayList<>();
        for (BLEDeviceData deviceData : deviceControllerMap.get(device).getDeviceDataList().values()) {
            if (deviceData.isConnected()) {
                connectedDeviceList.add(deviceData);
            }
        }
        return connectedDeviceList;
    }

    public JSONObject connectDevice(BLESupportedDevices device, String deviceName, byte[] encryptionKey, byte[] mdid, int productKey) {
        Logger.addRecordToLog(TAG + "connectDevice " + " device - " + device + " deviceName - " + deviceName + " productKey - " + productKey);
        try {
            // The trailing false is passed to the controller's connect. An
            // UnsupportedOperationException from the controller becomes an
            // ERR_OPERATION_NOT_PERMITTED JSON return value, and success returns null.
            deviceControllerMap.get(device).connect(deviceName, encryptionKey, mdid, false);
        } catch (UnsupportedOperationException e) {
            return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_OPERATION_NOT_PERMITTED, null);
        }
        return null;
    }

    public void disconnectDevice(BLESupportedDevices device, String deviceName) {
        Logger.addRecordToLog(TAG + "disconnectDevice " + " device - " + device + " deviceName - " + deviceName);
        DeviceController controller = deviceControllerMap.get(device);
        try {
            controller.disconnect(deviceName);
        } catch (UnsupportedOperationException e) {
            // There is no return value, so an unsupported disconnect is reported through the
            // controller's error path instead.
            controller.OnErrorReceived(BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_OPERATION_NOT_PERMITTED, null));
        }
    }

    /**
     * deviceID serves both as the key into the controller's device map and as the saved device
     * name, so both places are updated for the same ID.
     */
    public void setDisplayName(BLESupportedDevices device, String deviceID, String displayName) {
        BLEDeviceData deviceData = deviceControllerMap.get(device).getDeviceDataList().get(deviceID);
        if (deviceData != null) {
            deviceData.setDisplayName(displayName);
        }
        // The old pair is removed first so repeated calls keep one entry per ID. When none exists,
        // remove(null) finds nothing and the new pair is simply added.
        deviceInformationList.remove(getDeviceInformation(deviceID));
        deviceInformationList.add(new DeviceInformation(deviceID, displayName));
        // The whole list is saved on every change.
        Utility.saveObject(deviceInformationList);
    }

    public void enableLogs(boolean isLogEnabled) {
        // Sets a static flag on Logger, so the setting applies to all logging, not just this
        // instance.
        Logger.isLogEnabled = isLogEnabled;
    }

    public void requestDeviceData(BLESupportedDevices device, BLEAbstractRequestParameters requestParameters) throws OperationNotSupported {
        deviceControllerMap.get(device).requestDeviceData(requestParameters);
    }

    public void writeDeviceData(BLESupportedDevices device, BLEAbstractWriteDeviceData writeDeviceData) throws OperationNotSupported {
        deviceControllerMap.get(device).writeDeviceData(writeDeviceData);
    }

    /**
     * SmartCAN only: swaps its controller for the enrollment or the normal one.
     */
    public void setOperationalMode(BLESupportedDevices device, BLEDeviceSetOperationalModeData operationalModeData, Context context) throws OperationNotSupported {
        // Any other device type gets OperationNotSupported before anything changes.
        if (device != BLESupportedDevices.SmartCAN) {
            throw new OperationNotSupported("Operational mode is supported for SmartCAN only");
        }
        DeviceController newController;
        // Any mode other than ENROLLMENT selects the normal SmartCAN controller.
        if (operationalModeData.getOperationalMode() == OperationalMode.ENROLLMENT) {
            newController = new SmartCanEnrollmentController();
        } else {
            newController = new SmartCanDeviceController();
        }
        DeviceController previousController = deviceControllerMap.get(device);
        // Registered callbacks are copied from the old controller so that clients keep receiving
        // events after the swap.
        if (previousController != null) {
            newController.setCallbacks(previousController);
        }
        newController.initialize(context);
        deviceControllerMap.put(device, newController);
        // BLEManager is told the new profile ID so that later scans use the swapped controller's
        // profile.
        BLEManager.getInstance().setProfileID(newController.getProfileID());
    }

    public void closeAllConnections() {
        // Delegates to BLEManager, which holds the connections for all device types.
        BLEManager.getInstance().closeAllConnection();
    }
}
