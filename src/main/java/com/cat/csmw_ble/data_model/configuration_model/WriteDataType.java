/*
 * Kinds of write a BLEAbstractWriteDeviceData can name: CAN data or role update.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public enum WriteDataType {
    ECAN_DATA_WRITE, UPADTE_ROLE_WRITE
}
