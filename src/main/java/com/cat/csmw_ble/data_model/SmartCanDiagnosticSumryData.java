/*
 * Holds a diagnostic summary as SmartCanParser decodes it. Code type, fault count and source
 * component each come from one unsigned byte, so they range from 0 to 255. The discovered ECM
 * field is kept as two raw bytes.
 */
package com.cat.csmw_ble.data_model;

public class SmartCanDiagnosticSumryData {
    private int codeType;
    private int faultCount;
    private int sourceComponent;
    private byte[] discoveredECMs;

    public int getCodeType() {
        return codeType;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public int getFaultCount() {
        return faultCount;
    }

    public void setFaultCount(int faultCount) {
        this.faultCount = faultCount;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }

    public byte[] getDiscoveredECMs() {
        return discoveredECMs;
    }

    public void setDiscoveredECMs(byte[] discoveredECMs) {
        this.discoveredECMs = discoveredECMs;
    }
}
