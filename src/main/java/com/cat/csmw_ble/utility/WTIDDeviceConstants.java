package com.cat.csmw_ble.utility;

/**
 * WTID advertises one service. Its UUID is an assumed value (see README).
 */
public class WTIDDeviceConstants extends DeviceConstants {
    private String SERVICE_UUID = "6E400001-7D10-4C5A-9A3B-2F1D0E7C8B02";

    @Override
    public String getSERVICE_UUID() {
        return SERVICE_UUID;
    }
}
