/*
 * SmartCAN data object that adds an asset serial number as raw bytes, stored and returned as the
 * same array reference.
 */
package com.cat.csmw_ble.data_model;

public class AssetData extends BLESmartCanDeviceData {
    private byte[] assetSerialNo;

    public byte[] getAssetSerialNo() {
        return assetSerialNo;
    }

    public void setAssetSerialNo(byte[] assetSerialNo) {
        this.assetSerialNo = assetSerialNo;
    }
}
