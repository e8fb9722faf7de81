/*
 * Device types the library handles; DeviceConstants maps each one to its UUID constants.
 */
package com.cat.csmw_ble.public_api;

public enum BLESupportedDevices {
    OpID, ECAP, SmartCAN, WTID
}
