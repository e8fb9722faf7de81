/*
 * Checks connections to a simulated SmartCAN dongle and an OpID peripheral: authentication with a
 * hex key and MDID, the role reported after connecting, the connected list, disconnecting, RSSI
 * polling, link loss with retry, and teardown on onDestroy. connectDevice finds a device by the
 * name it advertised, so every connection runs scan, then advertise, then connectDevice. State
 * changes arrive as numbered results on the registered connection callback, so each await count
 * tracks how many changes came before it.
 */
package com.cat.csmw_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.cat.csmw_ble.utility.OpIDDeviceConstants;

import java.time.Duration;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConnectionTest extends PluginHost {
    /**
     * Hex key handed to connectDevice. dongle() turns the same string into bytes, so connecting
     * with KEY authenticates.
     */
    static final String KEY = "000102030405060708090a0b0c0d0e0f";
    /**
     * MDID in hex, the id under which dongle() stores the ADMIN role.
     */
    static final String MDID = "a1a2a3a4a5a6";
    static final byte[] SERIAL_NO = {0x53, 0x4E, 0x2D, 0x30, 0x30, 0x37, 0x31, 0x35};

    /**
     * Builds a dongle whose key matches KEY and whose roles map gives MDID the ADMIN role. Tests
     * may change the map before connecting.
     */
    static SmartCanDongle dongle() {
        SmartCanDongle dongle = new SmartCanDongle("Dongle1", "00:11:22:33:44:01", SERIAL_NO, csmwBLECentralPlugin.hexStringToByteArray(KEY));
        dongle.roles.put(MDID, SmartCanDongle.ADMIN);
        return dongle;
    }

    /**
     * A null errorConstant requires a state with no error object, or with one that lacks
     * error_constant, because optString falls back to null.
     */
    private void assertState(JSONObject state, String connectionState, String errorConstant) throws Exception {
        assertEquals("ConnectionState", state.getString("requestType"));
        assertEquals(connectionState, state.getString("connectionState"));
        assertEquals(errorConstant, state.optJSONObject("error") == null ? null : state.getJSONObject("error").optString("error_constant", null));
    }

    /** Scans for the OpID peripheral and connects to it; returns the connection callback id. */
    private String connectOpId(BlePeripheral opId) throws Exception {
        // The scan must be running before the advertisement, and the advertisement must come
        // before connectDevice looks the device up by name.
        scan("OpID");
        String connection = exec("registerConnectionCallback", "OpID");
        opId.advertise(new byte[] {0x07, 0x00});
        exec("connectDevice", "OpID", "OpId1", "", "", false, 1);
        assertState(awaitJson(connection, 1), "CONNECTED", null);
        return connection;
    }

    @Test
    public void authenticatedConnectReportsConnectedAndTheDonglesRole() throws Exception {
        SmartCanDongle dongle = dongle();
        // This put replaces MDID's ADMIN entry from dongle(), so MDID ends as RESTRICTED while a
        // second MDID holds ADMIN.
        dongle.roles.put("b1b2b3b4b5b6", SmartCanDongle.ADMIN);
        dongle.roles.put(MDID, SmartCanDongle.RESTRICTED);
        String[] ids = connectSmartCan(dongle, KEY, MDID, false);
        JSONObject state = awaitJson(ids[0], 1);
        assertState(state, "CONNECTED", null);
        assertEquals("Dongle1", state.getString("name"));
        JSONObject role = awaitJson(ids[1], 1);
        assertEquals("UserRoleIDData", role.getString("responseType"));
        assertEquals(MDID, role.getJSONObject("data").getString("mdid"));
        // The role reported is the one stored for the connecting MDID, not the other entry's
        // ADMIN.
        assertEquals("RESTRICTED", role.getJSONObject("data").getString("userRole"));
    }

    @Test
    public void wrongKeyOrMalformedKeyGivesNoConnection() throws Exception {
        SmartCanDongle dongle = dongle();
        // This key differs from KEY only in its first byte, and authentication fails: the state is
        // DISCONNECTED with ERR_AUTHENTICATION_FAILED, and no role result follows.
        String[] ids = connectSmartCan(dongle, "ff0102030405060708090a0b0c0d0e0f", MDID, false);
        assertState(awaitJson(ids[0], 1), "DISCONNECTED", "ERR_AUTHENTICATION_FAILED");
        settle();
        assertEquals(0, results(ids[1]).size());

        String errors = exec("registerErrorCallback", "SmartCAN");
        // Seven hex digits cannot form whole bytes, so the call is rejected with ERR_INVALID_INPUT
        // on the error callback.
        exec("connectDevice", "SmartCAN", "Dongle1", "0001020", MDID, false, 0);
        assertEquals("ERR_INVALID_INPUT", awaitJson(errors, 1).getString("error_constant"));
        settle();
        // The dongle still counts one connection and the connection callback one result, so the
        // malformed key caused no second attempt and no state report.
        assertEquals(1, dongle.connectionCount);
        assertEquals(1, results(ids[0]).size());
    }

    @Test
    public void connectedDeviceListAndDisconnect() throws Exception {
        String[] ids = connectSmartCan(dongle(), KEY, MDID, false);
        awaitJson(ids[0], 1);
        // getConnectedDeviceList answers with a JSON array in the result message, one entry per
        // connected device.
        JSONArray connected = new JSONArray(await(exec("getConnectedDeviceList", "SmartCAN"), 1).getMessage());
        assertEquals(1, connected.length());
        assertEquals("Dongle1", connected.getJSONObject(0).getString("name"));
        assertTrue(connected.getJSONObject(0).getBoolean("isConnected"));

        assertEquals(PluginResult.Status.OK.ordinal(), await(exec("disconnectDevice", "SmartCAN", "Dongle1"), 1).getStatus());
        // The requested disconnect arrives as the connection callback's second result, with no
        // error object.
        assertState(awaitJson(ids[0], 2), "DISCONNECTED", null);
        assertEquals("[]", await(exec("getConnectedDeviceList", "SmartCAN"), 1).getMessage());
    }

    @Test
    public void rssiIsPolledWhileConnectedOnlyWhenAsked() throws Exception {
        SmartCanDongle dongle = dongle();
        dongle.rssi = -71;
        // Passing true asks for RSSI. The first connected-data result is still the role, so the
        // RSSI is awaited as result 2 after three seconds of main-looper time.
        String[] ids = connectSmartCan(dongle, KEY, MDID, true);
        awaitJson(ids[1], 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject rssi = awaitJson(ids[1], 2);
        assertTrue(rssi.getBoolean("isRSSI"));
        assertEquals(-71, rssi.getInt("rssi"));

        // A new registration with false gets nothing over six seconds of looper time, unlike the
        // one registered with true.
        String withoutRssi = exec("registerConnectedDeviceDataCallback", "SmartCAN", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        assertEquals(0, results(withoutRssi).size());
    }

    @Test
    public void opIdConnectsReportsRssiAndDisconnects() throws Exception {
        BlePeripheral opId = new BlePeripheral("OpId1", "00:11:22:33:77:01", new OpIDDeviceConstants().getSERVICE_UUID());
        opId.rssi = -55;
        String connection = connectOpId(opId);
        String connectedData = exec("registerConnectedDeviceDataCallback", "OpID", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject rssi = awaitJson(connectedData, 1);
        // OpID reports RSSI as requestType RSSI, whereas SmartCAN's result carries an isRSSI flag.
        assertEquals("RSSI", rssi.getString("requestType"));
        assertEquals(-55, rssi.getInt("rssi"));
        exec("disconnectDevice", "OpID", "OpId1");
        assertState(awaitJson(connection, 2), "DISCONNECTED", null);
    }

    @Test
    public void lostLinkIsReportedAndStatus133RetriesOnTheNextAdvertisement() throws Exception {
        BlePeripheral opId = new BlePeripheral("OpId1", "00:11:22:33:77:01", new OpIDDeviceConstants().getSERVICE_UUID());
        String connection = connectOpId(opId);
        // Status 8 from the link is reported as ERR_CONN_FAILED with the detailed constant
        // GATT_CONN_TIMEOUT.
        opId.dropLink(8);
        JSONObject lost = awaitJson(connection, 2);
        assertState(lost, "DISCONNECTED", "ERR_CONN_FAILED");
        assertEquals("GATT_CONN_TIMEOUT", lost.getJSONObject("error").getJSONObject("detailed_error").getString("det_err_const"));

        // This attempt is refused with status 133. The callback keeps its two results and
        // connectionCount stays 1, so the failure is not reported. The device advertising again
        // brings the retry that connects, raising the count to 2 and making the third result
        // CONNECTED.
        opId.refuseNextConnection(133);
        exec("connectDevice", "OpID", "OpId1", "", "", false, 1);
        settle();
        assertEquals(2, results(connection).size());
        assertEquals(1, opId.connectionCount);
        opId.advertise(new byte[] {0x07, 0x00});
        assertState(awaitJson(connection, 3), "CONNECTED", null);
        assertEquals(2, opId.connectionCount);
    }

    @Test
    public void onDestroyClosesTheConnectionAndTheScan() throws Exception {
        BlePeripheral opId = new BlePeripheral("OpId1", "00:11:22:33:77:01", new OpIDDeviceConstants().getSERVICE_UUID());
        connectOpId(opId);
        exec("registerErrorCallback", "OpID");
        pluginManager.onDestroy();
        // onDestroy must close the peripheral's GATT and leave the LE scanner with no active scan.
        assertTrue(shadowOf(opId.gatt).isClosed());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Initialised again, only the new session hears that Bluetooth went off.
        initialize("OpID");
        String errors = exec("registerErrorCallback", "OpID");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("ERR_INIT_FAILED_BT_PERMISSION", awaitJson(errors, 1).getString("error_constant"));
        settle();
        // There is exactly one result, although the type has been initialised twice in this test.
        assertEquals(1, results(errors).size());
    }
}
