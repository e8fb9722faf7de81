package com.cat.csmw_ble.utility;

/**
 * OpID advertises one service. Its UUID is an assumed value (see README).
 */
public class OpIDDeviceConstants extends DeviceConstants {
    private String SERVICE_UUID = "6E400001-0D1D-4C5A-9A3B-2F1D0E7C8B03";

    @Override
    public String getSERVICE_UUID() {
        return SERVICE_UUID;
    }
}
