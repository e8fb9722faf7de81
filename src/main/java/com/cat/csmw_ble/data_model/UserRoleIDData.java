/*
 * Pairs a mobile device ID with its role; SmartCanParser sets a six-byte MDID and leaves the role
 * null for an unrecognised role byte.
 */
package com.cat.csmw_ble.data_model;

import com.cat.csmw_ble.data_model.configuration_model.DeviceUserRole;

public class UserRoleIDData extends BLEDeviceData {
    private byte[] MDID;
    private DeviceUserRole userRole;

    public byte[] getMDID() {
        return MDID;
    }

    public void setMDID(byte[] MDID) {
        this.MDID = MDID;
    }

    public DeviceUserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(DeviceUserRole userRole) {
        this.userRole = userRole;
    }
}
