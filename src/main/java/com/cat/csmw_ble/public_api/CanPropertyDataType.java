/*
 * Kinds of CAN property; SmartCanParser reads 0x00 as SPN and anything else as PID.
 */
package com.cat.csmw_ble.public_api;

public enum CanPropertyDataType {
    PID, SPN
}
