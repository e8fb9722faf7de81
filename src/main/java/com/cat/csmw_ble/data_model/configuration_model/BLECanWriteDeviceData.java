/*
 * Describes one CAN property write: property kind (PID or SPN), its ID, the payload with its size,
 * and the source component.
 */
package com.cat.csmw_ble.data_model.configuration_model;

import com.cat.csmw_ble.public_api.CanPropertyDataType;

public interface BLECanWriteDeviceData extends BLEAbstractWriteDeviceData {
    CanPropertyDataType getCanPropertyDataType();

    int getCanPropertyID();

    int getCanPropertyDataSize();

    byte[] getCanPropertyData();

    int getSourceComponent();
}
