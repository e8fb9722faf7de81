/*
 * Drives a BLE dongle through a key-based handshake, then carries encrypted CAN, diagnostic, role
 * and peripheral-ID traffic between the app and the device. After the link comes up,
 * OnConnectionStateChange enables six notifications one at a time through
 * onCompletedDescriptorWrite and then reads the asset serial number. Its reply starts
 * requestAuthentication, the verification-number notification builds the session cipherText, and a
 * user-role reply marks the controller connected and reports CONNECTED to the base class. From
 * then on every request is XORed with cipherText before it is written, and every notified response
 * except the verification number and the asset serial is XORed back before parsing.
 * Diagnostic-data reads share two counters, a 3000 ms timeout on timerHandler and a running flag
 * that blocks other requests until all faults arrive or the timeout fires.
 */
package com.cat.csmw_ble.device_controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_controller.SmartCanDeviceHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.CanRequestPropertyID;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.data_model.SmartCanDignosticData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractRequestParameters;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLECanDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLECanWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDiagnosticDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLEDiagnosticSummaryRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLEUpdateDeviceRole;
import com.cat.csmw_ble.data_model.configuration_model.BLEWritePeripheralID;
import com.cat.csmw_ble.data_model.configuration_model.DeviceUserRole;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.CanPropertyDataType;
import com.cat.csmw_ble.utility.CryptoException;
import com.cat.csmw_ble.utility.CryptoUtils;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.OperationNotSupported;
import com.cat.csmw_ble.utility.Parser.SmartCanParser;
import com.cat.csmw_ble.utility.SmartCanDeviceConstants;
import com.cat.csmw_ble.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device controller for the SmartCAN device.
 */
final public class SmartCanDeviceController extends DeviceController {
    private static final String TAG = SmartCanDeviceController.class.getSimpleName() + ": ";
    /**
     * Index of the last of the six notification characteristics registered in
     * setCharacteristicNotification (indices 0 to 5); completing this index ends the enable chain.
     */
    private final int MAX_NOTIFICATION_CHAR_COUNT = 5;
    /**
     * Fault count of the latest diagnostic-data request, copied from the request parameters before
     * writeDignosticDataRequest runs.
     */
    private int faultCount;
    /**
     * Number of fault notifications expected for the running diagnostic request; zero means none
     * is pending, and sendDiagnosticData or a rejected notification sets it back to zero.
     */
    private int requestFaultCount = 0;
    /**
     * Fault notifications accepted so far for the running request; equality with requestFaultCount
     * marks the last fault.
     */
    private int notifiedFaultCount = 0;
    /**
     * Raised while a diagnostic-data request is outstanding; writeBleRequest and
     * writeDignosticDataRequest refuse new work with error 1123 until the last fault arrives or
     * the 3000 ms timeout clears it.
     */
    boolean isDiagnosticDataRequestRunning = false;
    /**
     * Session XOR pad. It is null before authentication, equals the asset serial number after
     * requestAuthentication, and is then replaced by the encrypted verification number; disconnect
     * and DISCONNECTED set it back to null.
     */
    private byte[] cipherText = null;
    /**
     * Device data keyed by device name in insertion order; getConnectedDeviceData returns the
     * first entry flagged connected.
     */
    protected Map<String, BLEDeviceData> connectedDeviceListCache;
    /**
     * Name of the link reported CONNECTED; disconnect(null) falls back to it.
     */
    String connectedDeviceName = null;
    /**
     * Supplied by connect and required by the handshake: encryptionKey encrypts the verification
     * number, and mdid is XORed into both authentication writes.
     */
    byte[] encryptionKey = null;
    byte[] mdid = null;
    byte[] engineSerialNo = null;
    /**
     * timerHandler carries the diagnostic timeout and exists only from CONNECTED to DISCONNECTED;
     * userRoleReadTimerHandler carries the delayed user-role re-read.
     */
    Handler timerHandler, userRoleReadTimerHandler;
    Runnable timerRunnable, userRoleReadtimerRunnable;
    /* initialise SmartCan data Handler class */
    @Override
    public DeviceDataHandler InitializeBLEhandler( DeviceController controller) {
        return new SmartCanDeviceHandler( controller);
    }

    /**
     * Source of the service and characteristic UUIDs used for every read, write and notification
     * here.
     */
    SmartCanDeviceConstants smartCanDeviceConstant = new SmartCanDeviceConstants();
    /**
     * Instantiates a new smart can controller.
     */
    public SmartCanDeviceController() {
    }

    @Override
    public void initialize(Context context) {

        Logger.addRecordToLog(TAG + "initialize " + " context - " + context);
        // The device type is selected before super.initialize, so deviceConstant already holds
        // this type's values when the base initialisation runs.
        DeviceConstants.initializeDeviceConstant(BLESupportedDevices.SmartCAN);
        deviceConstant = DeviceConstants.getDeviceConstantsFromDeviceType();
        // The cache starts empty on each initialize, dropping entries from any earlier session.
        connectedDeviceListCache = new LinkedHashMap<>();
        super.initialize(context);


    }

    @Override
    public String getProfileID() {
        return smartCanDeviceConstant.getSERVICE_UUID();
    }

