/*
 * Mobile device roles; SmartCanParser decodes them from role bytes 0x01, 0x02 and 0xFE.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public enum DeviceUserRole {
    ADMIN, RESTRICTED, DELETE
}
