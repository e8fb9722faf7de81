/*
 * Builds a BLESmartCanDeviceData from a SmartCan advertisement for enrollment. CreateDataObject
 * reverses the payload in place and reads engine hours, fault count and discovered ECMs from fixed
 * offsets. It collects them in a SmartCanAdvertisementData, which is attached only if every read
 * succeeds. The result is created with a null controller rather than the one stored in the field.
 */
package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.SmartCanAdvertisementData;
import com.cat.csmw_ble.device_controller.SmartCanEnrollmentController;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.Utility;

import java.util.Arrays;

public class SmartCanEnrollmentDataHandler extends DeviceDataHandler {
    DeviceController smartCanDeviceController;

    public SmartCanEnrollmentDataHandler(DeviceController deviceController) {
        super(deviceController);
        smartCanDeviceController = deviceController;
    }

    final int MIN_ADV_DATA_LENGTH = 6;

    private static final String TAG = SmartCanEnrollmentController.class.getSimpleName() + ": ";


    @Override
    protected BLEDeviceData CreateDataObject(byte[] manufacturerData) {
        // The data object is constructed with null, not with smartCanDeviceController, unlike the
        // field set in the constructor.
        BLESmartCanDeviceData bleSmartCanDeviceData = new BLESmartCanDeviceData(null);
        SmartCanAdvertisementData smartCanAdvertisementData = new SmartCanAdvertisementData();
        Logger.addRecordToLog(TAG + "CreateDataObject:  manufacturerData - " + Arrays.toString(manufacturerData));

        // Null payloads, payloads shorter than 6 bytes, and any exception during parsing all
        // return the object with no advertisement data set.
        if (manufacturerData != null && manufacturerData.length >= MIN_ADV_DATA_LENGTH) {
            try {
                // The caller's array is reversed in place, so onReceive later records the reversed
                // bytes as the manufacturer data.
                reverse(manufacturerData);
                System.out.println("Reverse data " + Arrays.toString(manufacturerData));
                // For an 8-byte payload b0..b7, reversed indexes 3 to 5 are b4, b3, b2; they fill
                // the last three of eight zeroed slots before Utility.toLong.
                byte[] engHoursByte = Arrays.copyOfRange(manufacturerData, 3, 6);
                byte[] engHrsPadByte = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                System.arraycopy(engHoursByte, 0, engHrsPadByte, 5, 3);
                Double engineHours = (double) Utility.toLong(engHrsPadByte);

                //Fault Count is of 1 byte
                byte[] faultCountByte = new byte[]{0, 0};
                // The reversed index 2 is original byte n-3, for example b5 of an 8-byte payload.
                System.arraycopy(manufacturerData, 2, faultCountByte, 1, 1);
                short faultCount = Utility.toShort(faultCountByte);

                //Discovered ECMs are the first 2 bytes
                byte[] ecmCountByte = new byte[]{0, 0};
                System.arraycopy(manufacturerData, 0, ecmCountByte, 0, 2);


                smartCanAdvertisementData.setEngineHours(engineHours);
                smartCanAdvertisementData.setFaultCount(faultCount);
                smartCanAdvertisementData.setDiscoveredECMs(ecmCountByte);

                bleSmartCanDeviceData.setSmartCanAdvertisementData(smartCanAdvertisementData);
                Logger.addRecordToLog(TAG + "CreateDataObject:  faultCount - " + faultCount + " engineHrs - "+engineHours+" discoveredECMs - "+Arrays.toString(ecmCountByte));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bleSmartCanDeviceData;
    }


    /**
     * Swaps from both ends inward in place; null and arrays of length 0 or 1 are not changed.
     */
    public void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }
}
