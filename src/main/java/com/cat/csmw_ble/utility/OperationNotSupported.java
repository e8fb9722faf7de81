/*
 * Checked exception thrown by DeviceController's default requestDeviceData and writeDeviceData
 * when a device type does not override them.
 */
package com.cat.csmw_ble.utility;

public class OperationNotSupported extends Exception {
    private static final long serialVersionUID = 1L;

    public OperationNotSupported(String message) {
        super(message);
    }

    public OperationNotSupported(String message, Throwable cause) {
        super(message, cause);
    }
}
