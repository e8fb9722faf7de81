/*
 * Controller for the ECAP device type. initialize points the shared DeviceConstants at the ECAP
 * set and builds an ECAPDeviceDataHandler through the base class. Connection calls throw, and key
 * setting and notifications are ignored.
 */
package com.cat.csmw_ble.device_controller;

import android.content.Context;

import com.cat.csmw_ble.data_controller.ECAPDeviceDataHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.DeviceConstants;

/**
 * ECAP devices are only scanned; they take no connection.
 */
public final class ECAPDeviceController extends DeviceController {

    private static final String TAG = "ECAPDeviceController";

    @Override
    public DeviceDataHandler InitializeBLEhandler(DeviceController deviceController) {
        return new ECAPDeviceDataHandler(deviceController);
    }

    @Override
    public void initialize(Context context) {
        // Must run before super.initialize, which hands deviceConstant to BLEManager; the static
        // current constants are switched to ECAP and read straight back.
        DeviceConstants.initializeDeviceConstant(BLESupportedDevices.ECAP);
        deviceConstant = DeviceConstants.getDeviceConstantsFromDeviceType();
        super.initialize(context);
    }

    @Override
    public String getProfileID() {
        // Reads deviceConstant, so initialize must have run first.
        return deviceConstant.getSERVICE_UUID();
    }

    @Override
    public void setEncryptionKey(byte[] encryptionKey) {

    }

    @Override
    public void connect(final String address, byte[] encryptionKey, byte[] mdid, boolean autoConnect) throws UnsupportedOperationException {
        // Any connect attempt fails at once with UnsupportedOperationException, and nothing
        // reaches BLEManager.
        throw new UnsupportedOperationException();
    }

    @Override
    public void disconnect(String deviceName) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void receiveNotificationData(NotificationData notificationData) {

    }
}
