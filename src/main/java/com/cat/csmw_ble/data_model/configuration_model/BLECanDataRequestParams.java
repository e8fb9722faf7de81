/*
 * Parameters of a CAN data request: the property IDs to read, the target device and the source
 * component.
 */
package com.cat.csmw_ble.data_model.configuration_model;

import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.CanRequestPropertyID;

import java.util.ArrayList;

public interface BLECanDataRequestParams extends BLEAbstractRequestParameters {
    ArrayList<CanRequestPropertyID> getCanPropertyIdList();

    BLEDeviceData getBLEDeviceData();

    int getSourceComponent();
}
