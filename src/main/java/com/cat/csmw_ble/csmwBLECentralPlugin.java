/*
 * Bridges JavaScript calls from a Cordova web view to the BLE middleware object held in
 * icsmwBLEDeviceCommunication. execute() takes an action string, turns the device-type argument
 * into a one-element BLESupportedDevices array, and either answers at once or hands the work to
 * the Cordova thread pool. Register actions store the caller's CallbackContext in a field and
 * install a middleware listener. That listener turns each event into JSON and sends it with
 * keepCallback set, so one JavaScript callback receives many results until the matching deregister
 * action closes it. Request and write actions wrap the caller's JSON in anonymous parameter
 * objects that read their fields only when the middleware calls their getters. Permission requests
 * share permissionCallback with onRequestPermissionResult, and onDestroy closes every middleware
 * connection.
 */
package com.cat.csmw_ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cat.csmw_ble.communication.csmwBLEDeviceCommunication;
import com.cat.csmw_ble.data_model.AssetData;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEEPACDeviceData;
import com.cat.csmw_ble.data_model.BLEOpIDDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.CanPropertyData;
import com.cat.csmw_ble.data_model.CanRequestPropertyID;
import com.cat.csmw_ble.data_model.CanWriteAckData;
import com.cat.csmw_ble.data_model.EnrollmentDeviceData;
import com.cat.csmw_ble.data_model.PeripheralIDData;
import com.cat.csmw_ble.data_model.SmartCanDiagnosticSumryData;
import com.cat.csmw_ble.data_model.SmartCanDignosticData;
import com.cat.csmw_ble.data_model.UserRoleIDData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAssetSerialNoRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLECanDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLECanWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDeviceSetOperationalModeData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDiagnosticDataRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLEDiagnosticSummaryRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLEUpdateDeviceRole;
import com.cat.csmw_ble.data_model.configuration_model.DeviceUserRole;
import com.cat.csmw_ble.data_model.configuration_model.OperationalMode;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.data_model.configuration_model.WriteDataType;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLEErrorConstants;
import com.cat.csmw_ble.public_api.BLEErrorObject;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.CanPropertyDataType;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectedDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEErrorCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEScanCallback;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.OperationNotSupported;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CordovaPlugin whose state is the lazily fetched Bluetooth adapter, one stored CallbackContext
 * per event stream, and the middleware communication object that every action goes through.
 */
public class csmwBLECentralPlugin extends CordovaPlugin {
    // actions
    private static final String GETDEVICELIST = "getDeviceList";
    /**
     * Action names compared by execute() with case-sensitive equals. Each must match exactly the
     * action string the JavaScript side passes, or execute() returns false for it.
     */
    private static final String GETCONNECTEDDEVICELIST = "getConnectedDeviceList";
    private static final String REGISTER_SCAN_STATE_CALLBACK = "registerScanStateCallback";
    private static final String REGISTER_CONNECTION_CALLBACK = "registerConnectionCallback";
    private static final String REGISTER_ERROR_CALLBACK = "registerErrorCallback";
    private static final String REGISTER_DATA_CALLBACK = "registerDataCallback";
    private static final String LIB_INITIALIZE = "libInitialize";
    private static final String CONNECT_DEVICE = "connectDevice";
    private static final String DISCONNECT_DEVICE = "disconnectDevice";
    private static final String DEREGISTER_CONNECTION_CALLBACK = "deregisterConnectionCallback";
    private static final String DEREGISTER_DATA_CALLBACK = "deregisterDataCallback";
    private static final String DEREGISTER_CONNECTED_DEVICE_DATA_CALLBACK = "deregisterConnectedDeviceDataCallback";
    private static final String REGISTER_CONNECTED_DEVICE_DATA_CALLBACK = "registerConnectedDeviceDataCallback";
    private static final String START_SCAN_FOR_TIME = "startScanForTime";
    private static final String STOPSCAN = "stopScan";
    private static final String ENABLE_LOGS = "enableLogs";
    private static final String REQUEST_DEVICE_DATA = "requestDeviceData";
    private static final String SET_OPERATIONAL_MODE = "setOperationalMode";
    private static final String SET_DISPLAY_NAME = "setDisplayName";
    private static final String WRITE_DEVICE_DATA = "writeDeviceData";
    private static final String GET_MIDDLEWARE_VERSION = "getMiddlewareVersion";


    /**
     * Log tag passed to Cordova's LOG for messages written by execute() and onActivityResult().
     */
    private static final String TAG = "BLEPlugin";
    /**
     * Request code matched in onActivityResult(); only a result carrying this code resolves and
     * clears enableBluetoothCallback.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    /**
     * Null until the first execute() call that passes the hardware check; later calls reuse the
     * adapter and skip the feature check.
     */
    BluetoothAdapter bluetoothAdapter;

    /**
     * Each of these holds the CallbackContext from the most recent matching register action. The
     * listeners read the field through csmwBLECentralPlugin.this when an event arrives, so a
     * second register call sends later events to the newer context.
     */
    CallbackContext scanCallback;
    CallbackContext stateCallback;
    CallbackContext connectionCallback;
    CallbackContext errorCallback;
    CallbackContext dataCallback;
    CallbackContext connectedDeviceDataCallback;
    /**
     * Answered and then set to null by onActivityResult() when the REQUEST_ENABLE_BLUETOOTH result
     * comes back.
     */
    private CallbackContext enableBluetoothCallback;
    /**
     * Shared by manageAppPermissions() and manageAppStoragePermissions();
     * onRequestPermissionResult() answers whichever context was stored last.
     */
    private CallbackContext permissionCallback;
    /**
     * Action name for the runtime permission check, which uses the three permissions declared
     * below it.
     */
    private static final String PERMISSIONS = "permission";
    /**
     * checkPermission() treats these three as one set: the check passes only when all three are
     * granted.
     */
    private static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Request code passed to PermissionHelper.requestPermissions(); onRequestPermissionResult()
     * does not check it.
     */
    public static final int RequestPermissionCode = 2;
    /**
     * Static, so it is shared by every instance of the plugin. The thread-pool task in the
     * enableLogs action reads it when the task runs, not when the action is called.
     */
    private static boolean islogEnabled;
    private static final int PERMISSION_DENIED_ERROR = 20;

    /**
     * Static dialog handle. spinnerStart() and spinnerStop() read and write it only from runnables
     * posted to the UI thread.
     */
    private static ProgressDialog spinnerDialog;

    // Object to communicate with the Middleware.
    csmwBLEDeviceCommunication icsmwBLEDeviceCommunication = new csmwBLEDeviceCommunication();


    /**
     * Calls getView() on the web view object through reflection. Any exception on that path, such
     * as no such method or a failed invocation, falls back to casting webView itself to View.
     */
    private View getView() {
        try {
            return (View)webView.getClass().getMethod("getView").invoke(webView);
        } catch (Exception e) {
            return (View)webView;
        }
    }

