/*
 * Drives a BLE enrollment session with a smart can and collects the user role, MDID and key it
 * returns into one enrollment record. After a connect, the CONNECTED callback builds a chain of
 * notification characteristics and enables them one at a time through descriptor-write callbacks.
 * When the last one is enabled it reads the asset serial characteristic. The serial bytes become
 * cipherText, the mask XORed with each later user-key and user-role notification before the
 * results go into userEnrollMentData. The user-key branch also writes a default back to the device
 * and publishes the record.
 */
package com.cat.csmw_ble.device_controller;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_controller.SmartCanEnrollmentDataHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.EnrollmentDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.data_model.UserRoleIDData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.Parser.SmartCanParser;
import com.cat.csmw_ble.utility.SmartCanEnrollmentDeviceConstant;
import com.cat.csmw_ble.utility.Utility;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class  SmartCanEnrollmentController extends DeviceController {

    private static final String TAG = SmartCanEnrollmentController.class.getSimpleName()+": ";
    /**
     * Null until the asset serial notification arrives; after that it is the XOR mask for both
     * later notifications and for every default write.
     */
    private byte[] cipherText;
    /**
     * Kept so the user-role branch can store the same key again and leave the record complete.
     */
    private byte[] notifiedEncryptionKey;
    String connectedDeviceName = null;
    EnrollmentDeviceData userEnrollMentData = new EnrollmentDeviceData();

    /**
     * Raw map holding both directions of the chain: Integer index to UUID string, and UUID string
     * to Integer index, so every lookup needs a cast.
     */
    LinkedHashMap notificationCharacteristicMap;
    SmartCanEnrollmentDeviceConstant smartCanEnrollmentDeviceConstant = new SmartCanEnrollmentDeviceConstant();

    /**
     * Index of the last characteristic in the notification chain; completing it ends the chain.
     */
    private final int MAX_NOTIFICATION_CHAR_COUNT = 1;

    public SmartCanEnrollmentController(){
        super();
        // Sets the base-class field so shared controller code uses this device's UUIDs.
        deviceConstant = smartCanEnrollmentDeviceConstant;
    }
    @Override
    public DeviceDataHandler InitializeBLEhandler(DeviceController deviceController) {
        return new SmartCanEnrollmentDataHandler(deviceController);
    }

    @Override
    public String getProfileID() {
        return smartCanEnrollmentDeviceConstant.getSERVICE_UUID();
    }

    /**
     * Ignores its argument; the key used here comes from the device's user-key notification
     * instead.
     */
    @Override
    public void setEncryptionKey(byte[] encryptionKey) {
    }

    @Override
    public void connect(String deviceName, byte[] encryptionKey,byte[] MDID, boolean autoReconnect) throws UnsupportedOperationException {

        try {
            Logger.addRecordToLog(TAG + "connect " + " deviceName - " + deviceName + " encryptionKey - " + " mdid - " + Arrays.toString(MDID) + " autoConnect - " + autoReconnect);
            // Replaces the global device constants before connecting so shared BLE code resolves
            // this profile's UUIDs.
            DeviceConstants.setDeviceConstants(new SmartCanEnrollmentDeviceConstant());


            // isConnected and the name change only when the manager reports success; a false
            // result or an exception leaves the previous values.
            if (BLEManager.getInstance().connect(deviceName, getProfileID())) {
                isConnected = true;
                this.connectedDeviceName = deviceName;
            }
        }
        catch (Exception exception)
        {
            // The exception is logged and swallowed, so the caller gets no error.
            Logger.addRecordToLog(TAG + "connect: " + exception.getMessage());
        }
    }

    @Override
    public void disconnect(String deviceName)  throws UnsupportedOperationException{
        Logger.addRecordToLog(TAG + "disconnect " + " deviceName - " + deviceName);
        BLEManager bleManager = BLEManager.getInstance();

        // A null name does nothing and keeps the current connection state.
        if(deviceName != null)
        {
            bleManager.disconnect(deviceName);
            isConnected = false;
            connectedDeviceName = null;
        }
    }

    @Override
    public void OnConnectionStateChange(String deviceName, BLEConnectionState stateOfConnection, JSONObject errorObject) {
        Logger.addRecordToLog(TAG + "OnConnectionStateChange: " + " deviceName - " + deviceName + " state - " + stateOfConnection +" errorObj - "+ errorObject);

        // The first callback for a name creates a record marked connected with the current time,
        // whatever the reported state; later callbacks reuse it unchanged.
        if (deviceDataList.containsKey(deviceName) == false) {
            BLEDeviceData bleDeviceData  = new BLESmartCanDeviceData(null);
            bleDeviceData.setConnected(true);
            bleDeviceData.setLastSeen(new Date());
            bleDeviceData.setName(deviceName);
            deviceDataList.put(deviceName,bleDeviceData);
        }

        if (stateOfConnection == BLEConnectionState.CONNECTED) {

            Logger.addRecordToLog(TAG + "OnConnectionStateChange:  device connected");
            // Starts the notification chain that ends with the serial read in
            // onCompletedDescriptorWrite.
            setCharacteristicNotification();

        } else if (stateOfConnection == BLEConnectionState.DISCONNECTED) {
            Logger.addRecordToLog(TAG + "OnConnectionStateChange:  device disConnected");
        }
        // Base-class handling runs after the local handling, for every state.
        super.OnConnectionStateChange(deviceName,stateOfConnection,errorObject);

    }

    /*Write default MDID*/
    private void writeDefaultMdid(byte [] data){

        final byte[] defaultMDID = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
        // Combines the default with the serial bytes passed in.
        final byte[] writeDefaultMDID = Utility.bin_Xor(defaultMDID,data);
        BLEManager.getInstance().writeData(getProfileID(),smartCanEnrollmentDeviceConstant.getWR_MDID_AUTH_CHARACTERISTIC_UUID(),writeDefaultMDID);

    }

    /*Write default userRole */
    private void writeDefaultUsrRoleID(byte [] data){
        final byte[] defaultUSR_TYPE_ID = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
        final byte[] writeDefaultUSR_TYPE_ID = Utility.bin_Xor(defaultUSR_TYPE_ID, data);
        BLEManager.getInstance().writeData(getProfileID(), smartCanEnrollmentDeviceConstant.getWR_USERID_ROLE_CHARACTERISTIC_UUID(), writeDefaultUSR_TYPE_ID);

    }

    /*Write default MDKey */
    private void writeDefaultMdkey(byte [] data){

        final byte[] defaultBytesUserKey = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
        final byte[] writeDefaultUserKey = Utility.bin_Xor(defaultBytesUserKey,data);
        BLEManager.getInstance().writeData(getProfileID(), smartCanEnrollmentDeviceConstant.getWR_USER_KEY_CHARACTERISTIC_UUID(), writeDefaultUserKey);
    }

    /*Read engine serial no from Asset Serial No Characteristic*/
    private byte[] getEngineSerialNo(){
        // The returned bytes are discarded by the caller; the serial value is used in the
        // receiveNotificationData branch that matches this characteristic.
        return BLEManager.getInstance().readData(getProfileID(), smartCanEnrollmentDeviceConstant.getRD_ASSET_SERIAL_NO_CHARACTERISTIC_UUID());
    }
    private void sendUserEnrollMentData() {
        // Passes the record as filled so far to the base class's notification path.
        notifyConnectedDeviceData(userEnrollMentData);
    }
    @Override
    public void receiveNotificationData(NotificationData notificationData)   {

        Logger.addRecordToLog(TAG+" receiveNotificationData: notificationData -"+notificationData.getNotificationDataBytes());

        Logger.addRecordToLog(TAG + " receiveNotificationData:  received data for characteristic " + notificationData.getCharacteristicUUID());
        Logger.addRecordToLog(TAG + " receiveNotificationData:  Recevied notificationn data:" + Arrays.toString(notificationData.getNotificationDataBytes()));

        SmartCanParser smartCanParser = new SmartCanParser();
        // Branches on the characteristic UUID, ignoring case; data for any other UUID is only
        // logged.
        if (notificationData.getCharacteristicUUID().equalsIgnoreCase(smartCanEnrollmentDeviceConstant.getRD_ASSET_SERIAL_NO_CHARACTERISTIC_UUID())) {

            // Stored before the null check, so a null payload also clears the mask.
            cipherText = notificationData.getNotificationDataBytes();
                if (cipherText == null) {
                    // A null payload ends the session instead of writing a default.
                    disconnect(connectedDeviceName);
                    return;
                }
                writeDefaultMdid(cipherText);

        } else if (notificationData.getCharacteristicUUID().equalsIgnoreCase(smartCanEnrollmentDeviceConstant.getRD_USER_KEY_CHARACTERISTIC_UUID()) ) {

            Logger.addRecordToLog(TAG + " User Key: " + Arrays.toString(notificationData.getNotificationDataBytes()));

                if (notificationData.getNotificationDataBytes() == null) {
                    disconnect(connectedDeviceName);
                    return;
                }
                // Relies on cipherText already holding the serial bytes, so the serial
                // notification must come first.
                notifiedEncryptionKey = decryptNotificationResponseData(notificationData);
                userEnrollMentData.setMDkey(notifiedEncryptionKey);
                writeDefaultMdkey(cipherText);
                // Only this branch publishes the record; the user-role branch updates it without
                // notifying.
                sendUserEnrollMentData();

        } else if (notificationData.getCharacteristicUUID().equalsIgnoreCase(smartCanEnrollmentDeviceConstant.getRD_USERID_ROLE_CHARACTERISTIC_UUID())) {


            Logger.addRecordToLog(TAG + " User Role: " + Arrays.toString(notificationData.getNotificationDataBytes()));

                if (notificationData.getNotificationDataBytes() == null) {
                    disconnect(connectedDeviceName);
                    return;
                }
                final byte[] userRole = decryptNotificationResponseData(notificationData);
                // The parser's result is cast to UserRoleIDData, so the parser must return that
                // type for role bytes.
                final UserRoleIDData roleData = (UserRoleIDData) smartCanParser.parseSmartCanUserRoleID(userRole);

                userEnrollMentData.setUserRole(roleData.getUserRole());
                userEnrollMentData.setMDID(roleData.getMDID());
                // Stores the key again from the earlier user-key notification; it is null if that
                // notification has not arrived yet.
                userEnrollMentData.setMDkey(notifiedEncryptionKey);
                writeDefaultUsrRoleID(cipherText);

        }
    }

    private byte[] decryptNotificationResponseData(NotificationData notification) {
       // Both the key and the role are unmasked with the same serial bytes.
       return  Utility.bin_Xor(notification.getNotificationDataBytes(), cipherText);
    }

    /*setCharacteristicNotification*/
    private void setCharacteristicNotification(){
        notificationCharacteristicMap= new LinkedHashMap();

        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for User Key.");
       // Each entry is put in both directions so the descriptor callback can map a UUID back to
       // its index.
       notificationCharacteristicMap.put(0,smartCanEnrollmentDeviceConstant.getRD_USER_KEY_CHARACTERISTIC_UUID());
       notificationCharacteristicMap.put(smartCanEnrollmentDeviceConstant.getRD_USER_KEY_CHARACTERISTIC_UUID(),0);

        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for User ID and User Role.");
        notificationCharacteristicMap.put(1, smartCanEnrollmentDeviceConstant.getRD_USERID_ROLE_CHARACTERISTIC_UUID());
        notificationCharacteristicMap.put(smartCanEnrollmentDeviceConstant.getRD_USERID_ROLE_CHARACTERISTIC_UUID(), 1);
        // Only index 0 is enabled here; each later index is enabled after the previous descriptor
        // write completes.
        BLEManager.getInstance().setCharacteristicNotification(getProfileID(), (String) notificationCharacteristicMap.get(0), true);

    }

    @Override
    public void onCompletedDescriptorWrite(String deviceName, String characteristicUUID, int status, JSONObject errorObj) {

        // The UUID is uppercased before lookup, so the callback must only come for UUIDs in the
        // map, stored in that case; status is only logged and never stops the chain.
        int successfulNotificationIndex = (int) notificationCharacteristicMap.get(characteristicUUID.toUpperCase());
        Logger.addRecordToLog(TAG + "successfulNotificationIndex : " + successfulNotificationIndex + " descriptorCharacteristic : " + characteristicUUID + "state : " + status);

        // Example: the user-key write completes with index 0, so index 1 (user role) is enabled
        // next; when that completes with index 1, which equals the maximum, the serial is read.
        if (successfulNotificationIndex == MAX_NOTIFICATION_CHAR_COUNT) {
            // all notifications are enabled.
            // read the engine serial no
            Logger.addRecordToLog(TAG + "engine serial no called");
            getEngineSerialNo();
        } else {
            Logger.addRecordToLog(TAG + "descriptor to write : " + notificationCharacteristicMap.get(successfulNotificationIndex + 1) + " AT " + (successfulNotificationIndex + 1));
            // Looks up the next UUID by index + 1 and enables its notification.
            BLEManager.getInstance().setCharacteristicNotification(getProfileID(), (String) notificationCharacteristicMap.get(successfulNotificationIndex + 1), true);
        }
    }
}
