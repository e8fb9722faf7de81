package com.cat.csmw_ble.data_model;

import com.cat.csmw_ble.data_model.configuration_model.DeviceUserRole;

public class EnrollmentDeviceData extends BLEDeviceData {
    private byte[] MDID;
    private DeviceUserRole userRole;
    private byte[] MDkey;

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

    public byte[] getMDkey() {
        return MDkey;
    }

    public void setMDkey(byte[] MDkey) {
        this.MDkey = MDkey;
    }
}
