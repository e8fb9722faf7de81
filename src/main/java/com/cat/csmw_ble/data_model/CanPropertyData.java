/*
 * Holds one CAN property: its type, numeric ID, raw value bytes, expected response size and source
 * component. It is attached to a SmartCAN object through setCanPropertyData rather than extending
 * it.
 */
package com.cat.csmw_ble.data_model;

import com.cat.csmw_ble.public_api.CanPropertyDataType;

public class CanPropertyData {
    private CanPropertyDataType canPropertyType;
    private int canPropertyID;
    /**
     * The array reference is stored and returned without copying.
     */
    private byte[] canPropertyValue;
    /**
     * Kept separately from the value array's length. Nothing here makes the two agree.
     */
    private int canPropertyResponseSize;
    private int sourceComponent;

    public CanPropertyDataType getCanPropertyType() {
        return canPropertyType;
    }

    public void setCanPropertyType(CanPropertyDataType canPropertyType) {
        this.canPropertyType = canPropertyType;
    }

    public int getCanPropertyID() {
        return canPropertyID;
    }

    public void setCanPropertyID(int canPropertyID) {
        this.canPropertyID = canPropertyID;
    }

    public byte[] getCanPropertyValue() {
        return canPropertyValue;
    }

    public void setCanPropertyValue(byte[] canPropertyValue) {
        this.canPropertyValue = canPropertyValue;
    }

    public int getCanPropertyResponseSize() {
        return canPropertyResponseSize;
    }

    public void setCanPropertyResponseSize(int canPropertyResponseSize) {
        this.canPropertyResponseSize = canPropertyResponseSize;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }
}
