/*
 * Receives each device data update after DeviceController has merged it into its map.
 */
package com.cat.csmw_ble.public_api.public_interface;

import com.cat.csmw_ble.data_model.BLEDeviceData;

public interface BLEDeviceDataCallback {
    void OnDeviceDataChanged(BLEDeviceData deviceData);
}
