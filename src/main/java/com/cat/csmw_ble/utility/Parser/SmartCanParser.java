/*
 * Turns SmartCAN payloads into the library's data objects, with one method per message kind. Each
 * method reads fixed byte offsets, widening single bytes to 0 to 255 with toUnsigned and four-byte
 * fields with Utility.toInt. The data and diagnostic summary methods fill the
 * BLESmartCanDeviceData they are given and tag it with its request type; the others return new
 * objects. Payloads shorter than a method's fixed offsets throw ArrayIndexOutOfBoundsException.
 */
package com.cat.csmw_ble.utility.Parser;

import com.cat.csmw_ble.data_model.AssetData;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.CanPropertyData;
import com.cat.csmw_ble.data_model.CanWriteAckData;
import com.cat.csmw_ble.data_model.PeripheralIDData;
import com.cat.csmw_ble.data_model.SmartCanDiagnosticSumryData;
import com.cat.csmw_ble.data_model.SmartCanDignosticData;
import com.cat.csmw_ble.data_model.UserRoleIDData;
import com.cat.csmw_ble.data_model.configuration_model.DeviceUserRole;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.public_api.CanPropertyDataType;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.Utility;

import java.util.Arrays;

/**
 * Decodes the (already decrypted) answers of the SmartCAN dongle. Multi-byte values are big-endian.
 */
public class SmartCanParser {

    private static final String TAG = SmartCanParser.class.getSimpleName() + ": ";
    private static final int MDID_LENGTH = 6;
    private static final int MAC_ID_LENGTH = 6;

    private int toUnsigned(byte value) {
        // Masks out sign extension: the byte 0xFE is -2 in Java but yields 254 here.
        return value & 0xFF;
    }

    private int toInt(byte[] data, int from) {
        // Copies exactly four bytes from the offset, so from 1 takes bytes 1 to 4; if fewer bytes
        // remain, copyOfRange pads with zeros.
        return Utility.toInt(Arrays.copyOfRange(data, from, from + 4));
    }

    private CanPropertyDataType toCanPropertyDataType(byte value) {
        // Only 0x00 means SPN; every other value, 0x01 or 0xFF alike, gives PID.
        return value == 0x00 ? CanPropertyDataType.SPN : CanPropertyDataType.PID;
    }

    /* type(1), id(4), source(1), size(1), value(size) */
    public BLESmartCanDeviceData parseSmartCanData(byte[] data, BLESmartCanDeviceData deviceData) {
        Logger.addRecordToLog(TAG + "parseSmartCanData: " + Arrays.toString(data));
        CanPropertyData propertyData = new CanPropertyData();
        propertyData.setCanPropertyType(toCanPropertyDataType(data[0]));
        propertyData.setCanPropertyID(toInt(data, 1));
        propertyData.setSourceComponent(toUnsigned(data[5]));
        // Size is unsigned, so it allows up to 255 value bytes; a size byte of 0x02 copies bytes 7
        // and 8.
        int size = toUnsigned(data[6]);
        propertyData.setCanPropertyResponseSize(size);
        // If the payload is shorter than 7 + size, copyOfRange pads the value with zero bytes.
        propertyData.setCanPropertyValue(Arrays.copyOfRange(data, 7, 7 + size));
        // The caller's object is changed in place and also returned.
        deviceData.setCanRequestType(RequestDataType.ECAN_DATA_REQ);
        deviceData.setCanPropertyData(propertyData);
        return deviceData;
    }

