/*
 * Builds a BLEWTIDDeviceData from a WTID advertisement. It reads a battery value from the first
 * two bytes and stamps the time seen. When the payload has at least 6 bytes, it also reads an
 * hours value from bytes 2 to 4.
 */
package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEWTIDDeviceData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.utility.Utility;

import java.util.Arrays;
import java.util.Date;

public class WTIDDeviceDataHandler extends DeviceDataHandler {

    public WTIDDeviceDataHandler(DeviceController deviceController){
        super(deviceController);
    }

    final int MIN_ADV_DATA_LENGTH = 6;

    @Override
    protected BLEDeviceData CreateDataObject(byte[] manufacturerData) {
        BLEWTIDDeviceData wtidDeviceData = new BLEWTIDDeviceData();

        // Byte 0 is the low byte and byte 1 the high byte, so [0x10, 0x27] gives 0x2710 = 10000,
        // and dividing by 2202.15 gives about 4.541; this read needs at least two bytes.
        int batteryValue = (manufacturerData[0] & 0xFF) | ((manufacturerData[1] & 0xFF) << 8);
        wtidDeviceData.setLastSeen(new Date());
        wtidDeviceData.setBattery_value((double)batteryValue/2202.15);
        if (manufacturerData != null && manufacturerData.length >= MIN_ADV_DATA_LENGTH) {
            // Bytes 2 to 5 are reversed and then indexes 1 to 3 are taken, which are original
            // bytes 4, 3, 2 in that order; original byte 5 is dropped.
            byte[] wtidHourByte = Arrays.copyOfRange(manufacturerData, 2, 6);
            reverse(wtidHourByte);
            System.out.println("Reverse data " + Arrays.toString(wtidHourByte));
            byte[] wtidHrsPadByte = Arrays.copyOfRange(wtidHourByte, 1, 4);
            byte[] newWtidHourPadByte = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            System.arraycopy(wtidHrsPadByte, 0, newWtidHourPadByte, 5, 3);
            Double wtiDHours = (double) Utility.toLong(newWtidHourPadByte);
            wtidDeviceData.setWTIDHours(wtiDHours);
        }
        return wtidDeviceData;
    }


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
