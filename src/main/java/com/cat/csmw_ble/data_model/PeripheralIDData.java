/*
 * Adds a peripheral MAC ID to the SmartCAN device data; SmartCanParser fills it with six bytes.
 */
package com.cat.csmw_ble.data_model;

public class PeripheralIDData extends BLESmartCanDeviceData {
    private byte[] peripheralMACID;

    public byte[] getPeripheralMACID() {
        return peripheralMACID;
    }

    public void setPeripheralMACID(byte[] peripheralMACID) {
        this.peripheralMACID = peripheralMACID;
    }
}
