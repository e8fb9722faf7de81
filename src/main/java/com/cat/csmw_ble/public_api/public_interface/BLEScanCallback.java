/*
 * Receives scan status messages forwarded by DeviceController.onScanStatusChanged.
 */
package com.cat.csmw_ble.public_api.public_interface;

public interface BLEScanCallback {
    void onScanStateChanged(String scanState);
}
