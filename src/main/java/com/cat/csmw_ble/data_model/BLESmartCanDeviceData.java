/*
 * SmartCAN device object that can carry several kinds of payload: advertisement data, one CAN
 * property, a diagnostic summary and a diagnostic list. Each payload field is independent and
 * stays null until its setter runs. AssetData and CanWriteAckData extend it.
 */
package com.cat.csmw_ble.data_model;

import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;

import java.util.ArrayList;

public class BLESmartCanDeviceData extends BLEDeviceData {
    // Controller that produced this object; null for enrollment data.
    private DeviceController controller;
    private SmartCanAdvertisementData smartCanAdvertisementData;
    private RequestDataType canRequestType;
    private CanPropertyData canPropertyData;
    private SmartCanDiagnosticSumryData smartCanDiagnosticSumryData;
    /**
     * The list reference is stored and returned as is, so callers share it with this object.
     */
    private ArrayList<SmartCanDignosticData> dignosticDataList;
    private boolean isNotification;

    /**
     * Leaves controller null.
     */
    public BLESmartCanDeviceData() {
    }

    public BLESmartCanDeviceData(DeviceController controller) {
        this.controller = controller;
    }

    public SmartCanAdvertisementData getSmartCanAdvertisementData() {
        return smartCanAdvertisementData;
    }

    public void setSmartCanAdvertisementData(SmartCanAdvertisementData smartCanAdvertisementData) {
        this.smartCanAdvertisementData = smartCanAdvertisementData;
    }

    public RequestDataType getCanRequestType() {
        return canRequestType;
    }

    public void setCanRequestType(RequestDataType canRequestType) {
        this.canRequestType = canRequestType;
    }

    public CanPropertyData getCanPropertyData() {
        return canPropertyData;
    }

    public void setCanPropertyData(CanPropertyData canPropertyData) {
        this.canPropertyData = canPropertyData;
    }

    public SmartCanDiagnosticSumryData getSmartCanDiagnosticSumryData() {
        return smartCanDiagnosticSumryData;
    }

    public void setSmartCanDiagnosticSumryData(SmartCanDiagnosticSumryData smartCanDiagnosticSumryData) {
        this.smartCanDiagnosticSumryData = smartCanDiagnosticSumryData;
    }

    public ArrayList<SmartCanDignosticData> getDignosticDataList() {
        return dignosticDataList;
    }

    public void setDignosticDataList(ArrayList<SmartCanDignosticData> dignosticDataList) {
        this.dignosticDataList = dignosticDataList;
    }

    public void setIsNotification(boolean isNotification) {
        this.isNotification = isNotification;
    }
}
