/*
 * Exercises the SmartCAN plugin end to end. Each test calls plugin actions through PluginHost's
 * exec and reads the JSON that the plugin passes back to callbacks, while a SmartCanDongle on the
 * simulated Bluetooth stack decrypts each request and answers from its own tables. connect seeds
 * the dongle's CAN properties and faults before authenticating, so every expected value below
 * follows from those seeds. Answers on connectedData are counted from 1, the role answer given at
 * login, so later reads start at 2; each error callback registered in a test is awaited from its
 * own first result.
 */
package com.cat.csmw_ble;

import static com.cat.csmw_ble.ConnectionTest.KEY;
import static com.cat.csmw_ble.ConnectionTest.MDID;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SmartCanDataTest extends PluginHost {
    private SmartCanDongle dongle;
    private String connectedData;

    /** Connects to an authenticated session; the role answer is result 1 of connectedData. */
    private void connect() throws Exception {
        dongle = ConnectionTest.dongle();
        // Keys are type:id:source as the dongle looks them up, with type 0 for SPN and 1 for PID:
        // SPN 190 on source 0 holds 1f 40, and PID 12 on source 3 holds 00 00 02 9a.
        dongle.properties.put("0:190:0", new byte[] {0x1F, 0x40});
        dongle.properties.put("1:12:3", new byte[] {0x00, 0x00, 0x02, (byte) 0x9A});
        // Faults are {source, code, fmi, oc, wci}. Two belong to source 0 and one to source 3, so
        // a source-0 summary counts 2, and the source-3 fault with code 70000 never appears in the
        // diagnostics below.
        dongle.faults.add(new int[] {0, 100, 1, 3, 0});
        dongle.faults.add(new int[] {3, 70000, 4, 1, 1});
        dongle.faults.add(new int[] {0, 168, 17, 126, 1});
        String[] ids = connectSmartCan(dongle, KEY, MDID, false);
        connectedData = ids[1];
        // The dongle sets its session key just before it sends this role answer, and it ignores
        // request writes until that key exists, so waiting here keeps later requests from being
        // dropped.
        awaitJson(connectedData, 1);
    }

    /**
     * The dongle reads a nonzero pid as a PID read keyed by pid, and a zero pid as an SPN read
     * keyed by spn. For example, canRequest(0, 190, 0) looks up "0:190:0" and canRequest(12, 0, 3)
     * looks up "1:12:3".
     */
    private JSONObject canRequest(int pid, int spn, int sourceComponent) throws Exception {
        return new JSONObject().put("requestType", "ECAN_DATA_REQ").put("pgn", 65262).put("pid", pid).put("spn", spn)
                .put("pidResponseSize", 4).put("spnResponseSize", 2).put("sourceComponent", sourceComponent)
                .put("startBit", 0).put("startByte", 1);
    }

    @Test
    public void canPropertiesAreReadAndWritten() throws Exception {
        connect();
        exec("requestDeviceData", "SmartCAN", canRequest(0, 190, 0));
        exec("requestDeviceData", "SmartCAN", canRequest(12, 0, 3));
        // The two requests run on the plugin's thread pool, so their answers may come in either order.
        Map<String, JSONObject> answers = new HashMap<>();
        for (int i = 2; i <= 3; i++) {
            JSONObject answer = awaitJson(connectedData, i);
            assertEquals("ECAN_DATA_REQ", answer.getString("requestType"));
            answers.put(answer.getJSONObject("data").getString("canPropertyType"), answer.getJSONObject("data"));
        }
        JSONObject spn = answers.get("SPN");
        assertEquals(190, spn.getInt("canPropertyID"));
        assertEquals("1f40", spn.getString("canPropertyValue"));
        // The dongle reports the stored value's length, which is 2 bytes for 1f40.
        assertEquals(2, spn.getInt("canPropertyResponseSize"));
        JSONObject pid = answers.get("PID");
        assertEquals(12, pid.getInt("canPropertyID"));
        assertEquals("0000029a", pid.getString("canPropertyValue"));
        // The dongle echoes the source byte of the request, so 3 here comes from the request and
        // not from its table.
        assertEquals(3, pid.getInt("sourceComponent"));

        // sourceComponent is a string here but a number in reads. The dongle replaces the value
        // under "0:190:0" with the bytes 0b b8, which the read at result 5 must return.
        exec("writeDeviceData", "SmartCAN", new JSONObject().put("requestType", "ECAN_DATA_WRITE").put("canPropertyType", "SPN")
                .put("canPropertyID", 190).put("canPropertyDataSize", 2).put("canPropertyData", "0bb8").put("sourceComponent", "0"));
        // Result 4, because results 2 and 3 were the two reads above.
        JSONObject ack = awaitJson(connectedData, 4);
        // Write acknowledgements carry responseType, not requestType as the read answers do.
        assertEquals("ECAN_DATA_WRITE", ack.getString("responseType"));
        assertEquals("SPN", ack.getJSONObject("data").getString("canPropertyType"));
        assertEquals(190, ack.getJSONObject("data").getInt("canPropertyID"));
        // The dongle acknowledges every stored write with 1.
        assertEquals(1, ack.getJSONObject("data").getInt("writeAck"));
        exec("requestDeviceData", "SmartCAN", canRequest(0, 190, 0));
        assertEquals("0bb8", awaitJson(connectedData, 5).getJSONObject("data").getString("canPropertyValue"));
    }

    @Test
    public void diagnosticsAndAssetSerialNumber() throws Exception {
        connect();
        exec("requestDeviceData", "SmartCAN", new JSONObject().put("requestType", "ECAN_DIAGNO_SUMRY").put("sourceComponent", 0));
        JSONObject summary = awaitJson(connectedData, 2).getJSONObject("data");
        // The dongle echoes the first byte of the summary request, so this checks what the plugin
        // sent.
        assertEquals(1, summary.getInt("codeType"));
        assertEquals(2, summary.getInt("faultCount"));
        assertEquals(0, summary.getInt("sourceComponent"));
        // The dongle's default discoveredECMs bytes, 00 03, come back as hex text.
        assertEquals("0003", summary.getString("discoveredECMs"));

        // The dongle takes fault index n as entry n-1 of the source's faults in seeding order, so
        // index 1 is code 100 and index 2 is code 168.
        exec("requestDeviceData", "SmartCAN", new JSONObject().put("requestType", "ECAN_DIAGNO_DATA").put("sourceComponent", 0).put("faultCount", 2));
        JSONObject diagnostics = awaitJson(connectedData, 3);
        assertEquals("Diagnostic Data", diagnostics.getString("requestType"));
        JSONArray faults = diagnostics.getJSONArray("data");
        assertEquals(2, faults.length());
        // The comparison is on serialized text, so it also fixes the order in which the plugin
        // puts the keys.
        assertEquals("{\"wci\":0,\"oc\":3,\"fmi\":1,\"faultIndex\":1,\"code\":100,\"sourceComponent\":0}", faults.getJSONObject(0).toString());
        assertEquals("{\"wci\":1,\"oc\":126,\"fmi\":17,\"faultIndex\":2,\"code\":168,\"sourceComponent\":0}", faults.getJSONObject(1).toString());

        String errors = exec("registerErrorCallback", "SmartCAN");
        // Asking for zero faults must be refused on the error callback just registered, which is
        // that callback's first result.
        exec("requestDeviceData", "SmartCAN", new JSONObject().put("requestType", "ECAN_DIAGNO_DATA").put("sourceComponent", 0).put("faultCount", 0));
        assertEquals("ERR_INVALID_INPUT", awaitJson(errors, 1).getString("error_constant"));

        exec("requestDeviceData", "SmartCAN", new JSONObject().put("requestType", "ASSET_SER_NO_REQ"));
        JSONObject asset = awaitJson(connectedData, 4);
        assertEquals("AssetData", asset.getString("responseType"));
        // The dongle sets its asset serial characteristic to SERIAL_NO when it is built, and the
        // plugin must report it as lowercase hex, as hex() writes it.
        assertEquals(SmartCanDongle.hex(ConnectionTest.SERIAL_NO), asset.getJSONObject("data").getString("EngineSerialNo"));
    }

    @Test
    public void rolesAreChangedAndRefusalsReported() throws Exception {
        connect();
        // With MDID also ADMIN there are two admins, so lowering this one is not refused as
        // removing the last admin. The session's own MDID must be ADMIN, or the dongle refuses
        // with 0xFC.
        dongle.roles.put("b1b2b3b4b5b6", SmartCanDongle.ADMIN);
        exec("writeDeviceData", "SmartCAN", new JSONObject().put("requestType", "UPADTE_ROLE_WRITE").put("mdid", "b1b2b3b4b5b6").put("userRole", "RESTRICTED"));
        JSONObject role = awaitJson(connectedData, 2);
        assertEquals("UserRoleIDData", role.getString("responseType"));
        assertEquals("b1b2b3b4b5b6", role.getJSONObject("data").getString("mdid"));
        assertEquals("RESTRICTED", role.getJSONObject("data").getString("userRole"));
        assertEquals(SmartCanDongle.RESTRICTED, (byte) dongle.roles.get("b1b2b3b4b5b6"));

        String errors = exec("registerErrorCallback", "SmartCAN");
        // The dongle answers 0xFA when the session's MDID deletes itself, and this check runs
        // before the last-admin check. The plugin must report that answer as the self-delete
        // error.
        exec("writeDeviceData", "SmartCAN", new JSONObject().put("requestType", "UPADTE_ROLE_WRITE").put("mdid", MDID).put("userRole", "DELETE"));
        assertEquals("ERR_BLE_MDID_ROLE_RSP_NO_SELF_DELETE", awaitJson(errors, 1).getString("error_constant"));
        // A refused change leaves the dongle's table as it was.
        assertEquals(SmartCanDongle.ADMIN, (byte) dongle.roles.get(MDID));
    }

    @Test
    public void requestsBeforeAuthenticationAreRefused() throws Exception {
        // Only initialized, with no dongle connected or authenticated, so both actions must be
        // refused before any BLE traffic.
        initialize("SmartCAN");
        String errors = exec("registerErrorCallback", "SmartCAN");
        exec("requestDeviceData", "SmartCAN", new JSONObject().put("requestType", "ASSET_SER_NO_REQ"));
        assertEquals("ERR_OPERATION_NOT_PERMITTED", awaitJson(errors, 1).getString("error_constant"));
        exec("writeDeviceData", "SmartCAN", new JSONObject().put("requestType", "UPADTE_ROLE_WRITE").put("mdid", MDID).put("userRole", "ADMIN"));
        // The second refusal is result 2 on the same error callback.
        assertEquals("ERR_OPERATION_NOT_PERMITTED", awaitJson(errors, 2).getString("error_constant"));
    }
}
