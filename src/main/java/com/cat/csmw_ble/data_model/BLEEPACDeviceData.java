/*
 * Holds ECAP readings as plain fields. Every number is 0 and the histogram array is null until its
 * setter runs.
 */
package com.cat.csmw_ble.data_model;

// Advertisement data of an ECAP device.
public class BLEEPACDeviceData extends BLEDeviceData {
    private int engineHours;
    private double batteryVoltage;
    private int engineStartCycles;
    /**
     * The array reference is stored and returned without copying, so changes through either side
     * are shared.
     */
    private int[] frequencyHistograms;

    public int getEngineHours() {
        return engineHours;
    }

    public void setEngineHours(int engineHours) {
        this.engineHours = engineHours;
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public int getEngineStartCycles() {
        return engineStartCycles;
    }

    public void setEngineStartCycles(int engineStartCycles) {
        this.engineStartCycles = engineStartCycles;
    }

    public int[] getFrequencyHistograms() {
        return frequencyHistograms;
    }

    public void setFrequencyHistograms(int[] frequencyHistograms) {
        this.frequencyHistograms = frequencyHistograms;
    }
}
