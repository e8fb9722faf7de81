/*
 * Abstract set of UUID strings per device type, with a static factory.
 * getDeviceConstantsFromDeviceType maps an enum value to a new subclass instance, and
 * getDeviceConstantsFromProfileID searches those instances by service UUID.
 * initializeDeviceConstant and setDeviceConstants replace the single static current set that the
 * no-argument getter returns.
 */
package com.cat.csmw_ble.utility;

import com.cat.csmw_ble.public_api.BLESupportedDevices;

import java.util.ArrayList;

/**
 * Service and characteristic UUIDs of one device type. The constants of the type being worked
 * with are kept as the current ones.
 */
public abstract class DeviceConstants {

    /**
     * Static and shared: whichever controller initializes last decides what every caller of the
     * no-argument getter sees.
     */
    private static DeviceConstants currentDeviceConstants;

    protected ArrayList<String> serviceUUIDList;

    public abstract String getSERVICE_UUID();

    /**
     * Null by default, and types without these characteristics keep that null.
     */
    public String getRD_CHARACTERISTIC_UUID() {
        return null;
    }

    public String getWR_CHARACTERISTIC_UUID() {
        return null;
    }

    public String getCLIENT_CHARACTERISTIC_CONFIG() {
        return null;
    }

    public ArrayList<String> getNotificationServiceUuidList() {
        return serviceUUIDList;
    }

    public static void initializeDeviceConstant(BLESupportedDevices deviceType) {
        currentDeviceConstants = getDeviceConstantsFromDeviceType(deviceType);
    }

    public static DeviceConstants getDeviceConstantsFromDeviceType() {
        return currentDeviceConstants;
    }

    /**
     * Each call builds a new instance; every current enum value has its own case.
     */
    public static DeviceConstants getDeviceConstantsFromDeviceType(BLESupportedDevices deviceType) {
        switch (deviceType) {
            case SmartCAN:
                return new SmartCanDeviceConstants();
            case ECAP:
                return new ECAPDeviceConstants();
            case WTID:
                return new WTIDDeviceConstants();
            case OpID:
                return new OpIDDeviceConstants();
            default:
                return null;
        }
    }

    public static DeviceConstants getDeviceConstantsFromProfileID(String profileID) {
        for (BLESupportedDevices deviceType : BLESupportedDevices.values()) {
            DeviceConstants deviceConstants = getDeviceConstantsFromDeviceType(deviceType);
            // Case-insensitive, so a lower-case UUID string matches too; a null profileID matches
            // nothing, and the method then returns null.
            if (deviceConstants.getSERVICE_UUID().equalsIgnoreCase(profileID)) {
                return deviceConstants;
            }
        }
        return null;
    }

    public static void setDeviceConstants(DeviceConstants deviceConstants) {
        currentDeviceConstants = deviceConstants;
    }
}
