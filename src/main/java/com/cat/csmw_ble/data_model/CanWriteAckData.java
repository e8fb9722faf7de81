/*
 * Acknowledgement for a CAN property write: the property type and ID, the raw ack value and the
 * source component. Extending BLESmartCanDeviceData lets it travel wherever SmartCAN data is
 * expected.
 */
package com.cat.csmw_ble.data_model;

import com.cat.csmw_ble.public_api.CanPropertyDataType;

public class CanWriteAckData extends BLESmartCanDeviceData {
    private CanPropertyDataType canPropertyType;
    private int canPropertyID;
    /**
     * A raw int that this class does not interpret.
     */
    private int writeAck;
    private int sourceComponent;

    public CanPropertyDataType getCanPropertyType() {
        return canPropertyType;
    }

    public void setCanPropertyType(CanPropertyDataType canPropertyType) {
        this.canPropertyType = canPropertyType;
    }

    public int getCanPropertyID() {
        return canPropertyID;
    }

    public void setCanPropertyID(int canPropertyID) {
        this.canPropertyID = canPropertyID;
    }

    public int getWriteAck() {
        return writeAck;
    }

    public void setWriteAck(int writeAck) {
        this.writeAck = writeAck;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }
}