    @Override
    public void connect( String deviceName, byte[] encryptionKey, byte[] mdid, boolean autoConnect) throws UnsupportedOperationException {


        try {
            Logger.addRecordToLog(TAG + "connect " + " deviceName - " + deviceName + " encryptionKey -  mdid - " + Arrays.toString(mdid) + " autoConnect - " + autoConnect);
            // Both secrets are needed later in the handshake, so a missing one is reported as
            // error 1134 and no connection is attempted.
            if (mdid == null || encryptionKey == null) {
                 handler.reportError(BLEManager.getInstance().createErrorJSONObject(1134));
                return;
            }

            this.encryptionKey = encryptionKey;
            this.mdid = mdid;
            DeviceConstants.initializeDeviceConstant(BLESupportedDevices.SmartCAN);
            // Only the link is started here; the app hears CONNECTED later, after the notification
            // chain and the user-role handshake have succeeded.
            if (BLEManager.getInstance().connect(deviceName, getProfileID())) {
                Logger.addRecordToLog(TAG + "connection started");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            Logger.addRecordToLog(TAG + "connect: " + exp.getMessage());
        }

    }

    @Override
    public void disconnect( String deviceName) throws UnsupportedOperationException {

        Logger.addRecordToLog(TAG + "disconnect " + " deviceName - " + deviceName);
        BLEManager bleManager = BLEManager.getInstance();
        // A null name targets the device recorded at CONNECTED.
        if (deviceName != null) {
            // Disconnect device
            bleManager.disconnect(deviceName);
        } else {
            bleManager.disconnect(connectedDeviceName);
        }
        // Session state is cleared at once rather than on the DISCONNECTED callback, so requests
        // issued after this fail the isConnected check.
        isConnected = false;
        cipherText = null;
        connectedDeviceName = null;
    }

    /**
     * Second authentication write: the mdid XORed with the new cipherText goes to the verification
     * characteristic. It must run after cipherText has been replaced, or the write would still use
     * the asset-serial pad.
     */
    private void writeVerificationMDID() {
        // xor MDID and Cipher Text.
        byte[] xoredMdid = Utility.bin_Xor(this.mdid, this.cipherText);
        //write to encrypted verification MDID to A5S4
         BLEManager.getInstance().writeData(getProfileID(),
                smartCanDeviceConstant.getWR_VERYFICATION_NO_AUTH_CHARACTERISTIC_UUID(), xoredMdid);

    }

    /**
     * Handles every verification-number notification, whose payload arrives XORed with the current
     * cipherText and is unmasked first. While cipherText still equals engineSerialNo, which is the
     * state requestAuthentication leaves, this is the first verification number: it is encrypted
     * into the new cipherText and answered with writeVerificationMDID. Any later one takes the
     * keep-alive branch.
     */
    private void  generateCipherTextFromVerificationNo(NotificationData notificationData) {
        // Xor the verification no with the cipherText
        byte[] xoredVerificationNo = Utility.bin_Xor(notificationData.getNotificationDataBytes(), this.cipherText );
        // check if cipher test and engine serial no are equal. it means this is notification sent for first, and need to encrypt verification no to get cipher text
        if( Arrays.equals( this.cipherText, this.engineSerialNo)) {
            // Example: if the unmasked number ends in 0x0A, encryptVerificationNoToGetCipherText
            // raises that byte to 0x0B and encrypts all 16 bytes with encryptionKey, and the
            // result becomes the pad for all later traffic.
            this.cipherText = encryptVerificationNoToGetCipherText( this.encryptionKey, xoredVerificationNo );
            writeVerificationMDID();
        }  else {
            // keep-alive case: answer the verification no with 16 zero bytes
            Logger.addRecordToLog( "its dummy notification for verification no to keep connection alive. " + xoredVerificationNo  );
            BLEManager.getInstance().writeData(getProfileID(),
                    smartCanDeviceConstant.getWR_VERYFICATION_NO_AUTH_CHARACTERISTIC_UUID(), new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0} );

            // Until the controller is marked connected, the user-role characteristic is read now
            // and again after 1000 ms, so authentication can still finish if its notification was
            // lost; invalidateUserRoleReadTimer cancels the delayed read.
            if( !isConnected) {

                // The delayed read is posted to the main looper, so it runs on the main thread
                // whatever thread delivered this notification.
                userRoleReadTimerHandler = new Handler(Looper.getMainLooper());
                Logger.addRecordToLog( "read user ID and role in case of notification missed.");
                // read the usr by default, in case we miss the authentication notification.
                BLEManager.getInstance().readData(getProfileID(),
                        smartCanDeviceConstant.getRD_USERID_ROLE_CHARACTERISTIC_UUID());

                userRoleReadtimerRunnable = new Runnable() {
                    public void run() {
                        Logger.addRecordToLog("read user ID and role in case of notification missed. timer called");
                        BLEManager.getInstance().readData(getProfileID(),
                                smartCanDeviceConstant.getRD_USERID_ROLE_CHARACTERISTIC_UUID());
                    }
                };

                userRoleReadTimerHandler.postDelayed(userRoleReadtimerRunnable, 1000);
            }
        }
    }

