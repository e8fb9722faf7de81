package com.cat.csmw_ble.data_model;

// The enrolled MDID and role, plus the key the dongle handed out with them.
public class EnrollmentDeviceData extends UserRoleIDData {
    private byte[] MDkey;

    public byte[] getMDkey() {
        return MDkey;
    }

    public void setMDkey(byte[] MDkey) {
        this.MDkey = MDkey;
    }
}
