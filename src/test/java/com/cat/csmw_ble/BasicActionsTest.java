package com.cat.csmw_ble;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

public class BasicActionsTest extends PluginHost {

    @Test
    public void getMiddlewareVersionAnswersTheProjectVersion() throws Exception {
        JSONObject answer = awaitJson(exec("getMiddlewareVersion"), 1);
        assertEquals("1.0.0", answer.getString("version_code"));
    }

    @Test
    public void libInitializeSetsUpEveryDeviceTypeAndRejectsAnUnknownOne() throws Exception {
        String[] ids = {exec("libInitialize", "seed", "SmartCAN"), exec("libInitialize", "seed", "ECAP"),
                exec("libInitialize", "seed", "WTID"), exec("libInitialize", "seed", "OpID")};
        JSONObject error = awaitJson(exec("libInitialize", "x", "Nope"), 1);
        assertEquals("ERROR_3", error.getString("error_code"));
        assertEquals("ERR_INIT_FAILED_DEVICE", error.getString("error_constant"));
        settle();
        for (String id : ids) {
            assertEquals(0, results(id).size());
        }
    }
}