    /**
     * Turns the unmasked verification number into the next cipherText. The last byte is
     * incremented with byte wrap-around (0xFF becomes 0x00), which modifies the caller's array,
     * and the 16 bytes are encrypted with encryptKey. Sixteen zero bytes, a null key or any
     * exception, such as an input shorter than 16 bytes at the increment, leaves the result null.
     */
    private byte[] encryptVerificationNoToGetCipherText(byte[] encryptKey, byte[] bytes) {
        byte[] cipherText = null;
        try {
            if ( !Arrays.equals( bytes, new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}) && bytes != null ) {
                if (bytes != null) {
                    for (int i = 0; i < bytes.length; i++) {
                        Logger.addRecordToLog(TAG + String.format("%02X ", bytes[i]));
                    }

                    bytes[15] += 1;
                    if (encryptKey != null) {
                        // encrypt the input bytes.
                        cipherText = encryptData(encryptKey, bytes);
                    }

                } else {
                    Logger.addRecordToLog(TAG + " receiveNotificationData Read bytes are null");
                }

            }

        } catch (Exception exp) {
            Logger.addRecordToLog(TAG + " receiveNotificationData: " + exp.getMessage());
        }
        return cipherText;
    }

    /**
     * Logs the first 16 input bytes and encrypts them with CryptoUtils. Only CryptoException is
     * handled here and yields null; other runtime exceptions reach the caller's catch.
     */
    private byte[] encryptData(byte[] encryptKey, byte[] bytes) {
        byte[] cipherText = null;
        try {
            Logger.addRecordToLog(TAG + "encryptData : Input byte: " + String.format("%02X ", bytes[0])
                    + " " + String.format("%02X ", bytes[1]) + " " + String.format("%02X ", bytes[2])
                    + " " + String.format("%02X ", bytes[3]) + " " + String.format("%02X ", bytes[4])
                    + " " + String.format("%02X ", bytes[5]) + " " + String.format("%02X ", bytes[6])
                    + " " + String.format("%02X ", bytes[7]) + " " + String.format("%02X ", bytes[8])
                    + " " + String.format("%02X ", bytes[9]) + " " + String.format("%02X ", bytes[10])
                    + " " + String.format("%02X ", bytes[11]) + " " + String.format("%02X ", bytes[12])
                    + " " + String.format("%02X ", bytes[13]) + " " + String.format("%02X ", bytes[14])
                    + " " + String.format("%02X ", bytes[15]));

            cipherText = CryptoUtils.encrypt(encryptKey, bytes);

            Logger.addRecordToLog(TAG + "---------Input byte encrypted");
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        return cipherText;
    }

    /**
     * Requests are masked rather than encrypted: the request bytes are XORed with the session pad,
     * and decryptNotificationResponseData applies the same XOR to replies.
     */
    private byte[] encryptRequestUsingCipherText(byte[] cipherText, byte[] requestInput) {

        return Utility.bin_Xor(requestInput, cipherText);
    }

    /**
     * Uses the pad that is current when the notification is handled, so replies that arrive after
     * cipherText changes are unmasked with the new value.
     */
    private byte[] decryptNotificationResponseData(NotificationData notificationData) {

        return Utility.bin_Xor(notificationData.getNotificationDataBytes(), this.cipherText);
    }

    /* call back for receiving Notification data */
    @Override
    public void receiveNotificationData( NotificationData notificationData) {

        try {
            Logger.addRecordToLog(TAG + " receiveNotificationData: notificationData -" + notificationData.getNotificationDataBytes());
            Logger.addRecordToLog(TAG + " receiveNotificationData:  received data for characteristic " + notificationData.getCharacteristicUUID());

            // Dispatch is on the characteristic UUID, compared case-insensitively; a UUID that
            // matches no branch is ignored.
            SmartCanDeviceConstants deviceConst = new SmartCanDeviceConstants();
            // Parsers fill the first connected entry from the cache, or a fresh object when no
            // entry is flagged connected.
            BLESmartCanDeviceData deviceData = (BLESmartCanDeviceData) getConnectedDeviceData(connectedDeviceListCache);

            if (deviceData == null) {
                deviceData = new BLESmartCanDeviceData();
            }
            SmartCanParser parser = new SmartCanParser();

            Logger.addRecordToLog(TAG + " receiveNotificationData:  Recevied notificationn data:" + Arrays.toString(notificationData.getNotificationDataBytes()));
             if (notificationData.getCharacteristicUUID().equalsIgnoreCase(deviceConst.getVERIFICATION_NO_CHARACTERISTIC_UUID()))  {

                 generateCipherTextFromVerificationNo( notificationData);

            } else if (notificationData.getCharacteristicUUID().equalsIgnoreCase(deviceConst.getRD_ASSET_SERIAL_NO_CHARACTERISTIC_UUID())) {

                 // Before authentication the asset serial seeds requestAuthentication; afterwards
                 // it is the reply to an ASSET_SER_NO_REQ and is parsed without unmasking.
                 if( !isConnected) {
                     requestAuthentication( this.mdid, notificationData.getNotificationDataBytes());
                 } else {
                     // asset serial no call on demand
                     Logger.addRecordToLog( TAG + "Smart Can AssestSerial No data. " +  Arrays.toString( notificationData.getNotificationDataBytes()));
                     deviceData = parser.parseSmartCanAssetData( notificationData.getNotificationDataBytes());
                     notifyConnectedDeviceData(deviceData);
                 }

            }else if( notificationData.getCharacteristicUUID().equalsIgnoreCase(deviceConst.getRD_CHARACTERISTIC_UUID())) {

                // decrypt the read data
                byte[] readResponse = decryptNotificationResponseData(notificationData);
                Logger.addRecordToLog(TAG + " receiveNotificationData:  received notification for CAN data Char " + Arrays.toString(notificationData.getNotificationDataBytes()));
                deviceData = parser.parseSmartCanData(readResponse, deviceData);
                notifyConnectedDeviceData(deviceData);

            }else if( notificationData.getCharacteristicUUID().equalsIgnoreCase(deviceConst.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID())) {

                Logger.addRecordToLog(TAG + " receiveNotificationData:  received notification for diagnostic summry Char" + Arrays.toString(notificationData.getNotificationDataBytes()));
                deviceData = parser.parseSmartCanDignosticSummery( decryptNotificationResponseData( notificationData ), deviceData);
                notifyConnectedDeviceData( deviceData );

            } else if( notificationData.getCharacteristicUUID().equalsIgnoreCase(deviceConst.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID())) {

                Logger.addRecordToLog(TAG + " receiveNotificationData:  received notification for diagnostic data Char" + Arrays.toString(notificationData.getNotificationDataBytes()));
                Logger.addRecordToLog(TAG + " receiveNotificationData:  notifiedFaultCount " + notifiedFaultCount + " requestFaultCount " + requestFaultCount);
                // A fault is accepted only while a request is pending and the count has not passed
                // it. Otherwise both counters reset, which discards stray notifications that
                // arrive after completion or timeout.
                if( (notifiedFaultCount <= requestFaultCount ) && requestFaultCount != 0) {
                    Logger.addRecordToLog(TAG + " receiveNotificationData:  current no of faults returned are less than total fault count, current falut count: "+ notifiedFaultCount);
                    if( dignosticDataList == null) {
                        dignosticDataList = new ArrayList<>();

                    }
                    byte[] response = decryptNotificationResponseData(notificationData);
                    dignosticDataList.add(parser.parseSmartCanDignosticData(response, deviceData));
                    notifiedFaultCount++;
                    // Each accepted fault restarts the 3000 ms timeout, so the deadline is counted
                    // from the latest fault rather than from the request.
                    startDiagnosticDataTimerAfterEveryDiagnisticNotification();

                    // Example: with requestFaultCount 3, the third accepted notification makes
                    // notifiedFaultCount 3, lowers the flag, delivers all three faults and cancels
                    // the timeout.
                    if( notifiedFaultCount == requestFaultCount) {
                        // reset the fault count
                        isDiagnosticDataRequestRunning = false;
                        Logger.addRecordToLog(TAG + " receiveNotificationData:  dignostic data lock released and responce data called");
                        Logger.addRecordToLog(TAG + " receiveNotificationData:  last fault received sending all faults to application. total faults sent to client : " + dignosticDataList.size());
                        sendDiagnosticData(deviceData);
                        try {
                            timerHandler.removeCallbacks(timerRunnable);
                        }catch( Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                }else {
                    notifiedFaultCount = 0;
                    requestFaultCount = 0;
                }

            }  else if (notificationData.getCharacteristicUUID().equalsIgnoreCase(deviceConst.getRD_USERID_ROLE_CHARACTERISTIC_UUID())) {

                byte[] response = decryptNotificationResponseData(notificationData);
                Logger.addRecordToLog( TAG + "Smart Can User Role Data. " +  Arrays.toString( response ) );
                sendUserRoleData( response, parser );

            } else if (notificationData.getCharacteristicUUID().equalsIgnoreCase(deviceConst.getRD_WRITE_DATA_ACK_CHARACTERISTIC_UUID())) {

                byte[] response = decryptNotificationResponseData(notificationData);
                Logger.addRecordToLog( TAG + "Smart Can Write Ack Data. " +  Arrays.toString( response ) );
                deviceData = parser.parseSmartCanWriteAcknowledgement( response );
                notifyConnectedDeviceData(deviceData);
            }  else if (notificationData.getCharacteristicUUID().equalsIgnoreCase(deviceConst.getRD_PERIPHERAL_ID_CHARACTERISTIC_UUID())) {

                byte[] response = decryptNotificationResponseData(notificationData);
                Logger.addRecordToLog( TAG + "Smart Can PeripheralId data. " +  Arrays.toString( response ) );
                deviceData = parser.parseSmartCanPeripheralIDData( response );
                notifyConnectedDeviceData( deviceData );
            }

        }catch( Exception exp ) {
            exp.printStackTrace();
            Logger.addRecordToLog(TAG + " receiveNotificationData Crash : " + exp.getMessage());
        }
    }

    /**
     * Runs on every accepted user-role reply but acts only while isConnected is false: it stops
     * the pending re-read and reports CONNECTED. Later replies, such as those after a role update,
     * are only parsed and delivered.
     */
    private void reportSuccessfulAuthentication() {
        if( !isConnected) {
            // invalidate timer
            invalidateUserRoleReadTimer();
            // send on connection
            sendStateConnectedToConnectionCallback();
        }
    }

    /**
     * Byte 6 of the unmasked user-role reply is a status. 0xFA, 0xFB, 0xFC, 0xFD and 0x00 each map
     * to their own error code, 0xF9 leads to an mdid comparison, and any other value counts as
     * success. A reply shorter than 7 bytes throws here and is swallowed, so nothing is reported.
     */
    private void sendUserRoleData( byte[] response, SmartCanParser parser) {

        try {

            if( response[6] == (byte) 0xFA) {
                handler.reportError(BLEManager.getInstance().createErrorJSONObject(1125));
            } else if( response[6] == (byte) 0xFB) {
                handler.reportError(BLEManager.getInstance().createErrorJSONObject(1126));
            } else if( response[6] == (byte) 0xFC) {
                handler.reportError(BLEManager.getInstance().createErrorJSONObject(1127));
            } else if( response[6] == (byte) 0xFD) {
                handler.reportError(BLEManager.getInstance().createErrorJSONObject(1128));
            } else if( response[6] == (byte) 0x00) {
                handler.reportError(BLEManager.getInstance().createErrorJSONObject(1130));
            } else if( response[6] == (byte) 0xF9) {
                // verify MDID
                validateVerificationMDID( response );
            } else {
                reportSuccessfulAuthentication();

                notifyConnectedDeviceData(parser.parseSmartCanUserRoleID( response ));
            }

        }catch( Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Compares the first six reply bytes with the stored mdid and reports error 1131 when they
     * match, or error 19 when they differ.
     */
    private void validateVerificationMDID( byte[] response ){

        byte[] mdidSubbytes = null;
        try{
            mdidSubbytes = Arrays.copyOfRange(response, 0, 6);
        }catch( Exception exp) {
            exp.printStackTrace();
        }

        if( Arrays.equals(mdid, mdidSubbytes)) {
            // send MDID_NOT_AUTHENTICATED
            handler.reportError(BLEManager.getInstance().createErrorJSONObject(1131));

        } else {
            // send authentication fail
            handler.reportError(BLEManager.getInstance().createErrorJSONObject(19)) ;
        }
    }

    /**
     * Delivers the collected fault list as an ECAN_DIAGNO_DATA notification, then detaches the
     * list and zeroes both counters so the next request starts clean. It is called for a complete
     * set and also from the timeout with whatever faults have arrived.
     */
    private void sendDiagnosticData(BLESmartCanDeviceData deviceData) {
        if( deviceData == null) return;
        deviceData.setCanRequestType(RequestDataType.ECAN_DIAGNO_DATA);
        deviceData.setIsNotification( true );
        deviceData.setDignosticDataList(dignosticDataList);
        notifyConnectedDeviceData(deviceData);
        // The cached data object is handed out again for later notifications, so the list is
        // removed from it once delivered.
        deviceData.setDignosticDataList(null );
        dignosticDataList = null;
        notifiedFaultCount = 0;
        requestFaultCount = 0;

    }

    /**
     * Handles link-level state from the BLE layer. CONNECTED starts the notification chain but is
     * not forwarded to the base class; that happens in sendStateConnectedToConnectionCallback
     * after authentication. DISCONNECTED clears all session state and is forwarded at once.
     */
    @Override
    public void OnConnectionStateChange( String deviceName, BLEConnectionState state, JSONObject errorObj) {

        Logger.addRecordToLog(TAG + "OnConnectionStateChange: " + " deviceName - " + deviceName + " state - " + state + " errorObj - " + errorObj);
        // Any pending user-role re-read is cancelled on every state change.
        invalidateUserRoleReadTimer();

        // Makes sure an entry exists before the lookup below; on DISCONNECTED the entry is removed
        // again at the end of that branch.
        if (!connectedDeviceListCache.containsKey(deviceName)) {
            BLEDeviceData dvcData = new BLESmartCanDeviceData(this);
            dvcData.setConnected(true);
            dvcData.setLastSeen(new Date());
            dvcData.setName(deviceName);
            connectedDeviceListCache.put(deviceName, dvcData);
        }
        // fetch device data from connected device cache
        BLEDeviceData deviceDataObj = getDeviceDataFromDeviceName(deviceName, connectedDeviceListCache);
        if (state == BLEConnectionState.CONNECTED) {
            this.connectedDeviceName = deviceName;
            Logger.addRecordToLog(TAG + "OnConnectionStateChange:  device connected");
            if (deviceDataObj != null) {
                deviceDataObj.setConnected(true);
            } else {
                Logger.addRecordToLog( TAG + "Connected Device Name is not valid" );
            }
            //turn diagnostic data request flag false
            isDiagnosticDataRequestRunning = false;
            // Starts the chain that ends with reading the asset serial number.
            setCharacteristicNotification();
            // The timeout handler is created only here, so diagnostic requests rely on a prior
            // CONNECTED to post their timeout.
            timerHandler = new Handler(Looper.getMainLooper());

        } else if (state == BLEConnectionState.DISCONNECTED) {
            Logger.addRecordToLog(TAG + "OnConnectionStateChange:  device disConnected");
            if (deviceDataObj != null) {
                deviceDataObj.setConnected(false);
                deviceDataObj.setLastSeen(new Date());
            } else {
                Logger.addRecordToLog(TAG + " Disconnected Device Name is not valid");
            }
            try {
                timerHandler.removeCallbacks(timerRunnable);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            timerHandler = null;
            isConnected = false;
            cipherText = null;
            connectedDeviceName = null;
            connectedDeviceListCache.remove(deviceName);
            super.OnConnectionStateChange(deviceName, state, errorObj);

        } else {
            Logger.addRecordToLog(TAG + " state unknown");
        }
    }

    /**
     * Cancels the delayed user-role read if one was posted and drops the handler; when no read was
     * posted it only clears the field.
     */
    private void invalidateUserRoleReadTimer() {

        Logger.addRecordToLog( "Invalidating User Role Read Timer.");
        try{
            if( userRoleReadtimerRunnable != null) {
                userRoleReadTimerHandler.removeCallbacks( userRoleReadtimerRunnable );
            }
        }catch( Exception exp) {
            exp.printStackTrace();
        }
        userRoleReadTimerHandler = null ;
    }

    /**
     * isConnected is set before the base class is told, so requestDeviceData and writeDeviceData
     * accept work from the moment the app hears CONNECTED.
     */
    private void sendStateConnectedToConnectionCallback() {

        Logger.addRecordToLog(TAG + " sendStateConnectedToConnectionCallback: User ID notification received, connection call back triggered.");
        isConnected = true;
        // After getting the user ID notification, notify as connected
        super.OnConnectionStateChange(connectedDeviceName, BLEConnectionState.CONNECTED, null);
    }

    /**
     * Read asset serial no
     */
    private byte[] getEngineSerialNo() {

        // read Asset Serial Number
        return BLEManager.getInstance().readData(getProfileID(),
                smartCanDeviceConstant.getRD_ASSET_SERIAL_NO_CHARACTERISTIC_UUID());
    }

    /**
     * First authentication step, run once per session while cipherText is null. The asset serial
     * becomes the pad, and mdid XORed with it is written to the mdid auth characteristic, after
     * which the device sends its verification number. A null serial disconnects. A later serial
     * notification while cipherText is set only logs.
     */
    private void requestAuthentication( byte[] mdid, byte[] engineSerialNo ) {

        // if cipher text is null, encrypt mdid with engineSerialNo
        if( cipherText == null) {
            this.engineSerialNo = engineSerialNo;

            if( this.engineSerialNo == null) {
                disconnect( connectedDeviceName);
                return;
            }
            this.cipherText = this.engineSerialNo;
            // xor the asset into mdid
            byte[] xoredMdid = Utility.bin_Xor( mdid, this.cipherText );

            // write the xored MDID to A5S4 dongle.
            BLEManager.getInstance().writeData(getProfileID(),
                    smartCanDeviceConstant.getWR_MDID_AUTH_CHARACTERISTIC_UUID(), xoredMdid);

        } else {
            Logger.addRecordToLog(TAG + " Encrypted Mdid with serialNo" );
        }

    }

    /**
     * Two-way index: integer keys 0 to 5 give the characteristic UUID to enable, and the UUID keys
     * give back its position, so onCompletedDescriptorWrite can find the next one.
     */
    LinkedHashMap notificationCharacteristicMap;

    /**
     * Registers six notification characteristics in a fixed order and enables only the first. Each
     * completed descriptor write enables the next, since Android's GATT layer handles one
     * outstanding operation at a time.
     */
    private void setCharacteristicNotification() {

        notificationCharacteristicMap = new LinkedHashMap();
        SmartCanDeviceConstants deviceConst = new SmartCanDeviceConstants();

        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for Verification no.");
        notificationCharacteristicMap.put(0, deviceConst.getVERIFICATION_NO_CHARACTERISTIC_UUID());
        notificationCharacteristicMap.put(deviceConst.getVERIFICATION_NO_CHARACTERISTIC_UUID(), 0);

        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for User ID and User Role.");
        notificationCharacteristicMap.put(1, deviceConst.getRD_USERID_ROLE_CHARACTERISTIC_UUID());
        notificationCharacteristicMap.put(deviceConst.getRD_USERID_ROLE_CHARACTERISTIC_UUID(), 1);

        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for dignostics summry");
        notificationCharacteristicMap.put(2, deviceConst.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID());
        notificationCharacteristicMap.put(deviceConst.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID(), 2);

        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for can data");
        notificationCharacteristicMap.put(3, deviceConst.getRD_CHARACTERISTIC_UUID());
        notificationCharacteristicMap.put(deviceConst.getRD_CHARACTERISTIC_UUID(), 3);

        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set charachetristic notification for dignostics data");
        notificationCharacteristicMap.put(4, deviceConst.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID());
        notificationCharacteristicMap.put(deviceConst.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID(), 4);

        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set charachetristic notification for Write Ack data");
        notificationCharacteristicMap.put(5, deviceConst.getRD_WRITE_DATA_ACK_CHARACTERISTIC_UUID());
        notificationCharacteristicMap.put(deviceConst.getRD_WRITE_DATA_ACK_CHARACTERISTIC_UUID(), 5);
        // Enable notifications one at a time; the next one is enabled in onCompletedDescriptorWrite
        BLEManager.getInstance().setCharacteristicNotification
                (getProfileID(), (String) notificationCharacteristicMap.get(0), true);
    }

    @Override
    public void onCompletedDescriptorWrite(String serviceUUID, String charUUID, int status, JSONObject errorObject) {

        // The reported UUID is upper-cased before the lookup, so charUUID must, once upper-cased,
        // equal one of the six UUID keys stored in the map.
        int successfulNotificationIndex = (int) notificationCharacteristicMap.get(charUUID.toUpperCase());
        // Example: completion for index 2 enables index 3; completion for index 5 ends the chain
        // and reads the asset serial, which drives requestAuthentication.
        if (successfulNotificationIndex == MAX_NOTIFICATION_CHAR_COUNT) {
            // all descriptor has been written, now read Asset Serial Number
             getEngineSerialNo();
        } else {

             BLEManager.getInstance().setCharacteristicNotification(getProfileID(), (String)
                    notificationCharacteristicMap.get(successfulNotificationIndex + 1), true);
        }

    }

    /* Get connected device data object */
    private BLEDeviceData getConnectedDeviceData(Map connectedDeviceList) {

        Logger.addRecordToLog(TAG + "getConnectedDeviceData: " + " connectedDeviceListCache - " + connectedDeviceList);
        // Scans in insertion order and returns the first entry flagged connected, or a new empty
        // object when none is, so callers never receive null.
        for (Object key : connectedDeviceList.keySet()) {
            BLEDeviceData value = (BLEDeviceData) connectedDeviceList.get(key);
            if (value.isConnected()) {
                return value;
            }
        }
        return new BLESmartCanDeviceData();
    }

    /* Return the device data for the named device */
    private BLEDeviceData getDeviceDataFromDeviceName(String deviceName, Map connectedDeviceList) {

        Logger.addRecordToLog(TAG + "getDeviceDataFromDeviceName: " + " connectedDeviceListCache - " + connectedDeviceList + " deviceName - " + deviceName);
        // Names are matched case-insensitively; deviceName must not be null.
        for (Object key : connectedDeviceList.keySet()) {
            String value = (String) key;
            if (deviceName.equalsIgnoreCase(value)) {
                return (BLEDeviceData) connectedDeviceList.get(key);
            }
        }
        return new BLESmartCanDeviceData();
    }

    /**
     * Blocks the calling thread for 100 ms; an interrupt is logged and ends the sleep early.
     */
    private void sleepThread() {
        try {
            Thread.sleep(100, 0);
        } catch (InterruptedException e) {
            Logger.addRecordToLog(TAG + e.getMessage());
        }
    }

    /**
     * Builds one CAN read request in the order pgn, spn, start byte, start bit, spn size, pid, pid
     * size, source, and sends it masked through writeBleRequest. Each offset is the sum of the
     * lengths before it, and pid follows the spn size rather than spn. For example, with 4-byte id
     * arrays and 1-byte fields, pid would start at offset 11 and the request would be 17 bytes.
     */
    public void readSPN(CanRequestPropertyID canRequestObject, int sourceComponent) {
        try {
            Logger.addRecordToLog(TAG + "readSPN: " + " canRequestObject - " + canRequestObject);

            byte[] spnId = Utility.toByteArray(canRequestObject.getSpn());
            byte[] pId = Utility.toByteArray(canRequestObject.getPid());
            byte[] pgnId = Utility.toByteArray(canRequestObject.getPgn());
            // The byte casts keep only the low 8 bits, so 200 becomes -56 and 300 becomes 44.
            byte[] startByteId = Utility.toByteArray((byte) canRequestObject.getSpnStartByte());
            byte[] startBitId = Utility.toByteArray((byte) canRequestObject.getSpnStartBit());
            byte[] spnSize = Utility.toByteArray((byte) canRequestObject.getSpnResponceSize());
            byte[] pIdSize = Utility.toByteArray((byte) canRequestObject.getPidResponceSize());
            byte[] sourceByteId = Utility.toByteArray((byte) sourceComponent);

            byte[] writeInput = new byte[pgnId.length + spnId.length + pId.length + startByteId.length + startBitId.length + spnSize.length + pIdSize.length + sourceByteId.length];

            System.arraycopy(pgnId, 0, writeInput, 0, pgnId.length);
            System.arraycopy(spnId, 0, writeInput, pgnId.length, spnId.length);
            System.arraycopy(startByteId, 0, writeInput, pgnId.length + spnId.length, startByteId.length);
            System.arraycopy(startBitId, 0, writeInput, pgnId.length + spnId.length + startByteId.length, startBitId.length);
            System.arraycopy(spnSize, 0, writeInput, pgnId.length + spnId.length + startByteId.length + startBitId.length, spnSize.length);
            System.arraycopy(pId, 0, writeInput, spnId.length + pgnId.length + startByteId.length + startBitId.length + spnSize.length, pId.length);
            System.arraycopy(pIdSize, 0, writeInput, spnId.length + pgnId.length + startByteId.length + startBitId.length + spnSize.length + pId.length, pIdSize.length);
            System.arraycopy(sourceByteId, 0, writeInput, spnId.length + pgnId.length + startByteId.length + startBitId.length + spnSize.length + pId.length + pIdSize.length, sourceByteId.length);

            Logger.addRecordToLog(TAG + "readSPN: " + " writeInput - " + Arrays.toString(writeInput));
            // Write the SPN request to the CAN data write characteristic
            writeBleRequest(getProfileID(), smartCanDeviceConstant.getWR_CHARACTERISTIC_UUID(), writeInput);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Every post-authentication request write passes through here. It is refused with error 1123
     * while a diagnostic-data request is running; otherwise it is XORed with cipherText and
     * written.
     */
    private void writeBleRequest(String ProfileId, String charId, byte[] requestInput) {
        try {
            Logger.addRecordToLog( TAG + "writeBleRequest: " + " serviceUUID - " + ProfileId + " characteristicUUID - " + charId + " data - " + Arrays.toString(requestInput));

            if (!isDiagnosticDataRequestRunning) {
                Logger.addRecordToLog(TAG + "writeBleRequest:  can data request calling. diagnostic data not running");
                byte[] requestData = encryptRequestUsingCipherText(this.cipherText, requestInput);
                BLEManager.getInstance().writeData(ProfileId, charId, requestData);
            }else {
                Logger.addRecordToLog(TAG + "writeBleRequest: Diagnostic data request is running :Error code 16");
                handler.reportError(BLEManager.getInstance().createErrorJSONObject(1123));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Maps a write characteristic to its paired read characteristic and reads it; an unmatched id
     * is read with an empty UUID string.
     */
    private void readCharacteristic(String ProfileId, String charId) {

        Logger.addRecordToLog( TAG + "readCharacteristic: " + " serviceUUID - " + ProfileId + " characteristicUUID - " + charId);
        String readCharUid = "";
        SmartCanDeviceConstants deviceConst = new SmartCanDeviceConstants();
        if (charId.equalsIgnoreCase(deviceConst.getWR_CHARACTERISTIC_UUID())) {
            readCharUid = deviceConst.getRD_CHARACTERISTIC_UUID();
        } else if (charId.equalsIgnoreCase(deviceConst.getWR_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID())) {
            readCharUid = deviceConst.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID();
        } else if (charId.equalsIgnoreCase(deviceConst.getWR_DIAGNISTICS_DATA_CHARACTERISTIC_UUID())) {
            readCharUid = deviceConst.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID();
        }

        BLEManager.getInstance().readData(ProfileId, readCharUid);
    }

    //Diagnostic Summery Read
    private void writeDignosticSummeryRequest(int requestId, int sourceComponent) {
        try {

            Logger.addRecordToLog( TAG + "writeDignosticSummeryRequest: " + " inputValue - " + requestId);
            // Write the summary request
            byte[] faultCode = new byte[]{0x01, (byte) sourceComponent};
            // The two-byte request is 0x01 followed by the source component, and requestId is only
            // logged. Sending it through writeBleRequest means it is refused while diagnostic data
            // is being collected.
            writeBleRequest(getProfileID(), smartCanDeviceConstant.getWR_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID(), faultCode);

        }catch( Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Replaces the pending timeout with a fresh 3000 ms one whose action lowers the flag and
     * delivers whatever faults have arrived.
     */
    private void startDiagnosticDataTimerAfterEveryDiagnisticNotification() {
        try {
            timerHandler.removeCallbacks(timerRunnable);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        timerRunnable = new Runnable() {
            public void run() {
                // turn diagnostic running flag false
                isDiagnosticDataRequestRunning = false;
                Logger.addRecordToLog(TAG + "writeBleRequest:  readControllerSemafore - tryAcquire attempt timed out. request semaphore was locked for 3000ms now released, sending all received diagnostic data");
                BLESmartCanDeviceData smartCanDeviceData = (BLESmartCanDeviceData) getConnectedDeviceData(connectedDeviceListCache);
                sendDiagnosticData(smartCanDeviceData);
            }
        };
        // Example: faults arriving at 0.5 s and 1.2 s, with a third one missing, make the timeout
        // fire at 4.2 s and deliver two faults.
        timerHandler.postDelayed(timerRunnable, 3000);
    }

    /**
     * Faults collected for the running request; the list is created on the first fault and set to
     * null after each delivery.
     */
    ArrayList<SmartCanDignosticData> dignosticDataList;

    //Diagnostic Data Read
    private void writeDignosticDataRequest( int faultCount,  int sourceComponent) {
        try {

            Logger.addRecordToLog( TAG + "writeDignosticDataRequest: " + " faultCount - " + faultCount);
            // A count below one is rejected with error 1134 before any flag or timer changes.
            if( faultCount < 1) {
                // error no fault found.
                 handler.reportError(BLEManager.getInstance().createErrorJSONObject(1134));
                return;
            }
            requestFaultCount = faultCount;

            // The flag is raised before writing. The writes below call BLEManager directly,
            // because writeBleRequest would refuse them while the flag is set.
            if (!isDiagnosticDataRequestRunning) {
                // start diagnostic data request
                isDiagnosticDataRequestRunning = true;
                timerRunnable = new Runnable() {
                    public void run() {

                        // turn diagnostic data request flag false
                        isDiagnosticDataRequestRunning = false;
                        Logger.addRecordToLog(TAG + "writeBleRequest:  readControllerSemafore - tryAcquire attempt timed out. request semaphore was locked for 3000ms now released, sending all received diagnostic data");
                        BLESmartCanDeviceData smartCanDeviceData = (BLESmartCanDeviceData) getConnectedDeviceData(connectedDeviceListCache);
                        sendDiagnosticData(smartCanDeviceData);
                    }
                };
                timerHandler.postDelayed(timerRunnable, 3000);

                // request each fault by its index
                for (int index = 1; index <= faultCount; index++) {
                    byte[] faultCode = new byte[]{(byte) index, (byte) sourceComponent};
                    byte[] requestInput = encryptRequestUsingCipherText(this.cipherText, faultCode);
                    BLEManager.getInstance().writeData(getProfileID(),
                            smartCanDeviceConstant.getWR_DIAGNISTICS_DATA_CHARACTERISTIC_UUID(), requestInput);
                }
            } else {
                Logger.addRecordToLog(TAG + "writeBleRequest: Diagnostic data request is running:Error code 16");
                 handler.reportError(BLEManager.getInstance().createErrorJSONObject(1123));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Holds a fault code passed at construction; its background step returns null.
     */
    private class WriteDignodticDataTask extends AsyncTask<String, String, String> {
        private int mFaultCode;

        public WriteDignodticDataTask(int faultCode) {
        mFaultCode = faultCode; }

        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    }

    /**
     * Issues one readSPN write per property, in list order and all with the request's source
     * component; each reply arrives separately on the CAN read characteristic.
     */
    private void writeKeysForCanData(BLECanDataRequestParams deviceDataCanRequest) {

        for (int index = 0; index < deviceDataCanRequest.getCanPropertyIdList().size(); index++) {

            readSPN( deviceDataCanRequest.getCanPropertyIdList().get(index), deviceDataCanRequest.getSourceComponent());

        }
    }

    /* The key is passed in through connect(); nothing is done here */
    @Override
    public void setEncryptionKey(byte[] encryptionKey) {
    }

    /**
     * isConnected is set only after the user-role handshake, so requests made before then fail
     * with error 1133 and nothing is written.
     */
    @Override
    public void requestDeviceData( BLEAbstractRequestParameters deviceData) throws OperationNotSupported {
        if( !isConnected) {
            handler.reportError( BLEManager.getInstance().createErrorJSONObject(1133));
            return;
        }
        this.requestEncryptedDeviceData( cipherText, deviceData );
    }

    /**
     * Routes by request type; request types without a case fall through to default and are
     * ignored.
     */
    private void requestEncryptedDeviceData( byte[] cipherText, BLEAbstractRequestParameters deviceData) {
        Logger.addRecordToLog(TAG + "requestEncryptedDeviceData: " + " deviceData - " + deviceData);
        switch (deviceData.getRequestType()) {
            case ECAN_DATA_REQ: {
                writeKeysForCanData( (BLECanDataRequestParams) deviceData );
                break;
            }
            case ECAN_DIAGNO_DATA: {
                BLEDiagnosticDataRequestParams diagnosticDataRequest = (BLEDiagnosticDataRequestParams) deviceData;
                // The count is kept in the faultCount field and is also passed on.
                faultCount  = diagnosticDataRequest.getFaultCount();
                writeDignosticDataRequest(faultCount, diagnosticDataRequest.getSourceComponent());
                break;
            }
            case ECAN_DIAGNO_SUMRY: {
                // DigonosticSummry Request
                BLEDiagnosticSummaryRequestParams diagnosticSummaryRequest = (BLEDiagnosticSummaryRequestParams) deviceData;
                writeDignosticSummeryRequest( 0, diagnosticSummaryRequest.getSourceComponent());
                break;
            }
            case ASSET_SER_NO_REQ: {
                // read Asset Serial Number
                getEngineSerialNo();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uses the same isConnected gate as requestDeviceData; write types other than ECAN_DATA_WRITE
     * and UPADTE_ROLE_WRITE do nothing.
     */
    @Override
    public void writeDeviceData( BLEAbstractWriteDeviceData deviceData) throws OperationNotSupported {
        Logger.addRecordToLog(TAG + "writeDeviceData: " + " deviceData - " + deviceData);
        if( !isConnected) {
            handler.reportError( BLEManager.getInstance().createErrorJSONObject(1133));
            return;
        }

        switch( deviceData.getWriteDataType() ) {

            case ECAN_DATA_WRITE : {
                writeCanDataToA5S4((BLECanWriteDeviceData) deviceData );
                break;
            }
            case UPADTE_ROLE_WRITE : {
                updateRoleTOA5S4((BLEUpdateDeviceRole) deviceData );
                break;
            }
        }
    }

    /**
     * Starts a read whose reply is handled by the peripheral-id branch of receiveNotificationData.
     */
    private byte[] readPeripheralIDRequest() {
        return BLEManager.getInstance().readData(getProfileID(),
                smartCanDeviceConstant.getRD_PERIPHERAL_ID_CHARACTERISTIC_UUID());
    }

    /**
     * Writes mobileDeviceID followed by one role byte to the user-id/role characteristic through
     * writeBleRequest. A role that maps to 0x00 returns without writing. Example: a 6-byte id with
     * ADMIN gives a 7-byte request ending in 0x01.
     */
    private void updateRoleTOA5S4( BLEUpdateDeviceRole updateRole) {

        // update user role/id
        byte[] mobileDeviceID = updateRole.getMobileDeviceID();
        byte[] userRole = getUserRoleAsByte( updateRole.getUserRole() );

        byte[] writeInput = new byte[ mobileDeviceID.length + userRole.length ];

        if( Arrays.equals( userRole, new byte[] {(byte)0x00})) {
            return;
        }

        System.arraycopy( mobileDeviceID, 0, writeInput, 0, mobileDeviceID.length );
        System.arraycopy( userRole,  0, writeInput, mobileDeviceID.length, userRole.length );

        Logger.addRecordToLog( TAG + "Update Role Write Input To A5S4. " + Arrays.toString( writeInput ));
        writeBleRequest( getProfileID(), smartCanDeviceConstant.getWR_USERID_ROLE_CHARACTERISTIC_UUID(), writeInput );
    }

    /**
     * Sends the peripheral id unchanged except for the cipherText mask that writeBleRequest
     * applies, so the diagnostic gate applies to it too.
     */
    private void updatePeripheralID( BLEWritePeripheralID writePeripheral ) {

        byte[] peripheralId = writePeripheral.getPeripheralID();
        byte[] writeInput = new byte[peripheralId.length];

        System.arraycopy( peripheralId, 0, writeInput, 0, peripheralId.length );

        Logger.addRecordToLog( TAG + "Peripheral ID write input . " + Arrays.toString( writeInput ));
        writeBleRequest( getProfileID(), smartCanDeviceConstant.getWR_PERIPHERAL_ID_CHARACTERISTIC_UUID(), writeInput );
    }

    /**
     * ADMIN maps to 0x01, RESTRICTED to 0x02 and DELETE to 0xFE; any other role gives 0x00, which
     * updateRoleTOA5S4 treats as a request not to write.
     */
    private byte[] getUserRoleAsByte( DeviceUserRole userRole ) {

        byte[] value;
        // A role the plugin does not recognise arrives as null and is not written.
        if( userRole == null ) {
            return new byte[]{(byte) 0x00};
        }

        switch( userRole ) {
            case ADMIN: {
                value = new byte[]{(byte) 0x01};
                break;
            }
            case RESTRICTED: {
                value = new byte[]{(byte) 0x02};
                break;
            }
            case DELETE: {
                value = new byte[]{(byte) 0xFE};
                break;
            }
            default: {
                value = new byte[]{(byte) 0x00};
            }
        }
        return value;
    }

    /**
     * PID maps to 0x01, SPN to 0x00 and any other type to 0xFF; propertyDataType must not be null,
     * because switching on a null enum throws NullPointerException.
     */
    private byte[] canPropertyDataTypeAsByte( CanPropertyDataType propertyDataType ) {

        byte[] value;
        switch( propertyDataType ) {
            case PID: {
                value = new byte[]{(byte) 0x01};
                break;
            }
            case SPN: {
                value = new byte[]{(byte) 0x00};
                break;
            }
            default: {
                value = new byte[]{(byte) 0xFF};
            }
        }
        return value;
    }

    /**
     * Builds a write request from a type byte, the property id, a source byte, a data-size byte
     * and then the data, with each offset the sum of the earlier lengths. It sends the request
     * masked to the write-request characteristic, and the device's acknowledgement arrives on the
     * write-ack read characteristic.
     */
    private void writeCanDataToA5S4( BLECanWriteDeviceData writeData) {

        byte[] canPropertyTypeAsByte = canPropertyDataTypeAsByte( writeData.getCanPropertyDataType());
        byte[] canPropertyId        = Utility.toByteArray( writeData.getCanPropertyID());
        byte[] sourceComponent      = Utility.toByteArray((byte) writeData.getSourceComponent());
        byte[] canPropertyDataSize  = Utility.toByteArray((byte) writeData.getCanPropertyDataSize());
        byte[] canPropertyData      = writeData.getCanPropertyData();

        //return all if no data
        if( canPropertyData == null ) {
            return;
        }
        byte[] writeInput = new byte[canPropertyTypeAsByte.length + canPropertyId.length + sourceComponent.length + canPropertyDataSize.length + canPropertyData.length ];

        System.arraycopy( canPropertyTypeAsByte, 0, writeInput, 0, canPropertyTypeAsByte.length );
        System.arraycopy( canPropertyId, 0, writeInput, canPropertyTypeAsByte.length, canPropertyId.length );
        System.arraycopy( sourceComponent, 0, writeInput, canPropertyTypeAsByte.length + canPropertyId.length, sourceComponent.length );
        System.arraycopy( canPropertyDataSize, 0, writeInput, canPropertyTypeAsByte.length + canPropertyId.length + sourceComponent.length, canPropertyDataSize.length );
        System.arraycopy( canPropertyData, 0, writeInput, canPropertyTypeAsByte.length + canPropertyId.length + sourceComponent.length + canPropertyDataSize.length, canPropertyData.length) ;

        Logger.addRecordToLog( TAG + "Smart Can data Write Input To A5S4. " + Arrays.toString( writeInput ));
        writeBleRequest( getProfileID(), smartCanDeviceConstant.getWR_WRITE_DATA_REQ_CHARACTERISTIC_UUID(), writeInput );
    }
}
