/*
 * Connection phases of the BLE manager, including setup and retry stages.
 */
package com.cat.csmw_ble.public_api;

public enum BLEManagerConnectionState {
    INITIALIZED, CONNECTING, CONNECTED, SETUPRETRY, RETRYING
}
