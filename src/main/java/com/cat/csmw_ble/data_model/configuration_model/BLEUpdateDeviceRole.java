/*
 * Write data assigning a user role to the mobile device with this ID.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEUpdateDeviceRole extends BLEAbstractWriteDeviceData {
    byte[] getMobileDeviceID();

    DeviceUserRole getUserRole();
}
