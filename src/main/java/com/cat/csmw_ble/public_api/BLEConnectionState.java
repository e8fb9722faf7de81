/*
 * States DeviceController forwards; anything but CONNECTED stops RSSI polling.
 */
package com.cat.csmw_ble.public_api;

public enum BLEConnectionState {
    CONNECTED, DISCONNECTED
}
