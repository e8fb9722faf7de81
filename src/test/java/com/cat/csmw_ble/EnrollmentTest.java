/*
 * Walks a dongle with no stored roles through enrollment and back to normal use. In ENROLLMENT
 * mode, a connection with an empty key and MDID makes the dongle store one ADMIN role and report
 * its MDID and key in hex. After disconnecting and returning to NORMAL mode, those two values must
 * authenticate an ordinary connection. Scan-state results count the restart that each mode change
 * causes.
 */
package com.cat.csmw_ble;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class EnrollmentTest extends PluginHost {

    @Test
    public void enrolledMdidAndKeyAuthenticateInNormalMode() throws Exception {
        SmartCanDongle dongle = new SmartCanDongle("Dongle1", "00:11:22:33:44:01", ConnectionTest.SERIAL_NO,
                csmwBLECentralPlugin.hexStringToByteArray("f0e1d2c3b4a5968778695a4b3c2d1e0f"));
        String scanState = scan("SmartCAN");
        String connection = exec("registerConnectionCallback", "SmartCAN");
        String connectedData = exec("registerConnectedDeviceDataCallback", "SmartCAN", false);
        // A mode name the plugin does not accept gets no answer at all; the last assertion checks
        // that this id stayed empty.
        String ignored = exec("setOperationalMode", "SmartCAN", "Maintenance");
        exec("setOperationalMode", "SmartCAN", "ENROLLMENT");
        // Entering ENROLLMENT restarts the scan, so results 2 and 3 are SCAN_OFF and then SCAN_ON.
        assertEquals("SCAN_OFF", awaitJson(scanState, 2).getString("scanState"));
        assertEquals("SCAN_ON", awaitJson(scanState, 3).getString("scanState"));

        dongle.advertise(new byte[6]);
        // An empty key and MDID are enough to connect while in enrollment mode.
        exec("connectDevice", "SmartCAN", "Dongle1", "", "", false, 0);
        assertEquals("CONNECTED", awaitJson(connection, 1).getString("connectionState"));
        JSONObject enrollment = awaitJson(connectedData, 1);
        assertEquals("EnrollmentDeviceData", enrollment.getString("responseType"));
        String mdid = enrollment.getJSONObject("data").getString("mdid");
        String mdkey = enrollment.getJSONObject("data").getString("mdkey");
        // Enrollment leaves exactly one role on the dongle, stored under the reported mdid.
        assertEquals(1, dongle.roles.size());
        assertEquals(dongle.roles.keySet().iterator().next(), mdid);
        assertEquals("ADMIN", enrollment.getJSONObject("data").getString("userRole"));
        // The reported mdkey is the hex of the dongle's key, so it can be passed straight to
        // connectDevice below.
        assertEquals(SmartCanDongle.hex(dongle.key), mdkey);

        exec("disconnectDevice", "SmartCAN", "Dongle1");
        assertEquals("DISCONNECTED", awaitJson(connection, 2).getString("connectionState"));
        exec("setOperationalMode", "SmartCAN", "NORMAL");
        // Switching to NORMAL restarts the scan again, making SCAN_ON the fifth scan-state result.
        assertEquals("SCAN_ON", awaitJson(scanState, 5).getString("scanState"));
        dongle.advertise(new byte[6]);
        exec("connectDevice", "SmartCAN", "Dongle1", mdkey, mdid, false, 0);
        assertEquals("CONNECTED", awaitJson(connection, 3).getString("connectionState"));
        JSONObject role = awaitJson(connectedData, 2);
        assertEquals("UserRoleIDData", role.getString("responseType"));
        assertEquals(mdid, role.getJSONObject("data").getString("mdid"));
        assertEquals(0, results(ignored).size());
    }
}
