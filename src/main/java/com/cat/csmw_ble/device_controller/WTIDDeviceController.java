/*
 * Controller for WTID devices that only supplies this profile's constants and data handler and
 * writes received readings to a log file. connect and disconnect always throw, and notifications
 * are ignored. initialize must run before getProfileID, since it sets the constants that the
 * profile ID is read from. logReceivedData formats one reading and hands it to appendLog, which
 * appends it with a timestamp.
 */
package com.cat.csmw_ble.device_controller;

import android.content.Context;
import android.os.Environment;

import com.cat.csmw_ble.data_controller.WTIDDeviceDataHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEWTIDDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.DeviceConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class WTIDDeviceController extends DeviceController {

    private static final String TAG = "WTIDDeviceController";

    @Override
    public DeviceDataHandler InitializeBLEhandler(DeviceController deviceController) {
        return new WTIDDeviceDataHandler(deviceController);
    }

    @Override
    public void initialize(Context context) {
        // The WTID constants must be selected before super.initialize runs, so base-class setup
        // sees them.
        DeviceConstants.initializeDeviceConstant(BLESupportedDevices.WTID);
        deviceConstant = DeviceConstants.getDeviceConstantsFromDeviceType();
        super.initialize(context);

    }

    @Override
    public String getProfileID() {
        // deviceConstant stays null until initialize has run.
        return deviceConstant.getSERVICE_UUID();

    }

    @Override
    public void setEncryptionKey(byte[] encryptionKey) {

    }

    @Override
    public void connect(final String address, byte[] encryptionKey, byte[] mdid, boolean autoConnect) throws UnsupportedOperationException {
        // Connection management is not offered by this controller; callers get an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public void disconnect(String deviceName) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void receiveNotificationData(NotificationData notificationData) {


    }


    public void logReceivedData(String deviceName, BLEDeviceData bleDeviceData) {

        // The cast requires a BLEWTIDDeviceData, and the manufacturer data must hold at least two
        // bytes.
        final BLEWTIDDeviceData wtidData = (BLEWTIDDeviceData) bleDeviceData;

        // %02X prints each byte as two uppercase hex digits, treating it as unsigned: 10 becomes
        // "0A", and -1 becomes "FF".
        appendLog("\nReceived at: " +
                (new Date()).toString() +
                "\nDevice: " + deviceName +
                "\nBat: " + wtidData.getBattery_value() +
                " \nManufacturer Data:" + String.format("%02X", bleDeviceData.getManufacturerData()[0])
                + " " + String.format("%02X", bleDeviceData.getManufacturerData()[1])
        );
    }


    public void appendLog(String text) {
        String currentDateandTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // A single fixed file in the external storage root, shared by every call.
        File logFile = new File(Environment.getExternalStorageDirectory() + "/PL161CatScanlog.file");

        // If creation fails, the stack trace is printed and the append is still attempted.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            //BufferedWriter for performance, true to set append to file flag
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                buf.append(currentDateandTime + " -- " + text);
                buf.newLine();
            }
        } catch (IOException e) {
            // Write errors are printed, not thrown, so logging never interrupts the caller.
            e.printStackTrace();
        }

    }
}
