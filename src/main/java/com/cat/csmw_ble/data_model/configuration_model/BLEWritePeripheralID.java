/*
 * Write data carrying the peripheral ID bytes to store on the device.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEWritePeripheralID extends BLEAbstractWriteDeviceData {
    byte[] getPeripheralID();
}
