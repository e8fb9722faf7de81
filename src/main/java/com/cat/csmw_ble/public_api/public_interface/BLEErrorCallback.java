/*
 * Receives JSON error objects forwarded by DeviceController.OnErrorReceived.
 */
package com.cat.csmw_ble.public_api.public_interface;

import org.json.JSONObject;

public interface BLEErrorCallback {
    void OnErrorReceived(JSONObject error);
}
