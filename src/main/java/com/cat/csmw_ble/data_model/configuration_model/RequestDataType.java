/*
 * Kinds of read request; SmartCanParser tags results with ECAN_DATA_REQ or ECAN_DIAGNO_SUMRY.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public enum RequestDataType {
    ECAN_DATA_REQ, ECAN_DIAGNO_SUMRY, ECAN_DIAGNO_DATA, ASSET_SER_NO_REQ
}
