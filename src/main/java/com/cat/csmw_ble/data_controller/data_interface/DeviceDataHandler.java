/*
 * Abstract base for the handlers that turn raw advertisement bytes into device data objects and
 * pass events to a DeviceController. onReceive asks the subclass's CreateDataObject for an object,
 * stamps name, time, raw bytes and RSSI on it, and hands it to the controller on a new thread.
 * receivedRSSIValue does the same for RSSI-only updates when the controller enables them.
 * Connection, descriptor, notification, scan and error callbacks go straight to the controller on
 * the caller's thread.
 */
package com.cat.csmw_ble.data_controller.data_interface;

import android.util.Log;

import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.utility.Logger;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public abstract   class DeviceDataHandler{
    /**
     * Every forwarded event goes to this controller, so it must be non-null before any callback
     * arrives.
     */
    private DeviceController parentController;

    // Logging Tag Constants ;
    private static final String TAG = DeviceDataHandler.class.getSimpleName() + ": ";

    //Constructor
    public DeviceDataHandler(DeviceController deviceController) {
        this.parentController = deviceController;
    }

    /**
     * Handler for received data
     * @param deviceName name of the received device
     */
    public void onReceive(String deviceName, byte[] manufacturerData, int rss) {

        try {
            Logger.addRecordToLog(TAG + "onReceive:  deviceName - " + deviceName+" rssi - "+rss+" manufacturerData - "+Arrays.toString(manufacturerData));
            // Null payloads are only logged; CreateDataObject is never called with null from here.
            if(manufacturerData!=null) {
                // Creation of data object from the received data
                final BLEDeviceData data = CreateDataObject(manufacturerData);
                // These setters run after CreateDataObject, so they overwrite any name, time or
                // RSSI the subclass may have set; lastSeen and lastSeenInMilliseconds come from
                // two separate Date calls and can differ slightly.
                data.setName(deviceName);
                data.setLastSeen(new Date());
                data.setManufacturerData(manufacturerData);
                data.setRssi(rss);
                data.setLastSeenInMilliseconds(new Date().getTime());
                // call the data received method
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parentController.OnDataChanged(data.getName(), data);
                    }
                });
                thread.start();
            }else
                Logger.addRecordToLog(TAG + "onReceive: manufacturerData is null");
        } catch (Exception e) {
            // Only exceptions thrown before thread.start are caught here; exceptions inside the
            // thread's run are outside this try.
            Logger.addRecordToLog(TAG + "onReceive: " + e.getMessage());
        }
    }

    /**
     * Handler for received data for advertisement
     * @param deviceName name of the received device
     */
    public void onReceiveAdvertisement(String deviceName, byte[] manufacturerData, int rss) {
        Logger.addRecordToLog(TAG + "onReceiveAdvertisement:  deviceName - " + deviceName+" rssi - "+rss+" manufacturerData - "+Arrays.toString(manufacturerData));
        onReceive(deviceName, manufacturerData, rss);
    }


    public void ConnectionStatusChanged(String deviceName, BLEConnectionState state, JSONObject errorObject) {
        Logger.addRecordToLog(TAG + "ConnectionStatusChanged:  deviceName - " + deviceName+"state"+state+"errorObject"+errorObject);
        Log.d(TAG, "ConnectionStatusChanged: "+state);
        parentController.OnConnectionStateChange(deviceName, state ,errorObject);

    }

    public void onCompletedDescriptorWrite(String deviceName, String descriptorCharacteristic, int status, JSONObject errorObject){
        Logger.addRecordToLog(TAG + "onCompletedDescriptorWrite:  deviceName - " + deviceName+"state"+status+"descriptorCharacteristic"+descriptorCharacteristic);
        Log.d(TAG, "onCompletedDescriptorWrite State: "+status);
        parentController.onCompletedDescriptorWrite(deviceName, descriptorCharacteristic, status, errorObject);
    }

    /**
     * This method and the three other error-style callbacks all route their JSON object to the
     * same OnErrorReceived.
     */
    public void bleStatusChanged(JSONObject errorObject) {
        parentController.OnErrorReceived(errorObject);
    }

    public void onErrorReceived(JSONObject errorObject) {
        parentController.OnErrorReceived(errorObject);
    }

    public void locationPermissionStatusChanged(JSONObject errorObject) {
        parentController.OnErrorReceived(errorObject);
    }

    /**
     * Method to create Data object from raw byte array
     * @param manufacturerData received raw byte data
     * @return DeviceData object
     */
    protected abstract BLEDeviceData CreateDataObject(byte[] manufacturerData);

    public void receivedNotificationData(NotificationData notificationData) {
        parentController.receiveNotificationData(notificationData);
    }

    public void receivedRSSIValue(String device_name, int rssi_value) {
        Logger.addRecordToLog(TAG + " receivedRSSIValue:  device_name - " + device_name+" rssi_value - "+rssi_value);

        // When the controller's flag is off, the RSSI reading is logged and dropped.
        if(parentController.getRssiEnableFlag()) {
            Log.d(TAG, " receivedRSSIValue: " + device_name + " - " + rssi_value);
            // A plain BLEDeviceData carries only the name, RSSI and times, with no manufacturer
            // data, and goes to notifyConnectedDeviceData rather than OnDataChanged.
            final BLEDeviceData data = new BLEDeviceData();
            data.setName(device_name);
            data.setRssi(rssi_value);
            data.setLastSeen(new Date());
            data.setLastSeenInMilliseconds(new Date().getTime());
            // call the data received method
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    parentController.notifyConnectedDeviceData(data);
                }
            });
            thread.start();
        }else
            Logger.addRecordToLog(TAG + " receivedRSSIValue RSSI is not enabled");

    }

    public void reportError(JSONObject errorObject) {
        parentController.OnErrorReceived(errorObject);
    }

    public void scanStatusChanged(String statusMessage) {
        parentController.onScanStatusChanged(statusMessage);
    }
}
