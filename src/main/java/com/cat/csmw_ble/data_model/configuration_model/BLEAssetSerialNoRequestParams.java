package com.cat.csmw_ble.data_model.configuration_model;

// The asset serial number request carries nothing besides its request type.
public interface BLEAssetSerialNoRequestParams extends BLEAbstractRequestParameters {
}
