/*
 * Parcelable carrier pairing a characteristic UUID with the raw bytes received for it.
 * writeToParcel writes the UUID and then the bytes. The Parcel constructor, reached through
 * CREATOR, reads them back in that same order to rebuild the object on the receiving side.
 */
package com.cat.csmw_ble.data_model.NotificationModel;

import android.os.Parcel;
import android.os.Parcelable;

// A characteristic notification, passed from the BLE service to BLEManager inside an Intent.
public class NotificationData implements Parcelable {
    private String characteristicUUID;
    private byte[] notificationDataBytes;

    public NotificationData(String characteristicUUID, byte[] notificationDataBytes) {
        this.characteristicUUID = characteristicUUID;
        this.notificationDataBytes = notificationDataBytes;
    }

    protected NotificationData(Parcel in) {
        // Reads must follow the write order in writeToParcel exactly; swapping them would misread
        // the Parcel.
        characteristicUUID = in.readString();
        notificationDataBytes = in.createByteArray();
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getNotificationDataBytes() {
        return notificationDataBytes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(characteristicUUID);
        dest.writeByteArray(notificationDataBytes);
    }

    @Override
    public int describeContents() {
        // Zero, since the object holds no file descriptors.
        return 0;
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };
}
