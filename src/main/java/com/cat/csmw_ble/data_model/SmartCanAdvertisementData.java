/*
 * Plain holder for engine hours, fault count and discovered ECM bytes, set and read through its
 * accessors.
 */
package com.cat.csmw_ble.data_model;

public class SmartCanAdvertisementData {
    /**
     * Boxed, so it stays null until set, unlike the primitive fault count, which defaults to zero.
     */
    private Double engineHours;
    private short faultCount;
    private byte[] discoveredECMs;

    public Double getEngineHours() {
        return engineHours;
    }

    public void setEngineHours(Double engineHours) {
        this.engineHours = engineHours;
    }

    public short getFaultCount() {
        return faultCount;
    }

    public void setFaultCount(short faultCount) {
        this.faultCount = faultCount;
    }

    public byte[] getDiscoveredECMs() {
        return discoveredECMs;
    }

    public void setDiscoveredECMs(byte[] discoveredECMs) {
        this.discoveredECMs = discoveredECMs;
    }
}
