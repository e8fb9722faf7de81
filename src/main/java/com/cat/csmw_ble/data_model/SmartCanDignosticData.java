/*
 * Holds one diagnostic fault entry decoded by SmartCanParser.parseSmartCanDignosticData. The fault
 * index, source component, fmi, oc and wci each come from one unsigned byte (0 to 255). The code
 * is built from four bytes by Utility.toInt, so it can use the full int range.
 */
package com.cat.csmw_ble.data_model;

public class SmartCanDignosticData {
    private int faultIndex;
    private int sourceComponent;
    private int code;
    private int fmi;
    private int oc;
    private int wci;

    public int getfaultIndex() {
        return faultIndex;
    }

    public void setfaultIndex(int faultIndex) {
        this.faultIndex = faultIndex;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getFmi() {
        return fmi;
    }

    public void setFmi(int fmi) {
        this.fmi = fmi;
    }

    public int getOc() {
        return oc;
    }

    public void setOc(int oc) {
        this.oc = oc;
    }

    public int getWci() {
        return wci;
    }

    public void setWci(int wci) {
        this.wci = wci;
    }
}
