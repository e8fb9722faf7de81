/*
 * Supplies the operational mode, enrollment or normal, to set on a device.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEDeviceSetOperationalModeData {
    OperationalMode getOperationalMode();
}
