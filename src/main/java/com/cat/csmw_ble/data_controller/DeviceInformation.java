/*
 * Serializable pair linking a device name to a display name. csmwBLEDeviceCommunication loads a
 * list of these at start and saves it after each rename.
 */
package com.cat.csmw_ble.data_controller;

import java.io.Serializable;

// Saved device name and its user-given display name (see Utility.saveObject).
public class DeviceInformation implements Serializable {
    /**
     * A fixed version ID lets saved lists load again after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String deviceName;
    private String displayName;

    public DeviceInformation(String deviceName, String displayName) {
        this.deviceName = deviceName;
        this.displayName = displayName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
