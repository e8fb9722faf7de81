package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEEPACDeviceData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.utility.Utility;

public class ECAPDeviceDataHandler extends DeviceDataHandler {

    public ECAPDeviceDataHandler(DeviceController deviceController){
        super(deviceController);
    }

    final int MIN_ADV_DATA_LENGTH = 6;
    final int FRQ_HISTOGRAM_BYTE_DATA_SIZE = 2;
    final int ENG_HRS_RESOLUTION = 360;
    final int BAT_VOLT_RESOLUTION = 512;
    final double BAT_VOLT_DIVISION_FACT = 2202.15;
    final int NIBLE_LENGTH = 4;


    @Override
    protected BLEDeviceData CreateDataObject(byte[] manufacturerData) {
        BLEEPACDeviceData ecapDeviceData = new BLEEPACDeviceData();

        // A missing payload or one under 6 bytes returns an object with no fields set, since the
        // reads below go up to byte 5.
        if (manufacturerData==null || manufacturerData.length < MIN_ADV_DATA_LENGTH) return ecapDeviceData;

        // Buffering bytes to make an integer byte array
        byte[] engineHrs = new byte[]{0,0,0,0};
        // Bytes 0 and 1 fill the last two slots of a zeroed four-byte buffer, so the upper half of
        // the int stays zero.
        System.arraycopy(manufacturerData, 0, engineHrs, 2, 2);
        // Each raw unit counts as 360, so a raw value of 10 gives 3600.
        ecapDeviceData.setEngineHours(Utility.toInt(engineHrs) * ENG_HRS_RESOLUTION);

        // Formula for received battery voltage to voltage value = (battery_voltage_bit * 512) / 2202.15
        int battery_voltage_bit = (manufacturerData[2] & 0xF0) >> 4;
        // The top nibble of byte 2 ranges from 0 to 15. Nibble 15 gives 7680 / 2202.15, about
        // 3.49.
        double battery_voltage = (double) (battery_voltage_bit * BAT_VOLT_RESOLUTION) / BAT_VOLT_DIVISION_FACT;
        ecapDeviceData.setBatteryVoltage(battery_voltage);

        // Buffering bytes to make an integer byte array
        byte[] startCyclesBytes = new byte[] { 0, 0, 0, 0 };
        System.arraycopy(manufacturerData, 2, startCyclesBytes, 2, 2);
        // Bytes 2 and 3 are read, and the mask keeps the low 12 bits, so the result is 0 to 4095.
        ecapDeviceData.setEngineStartCycles((Utility.toInt(startCyclesBytes)) & 0xFFF);

        // Buffering bytes to make an integer byte array
        byte[] histogramBytes = new byte[] { 0, 0, 0, 0 };
        // The offset is 2 * 2 = 4, so this reads bytes 4 and 5.
        System.arraycopy(manufacturerData, 2*FRQ_HISTOGRAM_BYTE_DATA_SIZE, histogramBytes, 2, 2);
        // Four 2-bit entries per byte over two bytes gives 8 entries. Entry i takes bits 2i and
        // 2i+1, so a buffered 0x001B gives 3, 2, 1, 0, 0, 0, 0, 0.
        int[] frqHistogramArray = new int[NIBLE_LENGTH * FRQ_HISTOGRAM_BYTE_DATA_SIZE];
        int histogramBits = Utility.toInt(histogramBytes);

        // Split the buffered value into eight 2-bit frequency histogram entries
        for (int i = 0, lEnd = frqHistogramArray.length - 1; i <= lEnd; i++)
            frqHistogramArray[i] =  histogramBits >> i * 2 & 0x03;
        ecapDeviceData.setFrequencyHistograms(frqHistogramArray);

        return ecapDeviceData;
    }
}
