/*
 * Parameters for reading diagnostic entries: target device, source component and fault count.
 */
package com.cat.csmw_ble.data_model.configuration_model;

import com.cat.csmw_ble.data_model.BLEDeviceData;

public interface BLEDiagnosticDataRequestParams extends BLEAbstractRequestParameters {
    BLEDeviceData getBLEDeviceData();

    int getSourceComponent();

    int getFaultCount();
}
