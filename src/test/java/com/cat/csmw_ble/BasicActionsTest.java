/*
 * Checks the plugin actions that need no BLE peripheral: the version answer, libInitialize for
 * each device type, the permission flow, switching the log file, refusal on hardware without
 * Bluetooth LE, and an unknown action. Each test calls actions through PluginHost.exec and reads
 * the results recorded under that callback id. A test that expects silence must settle first and
 * only then count results.
 */
package com.cat.csmw_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class BasicActionsTest extends PluginHost {

    @Test
    public void getMiddlewareVersionAnswersTheProjectVersion() throws Exception {
        JSONObject answer = awaitJson(exec("getMiddlewareVersion"), 1);
        assertEquals("1.0.0", answer.getString("version_code"));
    }

    @Test
    public void libInitializeSetsUpEveryDeviceTypeAndRejectsAnUnknownOne() throws Exception {
        // The four known types start first. Success produces no result, so their ids are checked
        // only after the failing call and settle below.
        String[] ids = {exec("libInitialize", "seed", "SmartCAN"), exec("libInitialize", "seed", "ECAP"),
                exec("libInitialize", "seed", "WTID"), exec("libInitialize", "seed", "OpID")};
        // An unrecognised type is answered at once on its own callback with ERROR_3 and the
        // constant ERR_INIT_FAILED_DEVICE.
        JSONObject error = awaitJson(exec("libInitialize", "x", "Nope"), 1);
        assertEquals("ERROR_3", error.getString("error_code"));
        assertEquals("ERR_INIT_FAILED_DEVICE", error.getString("error_constant"));
        // settle gives any late answer for the four good types time to arrive, so the zero counts
        // that follow mean none was sent.
        settle();
        for (String id : ids) {
            assertEquals(0, results(id).size());
        }
    }

    @Test
    public void permissionsAreCheckedOrAskedFor() throws Exception {
        int granted = PackageManager.PERMISSION_GRANTED;
        String asked = exec("permission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first call asks for three permissions at once, and granting all three completes the
        // call with OK.
        assertEquals(3, request.requestedPermissions.length);
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] {granted, granted, granted});
        assertEquals(PluginResult.Status.OK.ordinal(), await(asked, 1).getStatus());

        String denied = exec("permission");
        request = shadowOf(activity).getLastRequestedPermission();
        // Denying only the first of the three is enough to fail the call with
        // ERR_INIT_FAILED_LOC_PERMISSION.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, granted, granted});
        assertEquals("ERR_INIT_FAILED_LOC_PERMISSION", awaitJson(denied, 1).getString("error_constant"));

        // Once the app already holds the permissions, the call answers OK without asking: the last
        // request is still the one from the denied call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        assertEquals(PluginResult.Status.OK.ordinal(), await(exec("permission"), 1).getStatus());
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void enableLogsWritesTheLogFileUntilDisabled() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "csmw_ble_log.txt");
        // Without storage permission the call answers ERR_INIT_FAILED_STORAGE_PERMISSION, yet the
        // test still expects the next initialize to write to the log file.
        JSONObject refused = awaitJson(exec("enableLogs", "true"), 1);
        assertEquals("ERR_INIT_FAILED_STORAGE_PERMISSION", refused.getString("error_constant"));
        settle();
        initialize("OpID");
        assertTrue(log.length() > 0);

        // After logging is switched off, another initialize must leave the file at the same
        // length.
        exec("enableLogs", "false");
        settle();
        long length = log.length();
        initialize("WTID");
        assertEquals(length, log.length());

        // With location and both storage permissions granted, enabling logs answers OK. stopHost
        // sets Logger.isLogEnabled back to false, so this does not carry into later tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(PluginResult.Status.OK.ordinal(), await(exec("enableLogs", "true"), 1).getStatus());
    }

    @Test
    public void hardwareWithoutBluetoothLeIsRefused() {
        // Without the Bluetooth LE feature, even an action that needs no radio is refused with
        // ERROR and this exact message.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        PluginResult refused = await(exec("getMiddlewareVersion"), 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals("This hardware does not support Bluetooth Low Energy.", refused.getStrMessage());
    }

    @Test
    public void unknownActionIsInvalid() {
        // An action name the plugin does not know gets the INVALID_ACTION status.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), await(exec("fly"), 1).getStatus());
    }
}
