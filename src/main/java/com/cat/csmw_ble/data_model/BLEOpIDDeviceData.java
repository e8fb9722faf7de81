/*
 * Holds OpID's product key and disconnection reason, each filled by OpIDDeviceDataHandler as an
 * unsigned byte value.
 */
package com.cat.csmw_ble.data_model;

public class BLEOpIDDeviceData extends BLEDeviceData {
    private int productKey;
    private int disconnectionReason;

    public int getProductKey() {
        return productKey;
    }

    public void setProductKey(int productKey) {
        this.productKey = productKey;
    }

    public int getDisconnectionReason() {
        return disconnectionReason;
    }

    public void setDisconnectionReason(int disconnectionReason) {
        this.disconnectionReason = disconnectionReason;
    }
}