    // Maps the device type argument to the supported device enum.
    private BLESupportedDevices[] getSupportedDeviceTypeFromInputArgument(final String devicetype){
        // Always a one-element array. The match is exact and case-sensitive, so an unknown string
        // such as "opid" leaves element 0 null, and callers then pass null to the middleware. A
        // null devicetype throws NullPointerException from equals.
        BLESupportedDevices[] devices =  new BLESupportedDevices[1];
        if(devicetype.equals("OpID"))
            devices[0] = BLESupportedDevices.OpID;
        else if(devicetype.equals("ECAP"))
            devices[0] = BLESupportedDevices.ECAP;
        else if(devicetype.equals("SmartCAN"))
            devices[0] = BLESupportedDevices.SmartCAN;
        else if(devicetype.equals("WTID"))
            devices[0] = BLESupportedDevices.WTID;

        // Callers index element 0, except listKnownDevices, which receives the whole array.
        return  devices;
    }

    /**
     * Returns false only when the hardware lacks BLE or the action is unknown. Every other action
     * returns true at once, even when its work runs later on another thread and fails there.
     */
    @SuppressLint("MissingPermission")
    @TargetApi(18)
    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        // Logs every incoming action name before any checks run.
        LOG.d(TAG, "action = " + action);

        // Becomes false only in the final else branch, when no action name matched.
        boolean validAction = true;
        // The BLE feature test and adapter lookup happen on the first call only. If the hardware
        // check fails, the adapter stays null, so the same check and error repeat on every later
        // call.
        if (bluetoothAdapter == null) {
            Activity activity = cordova.getActivity();
            // Both the BLE system feature and API level 18 or higher are required; either one
            // missing sends the error string to the caller's callback.
            boolean hardwareSupportsBLE = activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                    && Build.VERSION.SDK_INT >= 18;
            if (!hardwareSupportsBLE) {
                LOG.w(TAG, "This hardware does not support Bluetooth Low Energy.");
                callbackContext.error("This hardware does not support Bluetooth Low Energy.");
                return false;
            }
            // BluetoothManager is the API 18 way to reach the default adapter, which is why the
            // SDK check has to run first.
            BluetoothManager bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // enable() only starts turning the radio on. The thread running execute() then sleeps
            // 2000 ms so the adapter has time to come up before the action is handled.
            if(!bluetoothAdapter.isEnabled())
            {
                bluetoothAdapter.enable();
                try{
                    // Two arguments: 2000 milliseconds plus 0 nanoseconds.
                    Thread.sleep(2000,0);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; it is only printed, and the action then
                    // runs with the adapter possibly still off.
                    e.printStackTrace();
                }
            }
        }

