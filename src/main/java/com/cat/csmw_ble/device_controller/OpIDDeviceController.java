/*
 * Controller for the OpID device type. initialize selects the OpID constants and, through the base
 * class, builds an OpIDDeviceDataHandler registered with BLEManager. connect and disconnect go
 * straight to the BLEManager singleton, keyed by device name. Key setting and notifications are
 * no-ops.
 */
package com.cat.csmw_ble.device_controller;

import android.content.Context;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_controller.OpIDDeviceDataHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;

/**
 * OpID devices connect without authentication and exchange no characteristic data.
 */
public final class OpIDDeviceController extends DeviceController {

    private static final String TAG = OpIDDeviceController.class.getSimpleName() + ": ";

    @Override
    public DeviceDataHandler InitializeBLEhandler(DeviceController deviceController) {
        return new OpIDDeviceDataHandler(deviceController);
    }

    @Override
    public void initialize(Context context) {
        // Order matters: deviceConstant has to be set before super.initialize passes it to
        // BLEManager. This also replaces the static current constants for every controller.
        DeviceConstants.initializeDeviceConstant(BLESupportedDevices.OpID);
        deviceConstant = DeviceConstants.getDeviceConstantsFromDeviceType();
        super.initialize(context);
    }

    @Override
    public String getProfileID() {
        return deviceConstant.getSERVICE_UUID();
    }

    @Override
    public void setEncryptionKey(byte[] encryptionKey) {

    }

    @Override
    public void connect(String deviceName, byte[] encryptionKey, byte[] mdid, boolean autoConnect) throws UnsupportedOperationException {
        Logger.addRecordToLog(TAG + "connect " + " deviceName - " + deviceName);
        // The profile ID is this type's service UUID; the key, MDID and autoConnect arguments do
        // not reach BLEManager.
        BLEManager.getInstance().connect(deviceName, getProfileID());
    }

    @Override
    public void disconnect(String deviceName) throws UnsupportedOperationException {
        Logger.addRecordToLog(TAG + "disconnect " + " deviceName - " + deviceName);
        // A null name does nothing and leaves isConnected unchanged.
        if (deviceName != null) {
            BLEManager.getInstance().disconnect(deviceName);
            // Cleared right after the request, without waiting for the connection state callback.
            isConnected = false;
        }
    }

    @Override
    public void receiveNotificationData(NotificationData notificationData) {

    }
}
