/*
 * Supplies OpID-specific objects to the DeviceDataHandler base by overriding CreateDataObject,
 * turning raw manufacturer bytes into a BLEOpIDDeviceData.
 */
package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEOpIDDeviceData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;

public class OpIDDeviceDataHandler extends DeviceDataHandler {

    public OpIDDeviceDataHandler(DeviceController deviceController) {
        super(deviceController);
    }

    /**
     * Minimum byte count needed before either field is read. Shorter data returns an object with
     * both fields left at 0.
     */
    final int MIN_ADV_DATA_LENGTH = 2;

    @Override
    protected BLEDeviceData CreateDataObject(byte[] manufacturerData) {
        BLEOpIDDeviceData opIDDeviceData = new BLEOpIDDeviceData();

        // Assumed layout (see README): byte 0 is the product key, byte 1 the disconnection reason.
        if (manufacturerData.length >= MIN_ADV_DATA_LENGTH) {
            // The 0xFF mask reads each byte as unsigned 0–255, so a byte of 0xC8 gives 200 rather
            // than -56.
            opIDDeviceData.setProductKey(manufacturerData[0] & 0xFF);
            opIDDeviceData.setDisconnectionReason(manufacturerData[1] & 0xFF);
        }
        return opIDDeviceData;
    }
}