        // The result arrives either at once, when all permissions are already granted, or later
        // through onRequestPermissionResult().
        if (action.equals(PERMISSIONS)) {
            manageAppPermissions(callbackContext);
        }
        else if(action.equals(GET_MIDDLEWARE_VERSION)){
            // Sends {"version_code": <middleware version>} as a single OK result with no
            // keepCallback.
            JSONObject versionJson = new JSONObject();
            versionJson.put("version_code", icsmwBLEDeviceCommunication.getMiddlewareVersion());
            PluginResult result = new PluginResult(PluginResult.Status.OK, versionJson);
            callbackContext.sendPluginResult(result);
        }
        else if(action.equals(LIB_INITIALIZE)){
            // Arguments: index 0 is the seed string, index 1 is the device-type string.
            final String seed = args.getString(0);
            final BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(1));
            // If the adapter is still off even after the enable attempt above, initialization is
            // delayed another 2000 ms. new Handler() binds to the looper of the thread running
            // execute().
            if(!bluetoothAdapter.isEnabled())
            {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The Handler only provides the delay; the middleware call itself is moved
                        // to the Cordova thread pool so it does not run on the Handler's thread.
                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                try {
                                    // libInitialize returns a JSONObject only to report a failure,
                                    // and that object is sent with ERROR status. On success this
                                    // code sends nothing on the caller's callback.
                                    JSONObject response = icsmwBLEDeviceCommunication.libInitialize(seed,new BLESupportedDevices[]{device_type[0]}, cordova.getActivity().getApplicationContext());
                                    if (response!= null) {
                                        PluginResult result = new PluginResult(PluginResult.Status.ERROR,response);
                                        callbackContext.sendPluginResult(result);
                                    }
                                }  catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, 2000);
            }
            else {
                // Same initialization as the delayed path, but started at once because the adapter
                // is already on.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            JSONObject response = icsmwBLEDeviceCommunication.libInitialize(seed,new BLESupportedDevices[]{device_type[0]}, cordova.getActivity().getApplicationContext());
                            if (response!= null) {
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR,response);
                                callbackContext.sendPluginResult(result);
                            }
                        }  catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        else if (action.equals(GETDEVICELIST)) {
            // Unlike the other actions, the whole device-type array is passed, and
            // listKnownDevices also reads element 0 to choose the data shape.
            listKnownDevices(getSupportedDeviceTypeFromInputArgument(args.getString(0)), callbackContext);
        }
        else if (action.equals(GETCONNECTEDDEVICELIST)) {
            // to retrieve connected devices
            listKnownConnectedDevices(getSupportedDeviceTypeFromInputArgument(args.getString(0))[0], callbackContext);
        }
        else if (action.equals(CONNECT_DEVICE)) {
            // Arguments: 0 device type, 1 device name, 2 hex key, 3 hex asset id, 4 temporary-key
            // flag, 5 product key. The indices are read out of order, but each one is fixed.
            BLESupportedDevices[] supportedDevices = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            String deviceName = args.getString(1);
            // Hex text is decoded two characters per byte; for example "0aff" becomes {0x0a,
            // (byte)0xff}. An odd-length string decodes to null.
            byte[] mEKey = hexStringToByteArray(args.getString(2));
            byte[] assetID = hexStringToByteArray(args.getString(3));
            int productKey = args.getInt(5);
            boolean isKeyTemporary = args.getBoolean(4);

            // Passes only element 0 of the device-type array. connect() itself checks the name for
            // null.
            connect(supportedDevices[0], callbackContext, deviceName,mEKey,assetID,isKeyTemporary,productKey);

        }
        else if (action.equals(DISCONNECT_DEVICE)) {
            // Arguments: 0 device type, 1 device name. disconnectDevice() answers success even
            // when the name is null.
            BLESupportedDevices[] supportedDevices = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            String deviceName = args.getString(1);
            disconnectDevice(supportedDevices[0], callbackContext, deviceName);
        }
        else if (action.equals(SET_DISPLAY_NAME)) {
            // Arguments: 0 device type, 1 device id, 2 new display name; renameDevice() rejects a
            // null id or name.
            BLESupportedDevices[] supportedDevices = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            String deviceID = args.getString(1);
            String displayName = args.getString(2);
            renameDevice(supportedDevices[0], callbackContext, deviceID, displayName);
        }
        else if (action.equals(REGISTER_CONNECTION_CALLBACK)) {
            // Registers a listener for connection-state changes of one device type. Its events go
            // to whatever context is stored in connectionCallback when they arrive.
            BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            // Stored before the middleware registration so that an event fired right away already
            // finds the field set.
            connectionCallback = callbackContext;
            icsmwBLEDeviceCommunication.registerConnectionCallback(device_type[0], new BLEConnectionCallback() {
                @Override
                public void OnConnectionStateChanged(String deviceName, BLEConnectionState state, JSONObject bleErrorObject) {
                    // Each event becomes {requestType:"ConnectionState", name, connectionState,
                    // error}. The enum state is serialized through its string form, and a null
                    // error object leaves the "error" key out, because org.json removes a key when
                    // it is put with null.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("requestType", "ConnectionState");
                        json.put("name", deviceName);
                        json.put("connectionState", state);
                        json.put("error", bleErrorObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                    // keepCallback keeps the JavaScript callback alive, so later state changes
                    // reach the same callback.
                    result.setKeepCallback(true);
                    csmwBLECentralPlugin.this.connectionCallback.sendPluginResult(result);

                }

                // Left empty, so this middleware event is not forwarded to JavaScript.
                @Override
                public void encryptionKeyCallback() {

                }
            });
        }
        // scanCallback
        else if (action.equals(REGISTER_SCAN_STATE_CALLBACK)) {
            // Each scan-state change is sent as {"scanState": <string>} on the stored
            // scanCallback, kept open for later changes.
            BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            scanCallback = callbackContext;
            icsmwBLEDeviceCommunication.registerScanStateCallback(device_type[0], new BLEScanCallback() {
                @Override
                public void onScanStateChanged(String devicestate) {
                    JSONObject json = new JSONObject();
                    try {
                        // The state string from the middleware is passed through as it is.
                        json.put("scanState", devicestate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                    result.setKeepCallback(true);
                    csmwBLECentralPlugin.this.scanCallback.sendPluginResult(result);
                }
            });
        }
        // Deregister connection callback
        else if (action.equals(DEREGISTER_CONNECTION_CALLBACK)) {
            // The middleware listener is removed first. The stored JavaScript callback is then
            // closed with NO_RESULT and keepCallback false, so Cordova releases it. The deregister
            // call itself always gets success, even when nothing was registered.
            BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            icsmwBLEDeviceCommunication.deregisterConnectionCallback(device_type[0]);
            if (connectionCallback != null) {
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(false);
                connectionCallback.sendPluginResult(result);
                connectionCallback = null;
            }
            callbackContext.success();
        }
        else if (action.equals(REGISTER_ERROR_CALLBACK)) {
            // Middleware errors are sent with ERROR status and keepCallback true, so one
            // JavaScript error handler receives every later error.
            BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            errorCallback = callbackContext;
            icsmwBLEDeviceCommunication.registerErrorCallback(device_type[0], new BLEErrorCallback() {
                @Override
                public void OnErrorReceived(JSONObject error) {
                    // Null error objects are dropped instead of being sent as an empty error.
                    if (error != null){
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR,error);
                        result.setKeepCallback(true);
                        csmwBLECentralPlugin.this.errorCallback.sendPluginResult(result);
                    }


                }

            });
        }
        // Register DataCallback
        else if (action.equals(REGISTER_DATA_CALLBACK)) {
            // The captured device_type, not the runtime class of each event, chooses the JSON
            // shape. The middleware must deliver the subclass that matches the registered type, or
            // the casts below throw ClassCastException. The second argument, args index 1, is
            // passed to the middleware as a boolean.
            final BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            dataCallback = callbackContext;
            icsmwBLEDeviceCommunication.registerDataCallback(device_type[0], new BLEDeviceDataCallback() {
                @Override
                public void OnDeviceDataChanged(BLEDeviceData devicedata) {

                    // Each advertisement becomes an object with requestType "ADVERTISEMENT", the
                    // common device fields, and a type-specific "data" object.
                    if(device_type[0] == BLESupportedDevices.OpID){
                        // Process Advertisement Data OpID
                        JSONObject json = new JSONObject();
                        try {
                            json.put("requestType", "ADVERTISEMENT");
                            json.put("name", devicedata.getName());
                            json.put("displayName", devicedata.getDisplayName());
                            json.put("manufacturerData", devicedata.getManufacturerData());
                            json.put("lastSeen", devicedata.getLastSeen());
                            json.put("lastSeenInMilliseconds", devicedata.getLastSeenInMilliseconds());
                            json.put("rssi", devicedata.getRssi());
                            json.put("isConnected", devicedata.isConnected());

                            // OpID-specific fields read from the BLEOpIDDeviceData subclass.
                            JSONObject data = new JSONObject();
                            data.put("disconnectionReason", ((BLEOpIDDeviceData)devicedata).getDisconnectionReason());
                            data.put("productKey", ((BLEOpIDDeviceData)devicedata).getProductKey());
                            json.put("data", data);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                        result.setKeepCallback(true);
                        csmwBLECentralPlugin.this.dataCallback.sendPluginResult(result);

                    }
                    else if(device_type[0] == BLESupportedDevices.SmartCAN){
                        // Process Advertisement Data SmartCAN
                        JSONObject json = new JSONObject();
                        try {
                            json.put("requestType", "ADVERTISEMENT");
                            json.put("name", devicedata.getName());
                            json.put("displayName", devicedata.getDisplayName());
                            json.put("manufacturerData", devicedata.getManufacturerData());
                            json.put("lastSeen", devicedata.getLastSeen());
                            json.put("lastSeenInMilliseconds", devicedata.getLastSeenInMilliseconds());
                            json.put("rssi", devicedata.getRssi());
                            json.put("isConnected", devicedata.isConnected());

                            JSONObject data = new JSONObject();
                            // The SmartCAN advertisement values come from a nested advertisement
                            // object on BLESmartCanDeviceData.
                            data.put("engineHours", ((BLESmartCanDeviceData)devicedata).getSmartCanAdvertisementData().getEngineHours());
                            data.put("faultCount", ((BLESmartCanDeviceData)devicedata).getSmartCanAdvertisementData().getFaultCount());
                            // The byte array becomes lowercase hex with two characters per byte;
                            // for example {1, (byte)0xab} becomes "01ab".
                            data.put("discoveredECMs", byteArrayToHex(((BLESmartCanDeviceData)devicedata).getSmartCanAdvertisementData().getDiscoveredECMs()));
                            json.put("data", data);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                        result.setKeepCallback(true);
                        csmwBLECentralPlugin.this.dataCallback.sendPluginResult(result);
                    }
                    else if(device_type[0] == BLESupportedDevices.ECAP){
                        // Process Advertisement Data ECAP
                        JSONObject json = new JSONObject();
                        try {
                            json.put("requestType", "ADVERTISEMENT");
                            json.put("name", devicedata.getName());
                            json.put("displayName", devicedata.getDisplayName());
                            json.put("manufacturerData", devicedata.getManufacturerData());
                            json.put("lastSeen", devicedata.getLastSeen());
                            json.put("lastSeenInMilliseconds", devicedata.getLastSeenInMilliseconds());
                            json.put("rssi", devicedata.getRssi());
                            json.put("isConnected", devicedata.isConnected());

                            JSONObject data = new JSONObject();
                            // ECAP values are read from BLEEPACDeviceData; the histogram int array
                            // is flattened to a comma-separated string.
                            data.put("engineStartCycles", ((BLEEPACDeviceData)devicedata).getEngineStartCycles());
                            data.put("batteryVoltage", ((BLEEPACDeviceData)devicedata).getBatteryVoltage());
                            data.put("engineHours", ((BLEEPACDeviceData)devicedata).getEngineHours());
                            // For example {3,7,0} is sent as the string "3,7,0".
                            data.put("frequencyHistograms",
                                    getStringFromIntArray(((BLEEPACDeviceData) devicedata).getFrequencyHistograms()));
                            json.put("data", data);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                        result.setKeepCallback(true);
                        csmwBLECentralPlugin.this.dataCallback.sendPluginResult(result);
                    }
                    else if(device_type[0] == BLESupportedDevices.WTID){
                        // Process Advertisement Data WTID
                        JSONObject json = new JSONObject();
                        try {
                            json.put("requestType", "ADVERTISEMENT");
                            json.put("name", devicedata.getName());
                            json.put("displayName", devicedata.getDisplayName());
                            json.put("manufacturerData", devicedata.getManufacturerData());
                            json.put("lastSeen", devicedata.getLastSeen());
                            json.put("lastSeenInMilliseconds", devicedata.getLastSeenInMilliseconds());
                            json.put("rssi", devicedata.getRssi());
                            json.put("isConnected", devicedata.isConnected());

                            // WTID has no type-specific fields; an empty "data" object keeps the
                            // same JSON shape as the other types.
                            JSONObject data = new JSONObject();
                            json.put("data", data);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                        result.setKeepCallback(true);
                        csmwBLECentralPlugin.this.dataCallback.sendPluginResult(result);
                    }

                }
            },args.getBoolean(1));
        }
        // Deregister data callback
        else if (action.equals(DEREGISTER_DATA_CALLBACK)){

            // Same teardown order as the connection deregister: remove the middleware listener,
            // close the stored context with NO_RESULT, clear the field, then answer success.
            BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            icsmwBLEDeviceCommunication.deregisterDataCallback(device_type[0]);
            if (dataCallback != null){
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(false);
                dataCallback.sendPluginResult(result);
                dataCallback = null;
            }
            callbackContext.success();
        }
        // Register Connected Device callback
        else if (action.equals(REGISTER_CONNECTED_DEVICE_DATA_CALLBACK)){ //"registerConnectedDeviceDataCallback"
            // Events for connected devices, such as RSSI updates, request responses and write
            // acknowledgements, go to connectedDeviceDataCallback. As with the advertisement
            // listener, args index 1 is passed to the middleware as a boolean.
            final BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            connectedDeviceDataCallback = callbackContext;
            icsmwBLEDeviceCommunication.registerConnectedDeviceDataCallback(device_type[0], new BLEConnectedDeviceDataCallback() {
                @Override
                public void OnConnectedDeviceDataChanged(BLEDeviceData devicedata) {
                    // devicedata is already typed as BLEDeviceData, so this instanceof test only
                    // filters out null events.
                    if(device_type[0] == BLESupportedDevices.OpID){
                        if(devicedata instanceof BLEDeviceData){
                            JSONObject json = new JSONObject();
                            try {
                                // Sent as an "RSSI" update carrying isRSSI true and the common
                                // device fields, without isConnected.
                                json.put("requestType", "RSSI");
                                json.put("name", devicedata.getName());
                                json.put("displayName", devicedata.getDisplayName());
                                json.put("manufacturerData", devicedata.getManufacturerData());
                                json.put("lastSeen", devicedata.getLastSeen());
                                json.put("lastSeenInMilliseconds", devicedata.getLastSeenInMilliseconds());
                                json.put("rssi", devicedata.getRssi());
                                json.put("isRSSI", true);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                            result.setKeepCallback(true);
                            csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);
                        }
                    }
                    else if(device_type[0] == BLESupportedDevices.SmartCAN){
                        // An exact class comparison, so only plain BLESmartCanDeviceData objects
                        // take this branch. Subclasses of it fall through to the instanceof chain
                        // below.
                        if(devicedata.getClass() == BLESmartCanDeviceData.class){
                            try {
                                // Only the three listed request types send anything; any other
                                // value sends no result. A null request type throws inside the
                                // switch, and the outer catch prints it.
                                switch (((BLESmartCanDeviceData) devicedata).getCanRequestType()) {
                                    case ECAN_DATA_REQ: {

                                        CanPropertyData propertyData = ((BLESmartCanDeviceData) devicedata).getCanPropertyData();
                                        JSONObject jsonObj = new JSONObject();
                                        try {
                                            jsonObj.put("requestType", "ECAN_DATA_REQ");
                                            JSONObject json = new JSONObject();

                                            // The property value bytes are sent as a hex string;
                                            // the other property fields are passed through as the
                                            // middleware gives them.
                                            json.put("canPropertyType", propertyData.getCanPropertyType());
                                            json.put("canPropertyID", propertyData.getCanPropertyID());
                                            json.put("canPropertyValue", byteArrayToHex(propertyData.getCanPropertyValue()));
                                            json.put("canPropertyResponseSize", propertyData.getCanPropertyResponseSize());
                                            json.put("sourceComponent", propertyData.getSourceComponent());
                                            jsonObj.put("data", json);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
                                        result.setKeepCallback(true);
                                        csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);

                                        break;
                                    }
                                    // The summary is sent with the device name and its discovered
                                    // ECM bytes in hex.
                                    case ECAN_DIAGNO_SUMRY: {
                                        SmartCanDiagnosticSumryData data = ((BLESmartCanDeviceData) devicedata).getSmartCanDiagnosticSumryData();
                                        JSONObject jsonObj = new JSONObject();
                                        try {
                                            jsonObj.put("requestType", "ECAN_DIAGNO_SUMRY");
                                            jsonObj.put("name", devicedata.getName());
                                            JSONObject json = new JSONObject();
                                            json.put("codeType", data.getCodeType());
                                            json.put("faultCount", data.getFaultCount());
                                            json.put("sourceComponent", data.getSourceComponent());
                                            json.put("discoveredECMs", byteArrayToHex(data.getDiscoveredECMs()));
                                            jsonObj.put("data", json);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
                                        result.setKeepCallback(true);
                                        csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);
                                        break;
                                    }
                                    case ECAN_DIAGNO_DATA: {
                                        // The diagnostic list becomes a JSON array with one object
                                        // per entry, under requestType "Diagnostic Data". A null
                                        // list throws in the loop; the outer catch takes it, and
                                        // nothing is sent.
                                        ArrayList<SmartCanDignosticData> dataList = ((BLESmartCanDeviceData) devicedata).getDignosticDataList();
                                        JSONObject jsonObject = new JSONObject();
                                        // These puts sit outside an inner try, so a JSONException
                                        // here skips the whole event through the outer catch.
                                        jsonObject.put("requestType", "Diagnostic Data");
                                        jsonObject.put("name", devicedata.getName());

                                        JSONArray jsonArray = new JSONArray();

                                        for (SmartCanDignosticData data : dataList) {
                                            JSONObject json = new JSONObject();
                                            try {
                                                json.put("wci", data.getWci());
                                                json.put("oc", data.getOc());
                                                json.put("fmi", data.getFmi());
                                                json.put("faultIndex", data.getfaultIndex());
                                                json.put("code", data.getCode());
                                                json.put("sourceComponent", data.getSourceComponent());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            jsonArray.put(json);

                                        }
                                        jsonObject.put("data", jsonArray);

                                        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                                        result.setKeepCallback(true);
                                        csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(devicedata instanceof EnrollmentDeviceData){

                            JSONObject json = new JSONObject();
                            try {
                                json.put("responseType", "EnrollmentDeviceData");
                                JSONObject data = new JSONObject();
                                // Both byte arrays are sent as lowercase hex strings; this
                                // response carries no device name.
                                data.put("mdid", byteArrayToHex(((EnrollmentDeviceData)devicedata).getMDID()));
                                data.put("userRole", ((EnrollmentDeviceData)devicedata).getUserRole());
                                data.put("mdkey", byteArrayToHex(((EnrollmentDeviceData)devicedata).getMDkey()));
                                json.put("data", data);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                            result.setKeepCallback(true);
                            csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);
                        }
                        else if(devicedata instanceof CanWriteAckData){

                            JSONObject json = new JSONObject();
                            try {
                                // A write acknowledgement is sent with the device name and the
                                // written property's type, id, ack value and source component.
                                json.put("responseType", "ECAN_DATA_WRITE");
                                json.put("name", devicedata.getName());

                                JSONObject data = new JSONObject();
                                data.put("canPropertyType", ((CanWriteAckData)devicedata).getCanPropertyType());
                                data.put("canPropertyID", ((CanWriteAckData)devicedata).getCanPropertyID());
                                data.put("writeAck", ((CanWriteAckData)devicedata).getWriteAck());
                                data.put("sourceComponent", ((CanWriteAckData)devicedata).getSourceComponent());
                                json.put("data", data);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                            result.setKeepCallback(true);
                            csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);
                        }
                        else if(devicedata instanceof UserRoleIDData){

                            JSONObject json = new JSONObject();
                            try {
                                // The role is sent through its toString() form, and the id bytes
                                // as hex.
                                json.put("responseType", "UserRoleIDData");
                                json.put("name", devicedata.getName());
                                JSONObject data = new JSONObject();
                                data.put("mdid", byteArrayToHex(((UserRoleIDData)devicedata).getMDID()));
                                data.put("userRole", ((UserRoleIDData)devicedata).getUserRole().toString());
                                json.put("data", data);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                            result.setKeepCallback(true);
                            csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);
                        }

                        else if(devicedata instanceof PeripheralIDData){

                            JSONObject json = new JSONObject();
                            try {
                                // The MAC bytes are read first and then sent as a hex string in
                                // data.peripheralMACID.
                                byte[] mac = ((PeripheralIDData)devicedata).getPeripheralMACID();
                                json.put("responseType", "PeripheralIDData");
                                json.put("name", devicedata.getName());
                                JSONObject data = new JSONObject();
                                data.put("peripheralMACID", byteArrayToHex(mac));
                                json.put("data", data);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                            result.setKeepCallback(true);
                            csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);
                        }
                        else if(devicedata instanceof AssetData){

                            JSONObject json = new JSONObject();
                            try {
                                // The serial number bytes are sent as hex under the key
                                // "EngineSerialNo".
                                json.put("responseType", "AssetData");
                                json.put("name", devicedata.getName());

                                JSONObject data = new JSONObject();
                                data.put("EngineSerialNo", byteArrayToHex(((AssetData)devicedata).getAssetSerialNo()));
                                json.put("data", data);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                            result.setKeepCallback(true);
                            csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);
                        }
                        else if(devicedata instanceof BLEDeviceData) {

                            JSONObject json = new JSONObject();
                            try {

                                json.put("name", devicedata.getName());
                                json.put("displayName", devicedata.getDisplayName());
                                try {
                                    // The "manufacturerData" key here holds engine hours, not
                                    // getManufacturerData(). The cast succeeds only for
                                    // BLESmartCanDeviceData subclasses; for other types the
                                    // exception is printed and the key is left out.
                                    json.put("manufacturerData", ((BLESmartCanDeviceData)devicedata).getSmartCanAdvertisementData().getEngineHours());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                json.put("lastSeen", devicedata.getLastSeen());
                                json.put("lastSeenInMilliseconds", devicedata.getLastSeenInMilliseconds());
                                json.put("rssi", devicedata.getRssi());
                                json.put("isConnected", devicedata.isConnected());
                                // Marked as an RSSI-style update and sent with an empty data
                                // object.
                                json.put("isRSSI", true);

                                JSONObject data = new JSONObject();
                                json.put("data", data);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            PluginResult result = new PluginResult(PluginResult.Status.OK,json);
                            result.setKeepCallback(true);
                            csmwBLECentralPlugin.this.connectedDeviceDataCallback.sendPluginResult(result);
                        }
                    }

                }
            },args.getBoolean(1));
        }
        else if (action.equals(DEREGISTER_CONNECTED_DEVICE_DATA_CALLBACK)){ //"deregisterConnectedDeviceDataCallback"

            // Same teardown as the other deregister actions, applied to
            // connectedDeviceDataCallback.
            BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(0));
            icsmwBLEDeviceCommunication.deregisterConnectedDeviceDataCallback(device_type[0]);
            if (connectedDeviceDataCallback != null){
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(false);
                connectedDeviceDataCallback.sendPluginResult(result);
                connectedDeviceDataCallback = null;
            }
            callbackContext.success();
        }
        else if (action.equals(START_SCAN_FOR_TIME)) { //"startScanForTime"
            // Arguments: index 0 is the scan time as a string, index 1 the device type.
            // Long.valueOf throws NumberFormatException out of execute() for text that is not
            // numeric.
            final BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(1));
            final long scantime = Long.valueOf(args.getString(0));


            // The scan starts on the thread pool. This action sends no result on its own callback.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    icsmwBLEDeviceCommunication.startUserScan(device_type[0], scantime);
                }
            });

        }
        else if (action.equals(STOPSCAN)) { //stopscan
            // Arguments are in the opposite order from startScanForTime: index 0 is the scan id,
            // index 1 the device type. The call runs on the thread running execute().
            BLESupportedDevices[] device_type = getSupportedDeviceTypeFromInputArgument(args.getString(1));
            String scanID = args.getString(0);
            icsmwBLEDeviceCommunication.stopUserScan(scanID,device_type[0]);
        }
        else if (action.equals(ENABLE_LOGS)){
            // Only the exact string "true" enables logging; "TRUE", "1" and anything else count as
            // false.
            islogEnabled = convertStrToBoolean(args.getString(0));
            if(islogEnabled == true)
            {
                // Only the enable path answers the caller's callback, through the permission
                // check; disabling sends no result.
                manageAppStoragePermissions(callbackContext);
            }
            // The middleware is told the new log state on the thread pool, using the static
            // field's value when the task runs.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    icsmwBLEDeviceCommunication.enableLogs(islogEnabled);
                }
            });
        }
        else if(action.equals(REQUEST_DEVICE_DATA)){
            // The device type is parsed but discarded, since createAndSendCanDataRequestFromJson
            // always targets SmartCAN. No result is sent on this call's callback.
            getSupportedDeviceTypeFromInputArgument(args.getString(0));
            // The device type at index 0 is parsed but not used; the JSON request at index 1 is
            // always sent for SmartCAN. No result is sent on this call's callback.
            final JSONObject requestJson = args.getJSONObject(1);

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    createAndSendCanDataRequestFromJson(requestJson);
                }
            });
        } else if(action.equals(SET_OPERATIONAL_MODE)) {
            // The device type is parsed but not used. Index 1 is the mode string, matched
            // case-insensitively by setOperationalMode().
            getSupportedDeviceTypeFromInputArgument(args.getString(0));
            final String operationalMode = args.getString(1);

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        // An unsupported operation is only printed; JavaScript gets no result for
                        // this call.
                        setOperationalMode(operationalMode);
                    } catch (OperationNotSupported operationNotSupported) {
                        operationNotSupported.printStackTrace();
                    }

                }
            });
        } else if(action.equals(WRITE_DEVICE_DATA)){

            // The device type is parsed but not used; the write request at index 1 always goes to
            // SmartCAN and sends no result back on this callback.
            getSupportedDeviceTypeFromInputArgument(args.getString(0));
            final JSONObject requestJson = args.getJSONObject(1);

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    createAndSendWriteDeviceDataRequest(requestJson);
                }
            });
        } else {
            // Returning false makes Cordova report the action as invalid to the JavaScript caller.
            validAction = false;
        }
        return validAction;
    }

    /**
     * Always targets SmartCAN. "ENROLLMENT" and "NORMAL", in any letter case, become a fixed-mode
     * anonymous object; any other string makes no middleware call.
     */
    private void setOperationalMode(String operationalMode) throws OperationNotSupported {
        if(operationalMode.equalsIgnoreCase("ENROLLMENT")) {
            icsmwBLEDeviceCommunication.setOperationalMode(BLESupportedDevices.SmartCAN, new BLEDeviceSetOperationalModeData() {
                @Override
                public OperationalMode getOperationalMode() {
                    return OperationalMode.ENROLLMENT;
                }
            }, cordova.getActivity().getApplicationContext());
        }
        else if(operationalMode.equalsIgnoreCase("NORMAL")) {
            icsmwBLEDeviceCommunication.setOperationalMode(BLESupportedDevices.SmartCAN, new BLEDeviceSetOperationalModeData() {
                @Override
                public OperationalMode getOperationalMode() {
                    return OperationalMode.NORMAL;
                }
            }, cordova.getActivity().getApplicationContext());
        }
    }

    /**
     * If all three permissions are already granted, it answers success at once. Otherwise it asks
     * the system, and onRequestPermissionResult() answers the same stored context later.
     */
    public void manageAppPermissions(CallbackContext callbackContext) {
        permissionCallback = callbackContext;
        if (!checkPermission()) {
            requestPermission();
        } else {
            callbackContext.success();
        }
    }
    /**
     * Uses the same three-permission check, location included, but never asks the user; a missing
     * permission becomes an ERR_INIT_FAILED_STORAGE_PERMISSION error on the stored context.
     */
    public void manageAppStoragePermissions(CallbackContext callbackContext) {
        permissionCallback = callbackContext;
        if (!checkPermission()) {
            JSONObject errorObject = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INIT_FAILED_STORAGE_PERMISSION,null);
            permissionCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorObject));
        }else {
            callbackContext.success();
        }
    }

    /**
     * Each hasPermission boolean is turned into PERMISSION_GRANTED or PERMISSION_DENIED, and true
     * is returned only when all three are granted.
     */
    public boolean checkPermission() {
        int result1 = PermissionHelper.hasPermission(this, ACCESS_COARSE_LOCATION) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        int result2 = PermissionHelper.hasPermission(this, WRITE_EXTERNAL_STORAGE) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        int result3 = PermissionHelper.hasPermission(this, READ_EXTERNAL_STORAGE) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED && result3 == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Picks a request-parameter type by the "requestType" field, matched ignoring case. An unknown
     * type makes no call, and a missing field throws JSONException, which the outer catch prints.
     */
    private void createAndSendCanDataRequestFromJson(JSONObject requestJson) {
        try {
            String requestType = requestJson.getString("requestType");

            if(requestType.equalsIgnoreCase("ECAN_DATA_REQ")) {
                this.icsmwBLEDeviceCommunication.requestDeviceData(BLESupportedDevices.SmartCAN, new BLECanDataRequestParams() {
                    @Override
                    public ArrayList<CanRequestPropertyID> getCanPropertyIdList() {

                        // Builds a new one-element list on every call, from the top-level fields
                        // of the request JSON.
                        ArrayList<CanRequestPropertyID> canpropertiesList = new ArrayList<CanRequestPropertyID>();
                        CanRequestPropertyID object = new CanRequestPropertyID();
                        try {
                            // Fields are set in order. If, say, "spn" is missing, pgn and pid are
                            // already set, the rest keep their defaults, and the partly filled
                            // object is still added to the list.
                            object.setPgn(requestJson.getInt("pgn"));
                            object.setPid(requestJson.getInt("pid"));
                            object.setSpn(requestJson.getInt("spn"));
                            object.setPidResponceSize(requestJson.getInt("pidResponseSize"));
                            object.setSpnResponceSize(requestJson.getInt("spnResponseSize"));
                            object.setSourceComponent(requestJson.getInt("sourceComponent"));
                            object.setSpnStartBit(requestJson.getInt("startBit"));
                            object.setSpnStartByte(requestJson.getInt("startByte"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        canpropertiesList.add(object);
                        return canpropertiesList;
                    }

                    @Override
                    public BLEDeviceData getBLEDeviceData() {
                        // Each call returns a new, empty BLEDeviceData instead of data about a
                        // specific device.
                        return new BLEDeviceData();
                    }

                    @Override
                    public int getSourceComponent() {
                        // A missing or non-numeric "sourceComponent" is printed, and 0 is
                        // returned.
                        try {
                            return requestJson.getInt("sourceComponent");
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }

                    @Override
                    public RequestDataType getRequestType() {
                        return RequestDataType.ECAN_DATA_REQ;
                    }
                });

            } else if(requestType.equalsIgnoreCase("ECAN_DIAGNO_SUMRY")) {
                // The diagnostic summary needs only the source component from the request JSON.
                this.icsmwBLEDeviceCommunication.requestDeviceData(BLESupportedDevices.SmartCAN, new BLEDiagnosticSummaryRequestParams() {
                    @Override
                    public BLEDeviceData getBLEDeviceData() {
                        return new BLEDeviceData();
                    }

                    @Override
                    public int getSourceComponent() {
                        try {
                            return requestJson.getInt("sourceComponent");
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }

                    @Override
                    public RequestDataType getRequestType() {
                        return RequestDataType.ECAN_DIAGNO_SUMRY;
                    }
                });

            } else if(requestType.equalsIgnoreCase("ECAN_DIAGNO_DATA")) {
                // Diagnostic data also reads "faultCount", which falls back to 0 when it is
                // missing.
                this.icsmwBLEDeviceCommunication.requestDeviceData(BLESupportedDevices.SmartCAN, new BLEDiagnosticDataRequestParams() {
                    @Override
                    public BLEDeviceData getBLEDeviceData() {
                        return new BLEDeviceData();
                    }

                    @Override
                    public int getSourceComponent() {
                        try {
                            return requestJson.getInt("sourceComponent");
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }

                    @Override
                    public int getFaultCount() {
                        try {
                            // org.json getInt also accepts numeric strings, so "4" and 4 both give
                            // 4.
                            return requestJson.getInt("faultCount");
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }

                    @Override
                    public RequestDataType getRequestType() {
                        return RequestDataType.ECAN_DIAGNO_DATA;
                    }
                });

            } else if(requestType.equalsIgnoreCase("ASSET_SER_NO_REQ")) {

                // The asset serial request carries only its type; no other field of the JSON is
                // read.
                this.icsmwBLEDeviceCommunication.requestDeviceData(BLESupportedDevices.SmartCAN, new BLEAssetSerialNoRequestParams() {
                    @Override
                    public RequestDataType getRequestType() {
                        return RequestDataType.ASSET_SER_NO_REQ;
                    }
                });

            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a write type by "requestType", ignoring case. The strings must match as they stand,
     * including "UPADTE_ROLE_WRITE"; any other type makes no call.
     */
    private void createAndSendWriteDeviceDataRequest(JSONObject requestJson) {
        try {
            String requestType = requestJson.getString("requestType");
            if(requestType.equalsIgnoreCase("UPADTE_ROLE_WRITE")) {

                this.icsmwBLEDeviceCommunication.writeDeviceData(BLESupportedDevices.SmartCAN, new BLEUpdateDeviceRole() {
                    @Override
                    public byte[] getMobileDeviceID() {
                        // If "mdid" is missing, mdid stays null, and hexStringToByteArray(null)
                        // catches the resulting NullPointerException and returns null, so this
                        // getter returns null.
                        String mdid = null;
                        try {
                            mdid = (String)requestJson.get("mdid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return csmwBLECentralPlugin.hexStringToByteArray(mdid);
                    }

                    @Override
                    public DeviceUserRole getUserRole() {
                        // Starts as "" so that a missing field maps to null below instead of
                        // throwing.
                        String userrole = "";
                        try {
                            userrole = requestJson.getString("userRole");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // "ADMIN", "RESTRICTED" and "DELETE", in any letter case, map to roles;
                        // any other text gives a null role.
                        if(userrole != null && userrole.equalsIgnoreCase("ADMIN"))
                            return DeviceUserRole.ADMIN;
                        else if(userrole != null && userrole.equalsIgnoreCase("RESTRICTED"))
                            return DeviceUserRole.RESTRICTED;
                        else if(userrole != null && userrole.equalsIgnoreCase("DELETE"))
                            return DeviceUserRole.DELETE;
                        else
                            return null;
                    }

                    @Override
                    public WriteDataType getWriteDataType() {
                        return WriteDataType.UPADTE_ROLE_WRITE;
                    }
                });

            } else if(requestType.equalsIgnoreCase("ECAN_DATA_WRITE")) {

                this.icsmwBLEDeviceCommunication.writeDeviceData(BLESupportedDevices.SmartCAN, new BLECanWriteDeviceData() {
                    @Override
                    public WriteDataType getWriteDataType() {
                        return WriteDataType.ECAN_DATA_WRITE;
                    }

                    @Override
                    public CanPropertyDataType getCanPropertyDataType() {
                        // Only "SPN", in any letter case, selects SPN; any other present value
                        // selects PID, and a missing field returns null.
                        try {
                            String propType = requestJson.getString("canPropertyType");
                            if(propType.equalsIgnoreCase("SPN"))
                                return CanPropertyDataType.SPN;
                            else
                                return CanPropertyDataType.PID;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public int getCanPropertyID() {
                        try {
                        // On Android, getString turns a JSON number into its text, so 42 and "42"
                        // both parse to 42. A missing field or text that is not an integer returns
                        // 0.
                        return Integer.parseInt(requestJson.getString("canPropertyID"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }

                    @Override
                    public int getCanPropertyDataSize() {
                        try {
                            // Parsed the same way as the property id, with a fallback of 0.
                            return Integer.parseInt(requestJson.getString("canPropertyDataSize"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }

                    @Override
                    public byte[] getCanPropertyData() {
                        try {
                            // Hex text, for example "0102", becomes {1, 2}. A missing field
                            // returns an empty array, while odd-length hex returns null from the
                            // decoder.
                            String data = requestJson.getString("canPropertyData");
                            return csmwBLECentralPlugin.hexStringToByteArray(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return new byte[0];
                    }

                    @Override
                    public int getSourceComponent() {
                        try {
                            // Read as a string and then parsed, with 0 as the fallback; numeric
                            // and string JSON values both work.
                            return Integer.parseInt(requestJson.getString("sourceComponent"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

            }
        }catch(JSONException e) {
            e.printStackTrace();
        } catch (OperationNotSupported operationNotSupported) {
            operationNotSupported.printStackTrace();
        }
    }

    /**
     * Writes two lowercase hex digits per byte. The formatter prints negative bytes as unsigned,
     * so (byte)-1 becomes "ff" and {0x0a, (byte)0xff} becomes "0aff". A null array throws
     * NullPointerException.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
    /**
     * Decodes pairs of hex characters. Odd length fails: "abc" allocates one byte, then reads
     * charAt(3), which throws, so null is returned. A null string also returns null.
     */
    public static byte[] hexStringToByteArray(String s) {
        try {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // The first digit is the high nibble. For "a5": (10 << 4) + 5 = 165, which wraps
                // to (byte)-91.
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks for all three permissions in one system request; the answer comes back in
     * onRequestPermissionResult() in this same order.
     */
    private void requestPermission() {
        String[] permissionToRequest = {ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE};
        PermissionHelper.requestPermissions(this, RequestPermissionCode, permissionToRequest);
    }

    // BEGIN ADAPTER API
    private void connect(final BLESupportedDevices device_type, final CallbackContext callbackContext, String deviceOrPeripheralUUID, final byte[] mdkey, final byte[] assetid,final boolean istemporary,final int productSelectionKey) {

        // A null name fails at once. Otherwise the connect runs on the thread pool, and only a
        // non-null error object is sent back, as ERROR; a successful connect sends nothing on this
        // callback.
        if (deviceOrPeripheralUUID != null) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    JSONObject error = icsmwBLEDeviceCommunication.connectDevice(device_type,deviceOrPeripheralUUID,mdkey,assetid,productSelectionKey);
                    if (error != null) {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR,error);
                        callbackContext.sendPluginResult(result);
                    }
                }
            });
        } else {
            callbackContext.error("Device name is null.");
        }
    }

    /**
     * Runs on the thread running execute() and answers success right after setDisplayName(); a
     * null id is checked before a null name.
     */
    private void renameDevice(BLESupportedDevices device_type, CallbackContext callbackContext, String deviceid, String displayname) {
        if (deviceid == null){
            callbackContext.error("Device ID is null.");
            return;
        }
        if (displayname == null) {
            callbackContext.error("Device name is null.");
            return;
        }
        icsmwBLEDeviceCommunication.setDisplayName(device_type, deviceid, displayname);
        callbackContext.success();

    }

    /**
     * Success is sent at once, before the thread-pool disconnect has run. A null name skips the
     * disconnect but still answers success.
     */
    private void disconnectDevice(final BLESupportedDevices device_type, final CallbackContext callbackContext, String deviceName) {

        if (deviceName != null) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    icsmwBLEDeviceCommunication.disconnectDevice(device_type,deviceName);
                }
            });
        }
        callbackContext.success();
    }

    /**
     * Sends one OK array with an object per device. Any exception while building one object skips
     * only that device through the outer catch. device_type[0] picks which "data" fields are
     * filled.
     */
    private void listKnownDevices(final BLESupportedDevices[] device_type, CallbackContext callbackContext) {

        JSONArray json = new JSONArray();
        List<BLEDeviceData> devices = icsmwBLEDeviceCommunication.getDeviceList(device_type);
        for (BLEDeviceData device : devices) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("name", device.getName());
                obj.put("displayName", device.getDisplayName());
                try {
                   // "manufacturerData" holds engine hours, and only for SmartCAN data objects;
                   // for any other class the cast fails, the exception is printed, and the key is
                   // left out.
                   obj.put("manufacturerData",((BLESmartCanDeviceData)device).getSmartCanAdvertisementData().getEngineHours());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                obj.put("lastSeen", device.getLastSeen());
                obj.put("lastSeenInMilliseconds", device.getLastSeenInMilliseconds());
                obj.put("rssi", device.getRssi());
                obj.put("isConnected", device.isConnected());

                JSONObject data = new JSONObject();
                // SmartCAN fields sit in their own try, so a failure leaves the "data" object
                // empty but keeps the device in the list.
                if(device_type[0] == BLESupportedDevices.SmartCAN) {
                    try {
                        data.put("engineHours",((BLESmartCanDeviceData)device).getSmartCanAdvertisementData().getEngineHours());
                        data.put("faultCount",((BLESmartCanDeviceData)device).getSmartCanAdvertisementData().getFaultCount());
                        data.put("discoveredECMs", byteArrayToHex(((BLESmartCanDeviceData) device).getSmartCanAdvertisementData().getDiscoveredECMs()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(device_type[0] == BLESupportedDevices.ECAP) {
                    // The ECAP casts sit outside an inner try, so a device of another class is
                    // dropped from the list entirely.
                    data.put("engineStartCycles", ((BLEEPACDeviceData)device).getEngineStartCycles());
                    data.put("batteryVoltage", ((BLEEPACDeviceData)device).getBatteryVoltage());
                    data.put("engineHours", ((BLEEPACDeviceData)device).getEngineHours());
                    data.put("frequencyHistograms",getStringFromIntArray(((BLEEPACDeviceData)device).getFrequencyHistograms()));
                }

                    obj.put("data", data);


                json.put(obj);
            } catch (Exception e) {
                continue;
            }
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK,json);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Converts the integer array to string.
     * @param array - array of integers.
     * @return - integers separated by commas.
     */
    private String getStringFromIntArray(int[] array){
        // Builds ",3,7,0" for {3,7,0}, then drops the leading comma to give "3,7,0". An empty
        // array stays "", which the length check returns as it is.
        String intValues = "";
        for(int temp : array){
            intValues = intValues + "," + temp;
        }
        if(intValues.length() < 1){
            return intValues;
        }
        return intValues.substring(1);
    }

    /**
     * Uses the key "DisplayName" with a capital D and raw getManufacturerData(), and leaves out
     * lastSeenInMilliseconds, unlike the other device listings. A device whose object fails to
     * build is skipped.
     */
    private void listKnownConnectedDevices(BLESupportedDevices devicetype, CallbackContext callbackContext) {
        JSONArray json = new JSONArray();
        List<BLEDeviceData> devicelist = icsmwBLEDeviceCommunication.getConnectedDeviceList(devicetype);
        for(BLEDeviceData devicedata: devicelist){
            try {
                JSONObject obj = new JSONObject();
                obj.put("name", devicedata.getName());
                obj.put("DisplayName", devicedata.getDisplayName());
                obj.put("manufacturerData", devicedata.getManufacturerData());
                obj.put("lastSeen", devicedata.getLastSeen());
                obj.put("rssi", devicedata.getRssi());
                obj.put("isConnected", devicedata.isConnected());
                json.put(obj);
            } catch (Exception e) {
                continue;
            }
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK,json);
        callbackContext.sendPluginResult(result);
    }
    // END ADAPTER API


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only REQUEST_ENABLE_BLUETOOTH is handled; results with other request codes are ignored.
        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                if (resultCode == Activity.RESULT_OK) {
                    LOG.d(TAG, "User enabled Bluetooth");
                    if (enableBluetoothCallback != null) {
                        enableBluetoothCallback.success();
                    }
                } else {
                    LOG.d(TAG, "User did *NOT* enable Bluetooth");
                    if (enableBluetoothCallback != null) {
                        enableBluetoothCallback.error("User did not enable Bluetooth");
                    }
                }
                // Cleared after answering so that a later activity result cannot reach the same
                // callback a second time.
                enableBluetoothCallback = null;
                break;
            default:
                break;
        }
    }
    /**
     * Walks the results in request order: location, write storage, read storage. A denied location
     * sends ERR_INIT_FAILED_LOC_PERMISSION and returns at once. Otherwise OK is sent. For example,
     * {GRANTED, DENIED, GRANTED} sends OK without changing the Logger flag.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if(permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)){
                    JSONObject errorObject = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INIT_FAILED_LOC_PERMISSION,null);
                    permissionCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorObject));
                    return;
                }else if(permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                }

            }
            // A granted write-storage permission also turns on Logger.isLogEnabled, whatever the
            // enableLogs action last set.
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if(permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Logger.isLogEnabled = true;
                }

            }

        }
        // OK is sent when location was not denied, even if a storage permission was denied.
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        permissionCallback.sendPluginResult(result);

    }
    /**
     * Everything runs on the UI thread. spinnerStop() called from there runs its runnable at once,
     * so any earlier dialog is dismissed before the new one replaces the static field.
     */
    private void spinnerStart() {
        final CordovaPlugin that = this;

        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                spinnerStop();
                // Use an Android spinner.
                spinnerDialog = new ProgressDialog(webView.getContext());
                spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clears the static field if the dialog is cancelled, so spinnerStop()
                        // does not dismiss it again.
                        spinnerDialog = null;
                    }
                });

                // Not cancelable by the user, and indeterminate, so it shows only a spinning bar
                // with no progress value.
                spinnerDialog.setCancelable(false);
                spinnerDialog.setIndeterminate(true);

                // A centered layout that wraps its content holds the ProgressBar, which becomes
                // the dialog's whole content.
                RelativeLayout centeredLayout = new RelativeLayout(that.cordova.getActivity());
                centeredLayout.setGravity(Gravity.CENTER);
                centeredLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                ProgressBar progressBar = new ProgressBar(webView.getContext());
                RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                progressBar.setLayoutParams(progressBarLayoutParams);

                centeredLayout.addView(progressBar);

                // Removes the dim and makes the window background transparent, so only the
                // progress bar is visible over the web view.
                spinnerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                spinnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                spinnerDialog.show();
                spinnerDialog.setContentView(centeredLayout);

            }
        });
    }

    /**
     * Posts to the UI thread and dismisses the dialog only when it exists and is showing, then
     * clears the field.
     */
    private void spinnerStop() {
        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (spinnerDialog != null && spinnerDialog.isShowing()) {
                    spinnerDialog.dismiss();
                    spinnerDialog = null;
                }
            }
        });
    }

    /**
     * Matches exact, case-sensitive text. "true" gives true, and every other string, including
     * "True", gives false; a null flag throws NullPointerException.
     */
    private boolean convertStrToBoolean(String flag){

        if (flag.equals("true"))
            return true;
        else if (flag.equals("false"))
            return false;

        return false;

    }

    /**
     * Called by Cordova when the plugin is destroyed; asks the middleware to close every open
     * device connection.
     */
    @Override
    public void onDestroy() {
        LOG.d(TAG, "onDestroy");
        icsmwBLEDeviceCommunication.closeAllConnections();
    }
}
