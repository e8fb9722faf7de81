/*
 * Checks scanning and what advertisements become: scan-state reports, per-type decoding of
 * manufacturer data for SmartCAN, ECAP, WTID and OpID, device lists and display names, errors on
 * the error callback, and the release of deregistered callbacks. Each decoding test goes through
 * advertise, which scans, registers a data callback, lets every device advertise once and keys the
 * resulting ADVERTISEMENT objects by device name.
 */
package com.cat.csmw_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.cat.csmw_ble.utility.ECAPDeviceConstants;
import com.cat.csmw_ble.utility.OpIDDeviceConstants;
import com.cat.csmw_ble.utility.WTIDDeviceConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScanTest extends PluginHost {

    /** Scans for the type, sends each device's advertisement and returns the data results by name. */
    private Map<String, JSONObject> advertise(String type, BlePeripheral[] devices, byte[][] manufacturerData) throws Exception {
        scan(type);
        String data = exec("registerDataCallback", type, false);
        for (int i = 0; i < devices.length; i++) {
            devices[i].advertise(manufacturerData[i]);
        }
        Map<String, JSONObject> byName = new HashMap<>();
        // Awaits the i-th data result in turn, so exactly one result per device is required before
        // returning. Keying by name makes arrival order irrelevant.
        for (int i = 1; i <= devices.length; i++) {
            JSONObject advertisement = awaitJson(data, i);
            assertEquals("ADVERTISEMENT", advertisement.getString("requestType"));
            byName.put(advertisement.getString("name"), advertisement);
        }
        return byName;
    }

    @Test
    public void scanStateFollowsStartStopAndTheTimer() throws Exception {
        String scanState = scan("SmartCAN");
        // stopScan ends a scan started with a time of 0, which otherwise keeps running.
        exec("stopScan", "id", "SmartCAN");
        assertEquals("SCAN_OFF", awaitJson(scanState, 2).getString("scanState"));

        // With a time of 1 the scan turns itself off, so SCAN_ON and then SCAN_OFF arrive without
        // another call.
        exec("startScanForTime", "1", "SmartCAN");
        assertEquals("SCAN_ON", awaitJson(scanState, 3).getString("scanState"));
        assertEquals("SCAN_OFF", awaitJson(scanState, 4).getString("scanState"));
    }

    @Test
    public void smartCanAdvertisementsAreDecoded() throws Exception {
        // Engine hours little-endian in bytes 0-2, fault count in byte 3, ECMs in bytes 4-5.
        Map<String, JSONObject> seen = advertise("SmartCAN",
                new BlePeripheral[] {new SmartCanDongle("Dongle1", "00:11:22:33:44:01", new byte[6], new byte[16]),
                        new SmartCanDongle("Dongle2", "00:11:22:33:44:02", new byte[6], new byte[16])},
                new byte[][] {{0x10, 0x27, 0x00, 0x02, 0x05, 0x01}, {0x01, 0x00, 0x01, 0x00, 0x00, 0x00}});
        // For Dongle1, bytes 0x10, 0x27, 0x00 read little-endian give 0x002710 = 10000 hours and
        // byte 3 gives 2 faults. Bytes 4-5 (0x05, 0x01) come out as "0105", byte 5 first.
        JSONObject first = seen.get("Dongle1").getJSONObject("data");
        assertEquals(10000.0, first.getDouble("engineHours"), 0);
        assertEquals(2, first.getInt("faultCount"));
        assertEquals("0105", first.getString("discoveredECMs"));
        JSONObject second = seen.get("Dongle2").getJSONObject("data");
        // For Dongle2, 0x01, 0x00, 0x01 read little-endian is 0x010001 = 65537, which needs all
        // three bytes.
        assertEquals(65537.0, second.getDouble("engineHours"), 0);
        assertEquals(0, second.getInt("faultCount"));
        // No rssi is set on Dongle2, so this checks the rssi field against the value the
        // peripheral helper advertises without one.
        assertEquals(-60, seen.get("Dongle2").getInt("rssi"));
    }

    @Test
    public void ecapAdvertisementsAreDecoded() throws Exception {
        String uuid = new ECAPDeviceConstants().getSERVICE_UUID();
        Map<String, JSONObject> seen = advertise("ECAP",
                new BlePeripheral[] {new BlePeripheral("Ecap1", "00:11:22:33:55:01", uuid), new BlePeripheral("Ecap2", "00:11:22:33:55:02", uuid)},
                new byte[][] {{0x00, 0x0A, (byte) 0xF1, 0x23, 0x00, 0x1B}, {0x01, 0x00, 0x20, 0x05, (byte) 0x80, 0x00}});
        JSONObject first = seen.get("Ecap1").getJSONObject("data");
        // The expected values match bytes 0-1 read big-endian times 360: 0x000A gives 3600, and
        // Ecap2's 0x0100 gives 256 * 360.
        assertEquals(3600, first.getInt("engineHours"));
        // Battery voltage is the high nibble of byte 2 (0xF for Ecap1, 0x2 for Ecap2) times 512 /
        // 2202.15, compared within 1e-9.
        assertEquals(15 * 512 / 2202.15, first.getDouble("batteryVoltage"), 1e-9);
        // Start cycles join the low nibble of byte 2 to byte 3: 0x1 and 0x23 make 0x123, while
        // Ecap2's 0x0 and 0x05 make 5.
        assertEquals(0x123, first.getInt("engineStartCycles"));
        // Bytes 4-5 taken as a big-endian 16-bit value split into eight 2-bit counts, lowest pair
        // first: 0x001B gives 3,2,1 followed by zeros, and Ecap2's 0x8000 puts 2 in the last
        // place.
        assertEquals("3,2,1,0,0,0,0,0", first.getString("frequencyHistograms"));
        JSONObject second = seen.get("Ecap2").getJSONObject("data");
        assertEquals(256 * 360, second.getInt("engineHours"));
        assertEquals(2 * 512 / 2202.15, second.getDouble("batteryVoltage"), 1e-9);
        assertEquals(5, second.getInt("engineStartCycles"));
        assertEquals("0,0,0,0,0,0,0,2", second.getString("frequencyHistograms"));
    }

    @Test
    public void wtidAndOpIdAdvertisementsAreDecoded() throws Exception {
        String wtid = new WTIDDeviceConstants().getSERVICE_UUID();
        Map<String, JSONObject> seen = advertise("WTID",
                new BlePeripheral[] {new BlePeripheral("Wtid1", "00:11:22:33:66:01", wtid), new BlePeripheral("Wtid2", "00:11:22:33:66:02", wtid)},
                new byte[][] {{0x10, 0x20, 0, 0, 0, 1}, {0x10, 0x20}});
        // WTID data stays an empty object whether six bytes or only two bytes of manufacturer data
        // are sent.
        assertEquals(0, seen.get("Wtid1").getJSONObject("data").length());
        assertEquals(0, seen.get("Wtid2").getJSONObject("data").length());

        String opId = new OpIDDeviceConstants().getSERVICE_UUID();
        seen = advertise("OpID",
                new BlePeripheral[] {new BlePeripheral("OpId1", "00:11:22:33:77:01", opId), new BlePeripheral("OpId2", "00:11:22:33:77:02", opId)},
                new byte[][] {{0x07, 0x02}, {(byte) 0xC8, 0x00}});
        // For OpID, byte 0 is the product key and byte 1 the disconnection reason.
        assertEquals(7, seen.get("OpId1").getJSONObject("data").getInt("productKey"));
        assertEquals(2, seen.get("OpId1").getJSONObject("data").getInt("disconnectionReason"));
        // 0xC8 must come out as 200 rather than Java's signed -56, so the byte is read as
        // unsigned.
        assertEquals(200, seen.get("OpId2").getJSONObject("data").getInt("productKey"));
        assertEquals(0, seen.get("OpId2").getJSONObject("data").getInt("disconnectionReason"));
    }

    @Test
    public void deviceListsAndDisplayNames() throws Exception {
        SmartCanDongle dongle = new SmartCanDongle("Dongle1", "00:11:22:33:44:01", new byte[6], new byte[16]);
        advertise("SmartCAN", new BlePeripheral[] {dongle,
                new SmartCanDongle("Dongle2", "00:11:22:33:44:02", new byte[6], new byte[16])},
                new byte[][] {{0x10, 0x27, 0x00, 0x02, 0x05, 0x01}, {0x01, 0x00, 0x00, 0x00, 0x00, 0x00}});
        // Both advertised dongles are listed as not connected, each with its decoded data.
        // Dongle2's single low byte gives 1 engine hour.
        JSONArray devices = new JSONArray(await(exec("getDeviceList", "SmartCAN"), 1).getMessage());
        assertEquals(2, devices.length());
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            assertFalse(device.getBoolean("isConnected"));
            assertEquals(device.getString("name").equals("Dongle1") ? 10000.0 : 1.0,
                    device.getJSONObject("data").getDouble("engineHours"), 0);
        }
        // Devices that were seen but never connected leave the connected list empty.
        assertEquals("[]", await(exec("getConnectedDeviceList", "SmartCAN"), 1).getMessage());

        // setDisplayName is keyed by the advertised name, so only Dongle1's entry gains a
        // displayName and Dongle2's has none.
        PluginResult renamed = await(exec("setDisplayName", "SmartCAN", "Dongle1", "Loader 7"), 1);
        assertEquals(PluginResult.Status.OK.ordinal(), renamed.getStatus());
        devices = new JSONArray(await(exec("getDeviceList", "SmartCAN"), 1).getMessage());
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            assertEquals(device.getString("name").equals("Dongle1") ? "Loader 7" : null, device.optString("displayName", null));
        }
        String data = exec("registerDataCallback", "SmartCAN", false);
        // A later advertisement keeps the display name and carries fresh data: 0x11, 0x27 read
        // little-endian is 0x2711 = 10001 hours.
        dongle.advertise(new byte[] {0x11, 0x27, 0x00, 0x02, 0x05, 0x01});
        JSONObject advertisement = awaitJson(data, 1);
        assertEquals("Loader 7", advertisement.getString("displayName"));
        assertEquals(10001.0, advertisement.getJSONObject("data").getDouble("engineHours"), 0);
    }

    @Test
    public void errorsReachTheErrorCallback() throws Exception {
        scan("SmartCAN");
        String errors = exec("registerErrorCallback", "SmartCAN");
        Context context = RuntimeEnvironment.getApplication();
        // Turning Bluetooth off is reported on the error callback with status ERROR,
        // ERR_INIT_FAILED_BT_PERMISSION and detail BLUETOOTH_DISABLED.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        PluginResult bluetoothOff = await(errors, 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), bluetoothOff.getStatus());
        JSONObject error = new JSONObject(bluetoothOff.getMessage());
        assertEquals("ERR_INIT_FAILED_BT_PERMISSION", error.getString("error_constant"));
        assertEquals("BLUETOOTH_DISABLED", error.getJSONObject("detailed_error").getString("det_err_const"));

        // Disabling the GPS provider produces the second error, ERR_INIT_FAILED_LOC_PERMISSION
        // with detail LOCATION_DISABLED.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        error = awaitJson(errors, 2);
        assertEquals("ERR_INIT_FAILED_LOC_PERMISSION", error.getString("error_constant"));
        assertEquals("LOCATION_DISABLED", error.getJSONObject("detailed_error").getString("det_err_const"));

        // A well-formed key and MDID for a name that was never advertised fail with
        // ERR_DEVICE_NOT_FOUND, which arrives on the error callback rather than on the call's own
        // id.
        exec("connectDevice", "SmartCAN", "NeverSeen", "00112233445566778899aabbccddeeff", "010203040506", false, 0);
        assertEquals("ERR_DEVICE_NOT_FOUND", awaitJson(errors, 3).getString("error_constant"));

        // ECAP and WTID accept no connections: connectDevice is refused on its own callback id
        // with ERR_OPERATION_NOT_PERMITTED.
        for (String type : new String[] {"ECAP", "WTID"}) {
            initialize(type);
            PluginResult refused = await(exec("connectDevice", type, "Any", "", "", false, 0), 1);
            assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
            assertEquals("ERR_OPERATION_NOT_PERMITTED", new JSONObject(refused.getMessage()).getString("error_constant"));
        }
    }

    @Test
    public void deregisteredCallbacksAreReleasedAndGetNothingMore() throws Exception {
        scan("SmartCAN");
        String connection = exec("registerConnectionCallback", "SmartCAN");
        String data = exec("registerDataCallback", "SmartCAN", false);
        String connectedData = exec("registerConnectedDeviceDataCallback", "SmartCAN", false);
        for (String[] deregister : new String[][] {{"deregisterConnectionCallback", connection},
                {"deregisterDataCallback", data}, {"deregisterConnectedDeviceDataCallback", connectedData}}) {
            // Each deregister call answers OK on its own id, and the old callback receives one
            // final NO_RESULT with keepCallback false, so Cordova drops it.
            assertEquals(PluginResult.Status.OK.ordinal(), await(exec(deregister[0], "SmartCAN"), 1).getStatus());
            PluginResult released = await(deregister[1], 1);
            assertEquals(PluginResult.Status.NO_RESULT.ordinal(), released.getStatus());
            assertFalse(released.getKeepCallback());
        }
        // An advertisement after deregistering must add nothing, so each old callback keeps only
        // its release result.
        new SmartCanDongle("Dongle1", "00:11:22:33:44:01", new byte[6], new byte[16]).advertise(new byte[6]);
        settle();
        assertEquals(1, results(data).size());
        assertTrue(results(connection).size() == 1 && results(connectedData).size() == 1);
    }
}