    /* codeType(1), faultCount(1), source(1), discoveredECMs(2) */
    public BLESmartCanDeviceData parseSmartCanDignosticSummery(byte[] data, BLESmartCanDeviceData deviceData) {
        Logger.addRecordToLog(TAG + "parseSmartCanDignosticSummery: " + Arrays.toString(data));
        SmartCanDiagnosticSumryData summaryData = new SmartCanDiagnosticSumryData();
        summaryData.setCodeType(toUnsigned(data[0]));
        summaryData.setFaultCount(toUnsigned(data[1]));
        summaryData.setSourceComponent(toUnsigned(data[2]));
        // Bytes 3 and 4, since the upper bound 5 is exclusive.
        summaryData.setDiscoveredECMs(Arrays.copyOfRange(data, 3, 5));
        deviceData.setCanRequestType(RequestDataType.ECAN_DIAGNO_SUMRY);
        deviceData.setSmartCanDiagnosticSumryData(summaryData);
        return deviceData;
    }

    /* faultIndex(1), source(1), code(4), fmi(1), oc(1), wci(1) */
    public SmartCanDignosticData parseSmartCanDignosticData(byte[] data, BLESmartCanDeviceData deviceData) {
        Logger.addRecordToLog(TAG + "parseSmartCanDignosticData: " + Arrays.toString(data));
        SmartCanDignosticData dignosticData = new SmartCanDignosticData();
        dignosticData.setfaultIndex(toUnsigned(data[0]));
        dignosticData.setSourceComponent(toUnsigned(data[1]));
        // Bytes 2 to 5; fmi, oc and wci follow at 6, 7 and 8, so the payload needs at least 9
        // bytes.
        dignosticData.setCode(toInt(data, 2));
        dignosticData.setFmi(toUnsigned(data[6]));
        dignosticData.setOc(toUnsigned(data[7]));
        dignosticData.setWci(toUnsigned(data[8]));
        return dignosticData;
    }

    /* type(1), id(4), source(1), ack(1) */
    public CanWriteAckData parseSmartCanWriteAcknowledgement(byte[] data) {
        Logger.addRecordToLog(TAG + "parseSmartCanWriteAcknowledgement: " + Arrays.toString(data));
        CanWriteAckData ackData = new CanWriteAckData();
        ackData.setCanPropertyType(toCanPropertyDataType(data[0]));
        ackData.setCanPropertyID(toInt(data, 1));
        ackData.setSourceComponent(toUnsigned(data[5]));
        // The ack is the raw byte widened to 0 to 255 and is not interpreted here.
        ackData.setWriteAck(toUnsigned(data[6]));
        return ackData;
    }

    /* MDID(6), role(1) */
    public BLEDeviceData parseSmartCanUserRoleID(byte[] data) {
        Logger.addRecordToLog(TAG + "parseSmartCanUserRoleID: " + Arrays.toString(data));
        UserRoleIDData roleData = new UserRoleIDData();
        roleData.setMDID(Arrays.copyOfRange(data, 0, MDID_LENGTH));
        // The role byte sits right after the six-byte MDID, at index 6.
        switch (data[MDID_LENGTH]) {
            case (byte) 0x01:
                roleData.setUserRole(DeviceUserRole.ADMIN);
                break;
            case (byte) 0x02:
                roleData.setUserRole(DeviceUserRole.RESTRICTED);
                break;
            // The cast matters here: 0xFE is the int 254, outside byte range, while as a byte it
            // is -2 and matches the signed value read from data.
            case (byte) 0xFE:
                roleData.setUserRole(DeviceUserRole.DELETE);
                break;
            // An unknown role byte leaves userRole null.
            default:
                break;
        }
        return roleData;
    }

    public AssetData parseSmartCanAssetData(byte[] data) {
        AssetData assetData = new AssetData();
        // The whole payload becomes the serial number, undecoded.
        assetData.setAssetSerialNo(data);
        return assetData;
    }

    public PeripheralIDData parseSmartCanPeripheralIDData(byte[] data) {
        PeripheralIDData peripheralIDData = new PeripheralIDData();
        // Only the first six bytes are kept; later bytes are ignored, and a shorter payload is
        // padded with zeros.
        peripheralIDData.setPeripheralMACID(Arrays.copyOfRange(data, 0, MAC_ID_LENGTH));
        return peripheralIDData;
    }
}
