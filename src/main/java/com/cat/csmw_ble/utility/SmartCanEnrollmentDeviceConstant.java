package com.cat.csmw_ble.utility;

/**
 * Enrollment talks to the same SmartCAN service and characteristics.
 */
public class SmartCanEnrollmentDeviceConstant extends SmartCanDeviceConstants {
}
