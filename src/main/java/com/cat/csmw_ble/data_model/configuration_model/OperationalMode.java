/*
 * Device operating modes: enrollment, or normal operation.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public enum OperationalMode {
    ENROLLMENT, NORMAL
}
