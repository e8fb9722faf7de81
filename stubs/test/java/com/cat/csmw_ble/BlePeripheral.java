/*
 * Plays a BLE peripheral on Robolectric's Bluetooth shadows. The constructor hooks the device's
 * GATT connection so that onNewGattConnection can capture the app's callback and put Radio in its
 * place. Radio forwards every event and, after each characteristic write, posts a copy of the
 * value to onWrite on the main looper. Connections, refusals and drops reach the app through
 * posted runnables, while advertise hands one scan result at once to each matching active scan,
 * unlike a real peripheral, which keeps advertising by itself.
 */
package com.cat.csmw_ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a BLE peripheral (a SmartCAN dongle, ECAP, WTID or OpID device), which can't be had
 * here. It plays the radio's part on Robolectric's Bluetooth shadows: it advertises real
 * advertisement bytes to the scans that the code started and whose filters match, accepts GATT
 * connections to its one service, and drops or refuses links with a given GATT status.
 * Subclasses answer writes; answers reach the code on the main looper, as a radio's would.
 */
public class BlePeripheral {
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int COMPANY_ID = 483;

    final String name;
    final BluetoothDevice device;
    final BluetoothGattService service;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every scan result and the GATT shadow report this fixed strength, where a real radio's
     * reading varies.
     */
    int rssi = -60;
    int connectionCount;
    BluetoothGatt gatt;
    BluetoothGattCallback appCallback;
    private int refuseNextConnectionStatus;

    public BlePeripheral(String name, String address, String serviceUuid) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    BluetoothGattCharacteristic addCharacteristic(String uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Sends one advertisement: local name, 128-bit service UUID, manufacturer data under company 483. */
    public void advertise(byte[] manufacturerData) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(new byte[] {2, 0x01, 0x06});
        bytes.write(name.length() + 1);
        bytes.write(0x09);
        bytes.writeBytes(name.getBytes());
        UUID uuid = service.getUuid();
        byte[] uuidBytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        bytes.write(17);
        bytes.write(0x07);
        for (int i = 15; i >= 0; i--) {
            bytes.write(uuidBytes[i]);
        }
        bytes.write(manufacturerData.length + 3);
        bytes.write(0xFF);
        bytes.write(COMPANY_ID & 0xFF);
        bytes.write(COMPANY_ID >> 8);
        bytes.writeBytes(manufacturerData);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());

        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (matches(scan, result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) {
            return true;
        }
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The next connection attempt fails with this GATT status instead of connecting. */
    public void refuseNextConnection(int status) {
        refuseNextConnectionStatus = status;
    }

    /** The link is lost with this GATT status. */
    public void dropLink(final int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                appCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Radio());
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setRssi(rssi);
        final int refusal = refuseNextConnectionStatus;
        refuseNextConnectionStatus = 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (refusal != 0) {
                    appCallback.onConnectionStateChange(gatt, refusal, BluetoothProfile.STATE_DISCONNECTED);
                } else {
                    connectionCount++;
                    onConnected();
                    shadowGatt.notifyConnection(device.getAddress());
                }
            }
        });
    }

    /** A new link starts: subclasses reset their session here. */
    void onConnected() {
    }

    /** Called on the main looper with a copy of every value the code wrote. */
    void onWrite(UUID characteristic, byte[] value) {
    }

    /** Notifies a characteristic's new value to the code. */
    void notifyValue(String characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        characteristic.setValue(value);
        appCallback.onCharacteristicChanged(gatt, characteristic, value);
    }

    /** Passes every GATT event to the code's callback and hands the code's writes to the peripheral. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            appCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            appCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            appCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            appCallback.onCharacteristicWrite(gatt, characteristic, status);
            final byte[] value = Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onWrite(characteristic.getUuid(), value);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            appCallback.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
