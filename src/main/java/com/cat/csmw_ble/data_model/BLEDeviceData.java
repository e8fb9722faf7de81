/*
 * Mutable base object for one scanned device. Subclasses add type-specific fields.
 * csmwBLEDeviceCommunication reads name, displayName and connected from these objects.
 */
package com.cat.csmw_ble.data_model;

import java.util.Date;

public class BLEDeviceData {
    /**
     * Matched against saved device names to restore display names.
     */
    private String name;
    /**
     * Null until set by setDisplayName or filled from the saved list in getDeviceList.
     */
    private String displayName;
    /**
     * The array reference is stored and returned without copying.
     */
    private byte[] manufacturerData;
    private Date lastSeen;
    /**
     * Set independently of lastSeen, so nothing here keeps the two values in step.
     */
    private long lastSeenInMilliseconds;
    private int rssi;
    private boolean connected;

    public BLEDeviceData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public void setManufacturerData(byte[] manufacturerData) {
        this.manufacturerData = manufacturerData;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getLastSeenInMilliseconds() {
        return lastSeenInMilliseconds;
    }

    public void setLastSeenInMilliseconds(long lastSeenInMilliseconds) {
        this.lastSeenInMilliseconds = lastSeenInMilliseconds;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
