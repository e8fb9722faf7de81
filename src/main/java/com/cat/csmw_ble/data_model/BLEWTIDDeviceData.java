/*
 * Holds WTID readings. The battery is a primitive that defaults to 0, while the hours are a boxed
 * Double that stays null until set.
 */
package com.cat.csmw_ble.data_model;

public class BLEWTIDDeviceData extends BLEDeviceData {
    private double battery_value;
    private Double WTIDHours;

    public double getBattery_value() {
        return battery_value;
    }

    public void setBattery_value(double battery_value) {
        this.battery_value = battery_value;
    }

    public Double getWTIDHours() {
        return WTIDHours;
    }

    public void setWTIDHours(Double WTIDHours) {
        this.WTIDHours = WTIDHours;
    }
}
