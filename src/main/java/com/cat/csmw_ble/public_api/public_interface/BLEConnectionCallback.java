/*
 * Receives connection state changes with a JSON error object from
 * DeviceController.OnConnectionStateChange, plus an encryption key hook.
 */
package com.cat.csmw_ble.public_api.public_interface;

import com.cat.csmw_ble.public_api.BLEConnectionState;

import org.json.JSONObject;

public interface BLEConnectionCallback {
    void OnConnectionStateChanged(String deviceName, BLEConnectionState state, JSONObject bleErrorObject);

    void encryptionKeyCallback();
}
