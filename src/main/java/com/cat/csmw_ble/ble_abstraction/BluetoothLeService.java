/*
 * Wraps a single Android BluetoothGatt client in one lazily created shared instance and turns each
 * GATT callback into a broadcast Intent. Call initialize first, because it stores the context used
 * for every broadcast and the adapter that connect needs. connect replaces mBluetoothGatt. On
 * connection the callback starts service discovery and announces ACTION_GATT_CONNECTED only after
 * discovery succeeds. Read, write and notification requests look up their characteristic on the
 * current mBluetoothGatt and synchronize on this instance. Results come back later as
 * ACTION_DATA_AVAILABLE, DESCRPTOR_WRITE_COMPLETE or ACTION_GATT_DISCONNECTED, and failed requests
 * as ACTION_NOTIFY_ERROR.
 */
package com.cat.csmw_ble.ble_abstraction;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;

import java.util.UUID;

/**
 * The GATT connection to one remote device. Every result is broadcast on the context given to
 * initialize, where BLEManager's receiver picks it up.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService {

    private static final String TAG = BluetoothLeService.class.getSimpleName() + ": ";

    public final static String ACTION_GATT_CONNECTED = "com.cat.csmw_ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.cat.csmw_ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.cat.csmw_ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.cat.csmw_ble.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.cat.csmw_ble.EXTRA_DATA";
    public final static String ACTION_NOTIFY_ERROR = "com.cat.csmw_ble.ACTION_NOTIFY_ERROR";
    public final static String DESCRPTOR_WRITE_COMPLETE = "com.cat.csmw_ble.DESCRPTOR_WRITE_COMPLETE";

    /**
     * The one shared instance handed out by getService.
     */
    private static BluetoothLeService mBluetoothLeService;

    /**
     * Stays null until initialize runs. It is used to send every broadcast, including those from
     * GATT callbacks and from broadcastError.
     */
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current GATT client, or null when there is none. connect sets it, and both close and the
     * STATE_DISCONNECTED callback clear it.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * The instance is created on first call with no context or adapter, so initialize must run
     * before connect or any request.
     */
    public static BluetoothLeService getService() {
        if (mBluetoothLeService == null) {
            mBluetoothLeService = new BluetoothLeService();
        }
        return mBluetoothLeService;
    }

    /**
     * Every connectGatt call gets this same callback, so each handler receives the gatt that
     * raised it, which may differ from mBluetoothGatt.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.addRecordToLog(TAG + "onConnectionStateChange: status - " + status + " newState - " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected is reported once the services are known.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The disconnected client is released here, so a plain disconnect() needs no
                // matching close().
                gatt.close();
                // The identity check matters when connect has already replaced the field with a
                // new client. A late disconnect from the old client must not clear the new one.
                if (gatt == mBluetoothGatt) {
                    mBluetoothGatt = null;
                }
                Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
                // STATE carries the GATT status code of the disconnect, not newState.
                intent.putExtra("STATE", status);
                mContext.sendBroadcast(intent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.addRecordToLog(TAG + "onServicesDiscovered: status - " + status);
            // If discovery fails, nothing is broadcast and the link stays up, so listeners see
            // neither connected nor disconnected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mContext.sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without any broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status and are always forwarded.
            broadcastData(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // This is sent for every status, including failures, so receivers must check STATE.
            // The owning characteristic's UUID tells which notification setup finished.
            Intent intent = new Intent(DESCRPTOR_WRITE_COMPLETE);
            intent.putExtra("Descriptor_Characteristic", descriptor.getCharacteristic().getUuid().toString());
            intent.putExtra("STATE", status);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI is broadcast with EXTRA_DATA as the action name, under the extra key
            // RSSI_VALUE, and only on success.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(EXTRA_DATA);
                intent.putExtra("RSSI_VALUE", rssi);
                mContext.sendBroadcast(intent);
            }
        }
    };

    /**
     * Packs the characteristic UUID string and its current value into a NotificationData under the
     * VERIFICATION_EXTRA_DATA key. Reads and notifications share this single path.
     */
    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra("VERIFICATION_EXTRA_DATA", new NotificationData(characteristic.getUuid().toString(), characteristic.getValue()));
        mContext.sendBroadcast(intent);
    }

    /**
     * With a null errorString no ErrorString extra is added. The not-found cases use that form,
     * while rejected requests pass ERR_BLE_REQUEST_FAILED.
     */
    private void broadcastError(String errorString) {
        Intent intent = new Intent(ACTION_NOTIFY_ERROR);
        if (errorString != null) {
            intent.putExtra("ErrorString", errorString);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns false when the device reports no Bluetooth adapter. The context is stored even then.
     */
    public boolean initialize(Context context) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Returns false without an adapter or address. Otherwise true means only that connectGatt
     * returned a client; the outcome arrives through the callback. autoConnect false asks for a
     * direct attempt, and TRANSPORT_LE forces the LE transport.
     */
    public boolean connect(String address) {
        Logger.addRecordToLog(TAG + "connect: address - " + address);
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // The old client is released before the field is overwritten, so only one client is held
        // at a time.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        return mBluetoothGatt != null;
    }

    /**
     * Keeps mBluetoothGatt. The STATE_DISCONNECTED callback later closes it, clears it and
     * broadcasts.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Unlike disconnect, this releases and clears the client at once instead of waiting for a
     * callback.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Null when there is no connection or the service or characteristic is not offered; the
     * missing one is reported with ACTION_NOTIFY_ERROR.
     */
    private BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String characteristicUUID) {
        if (mBluetoothGatt == null) {
            return null;
        }
        // UUID.fromString throws IllegalArgumentException for a malformed UUID string, and that
        // exception reaches the caller.
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
        if (characteristic == null) {
            Logger.addRecordToLog(TAG + "service or characteristic not found: " + serviceUUID + " " + characteristicUUID);
            broadcastError(null);
        }
        return characteristic;
    }

    /**
     * Synchronized with the other requests: the value set on the shared characteristic must be the
     * one written, whichever thread asks.
     */
    public synchronized boolean writeCharacteristic(String serviceUUID, String characteristicUUID, byte[] value) {
        // A missing service or characteristic has already been broadcast by getCharacteristic, so
        // only false is returned here.
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return false;
        }
        // The value is set on the characteristic object that the write then sends, which is why
        // this method shares the instance lock with the others.
        characteristic.setValue(value);
        // False means the stack did not accept the request. No onCharacteristicWrite handler is
        // present, so an accepted write completes without a broadcast.
        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!status) {
            broadcastError("ERR_BLE_REQUEST_FAILED");
        }
        return status;
    }

    /**
     * Starts a read. The value read arrives with ACTION_DATA_AVAILABLE; this returns the value
     * cached before the read.
     */
    public synchronized byte[] readCharacteristic(String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return null;
        }
        // The value is captured before the read is issued, so the caller gets the earlier cached
        // bytes, or null if none were cached.
        byte[] cachedValue = characteristic.getValue();
        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            broadcastError("ERR_BLE_REQUEST_FAILED");
        }
        return cachedValue;
    }

    public synchronized void setCharacteristicNotification(String serviceUUID, String characteristicUUID, boolean enabled) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return;
        }
        // This enables local delivery to onCharacteristicChanged. The device only starts sending
        // once the descriptor write below succeeds.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The descriptor UUID comes from the constants of the current device type, not a fixed
        // value here.
        String clientConfig = DeviceConstants.getDeviceConstantsFromDeviceType().getCLIENT_CHARACTERISTIC_CONFIG();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(clientConfig));
        if (descriptor == null) {
            broadcastError(null);
            return;
        }
        // Enabling writes the notification value, not the indication value. The outcome comes back
        // as DESCRPTOR_WRITE_COMPLETE.
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
            broadcastError("ERR_BLE_REQUEST_FAILED");
        }
    }

    /**
     * Asks for high priority when true and balanced otherwise. Does nothing when there is no
     * client.
     */
    public void enableHighPriorityConnection(boolean isHighPriority) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.requestConnectionPriority(isHighPriority ? BluetoothGatt.CONNECTION_PRIORITY_HIGH : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }

    /**
     * The result arrives through onReadRemoteRssi and is broadcast only when the read succeeds.
     */
    public void readRemoteRssi() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }
}
