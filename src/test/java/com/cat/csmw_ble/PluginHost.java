package com.cat.csmw_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.cat.csmw_ble.utility.Logger;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part: loads the plugin the way Cordova does (plugin.xml's feature through
 * ConfigXmlParser, a real PluginManager and CordovaInterfaceImpl around a Robolectric activity),
 * calls actions as cordova.exec would and records every PluginResult by callback id.
 * With -Dplugin.host.print=true every result is printed as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHost {
    static final String SERVICE = "csmwBLECentralPlugin";
    private static final boolean PRINT = Boolean.getBoolean("plugin.host.print");

    AppCompatActivity activity;
    CordovaInterfaceImpl cordova;
    PluginManager pluginManager;
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    private int callbackCount;

    @Before
    public void startHost() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        if (PRINT) {
                            System.out.println("PluginResult " + args[1] + " " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                        }
                        results((String) args[1]).add(result);
                    } else if (method.getName().equals("getContext")) {
                        return activity;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        pluginManager.init();
    }

    @After
    public void stopHost() {
        pluginManager.onDestroy();
        idle();
        Logger.isLogEnabled = false;
    }

    /** Calls an action as cordova.exec would; returns its callback id. */
    String exec(String action, Object... args) {
        String callbackId = action + callbackCount++;
        pluginManager.exec(SERVICE, action, callbackId, new JSONArray(Arrays.asList(args)).toString());
        return callbackId;
    }

    /** libInitialize answers only on failure: waits until the type answers getConnectedDeviceList. */
    void initialize(String type) {
        exec("libInitialize", "seed", type);
        long end = System.currentTimeMillis() + 10000;
        while (await(exec("getConnectedDeviceList", type), 1).getStatus() != PluginResult.Status.OK.ordinal()) {
            assertTrue(type + " was never initialised", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    /** Initialises the type and scans for it until stopped; returns the scan-state callback id. */
    String scan(String type) throws JSONException {
        initialize(type);
        String scanState = exec("registerScanStateCallback", type);
        exec("startScanForTime", "0", type);
        assertEquals("SCAN_ON", awaitJson(scanState, 1).getString("scanState"));
        return scanState;
    }

    /**
     * Registers the SmartCAN connection and connected-device-data callbacks, scans, lets the
     * dongle advertise and connects to it with the key and MDID (hex).
     * Returns {connection callback id, connected-device-data callback id}.
     */
    String[] connectSmartCan(SmartCanDongle dongle, String keyHex, String mdidHex, boolean rssi) throws JSONException {
        scan("SmartCAN");
        String connection = exec("registerConnectionCallback", "SmartCAN");
        String connectedData = exec("registerConnectedDeviceDataCallback", "SmartCAN", rssi);
        dongle.advertise(new byte[] {0x10, 0x27, 0x00, 0x00, 0x00, 0x01});
        exec("connectDevice", "SmartCAN", dongle.name, keyHex, mdidHex, false, 0);
        return new String[] {connection, connectedData};
    }

    List<PluginResult> results(String callbackId) {
        return results.computeIfAbsent(callbackId, id -> new CopyOnWriteArrayList<>());
    }

    /** Runs the main looper until the callback has its count-th result (at most 10 s). */
    PluginResult await(String callbackId, int count) {
        List<PluginResult> list = results(callbackId);
        long end = System.currentTimeMillis() + 10000;
        while (list.size() < count && System.currentTimeMillis() < end) {
            idle();
            sleep(5);
        }
        assertTrue("result " + count + " of " + callbackId + " never came", list.size() >= count);
        return list.get(count - 1);
    }

    JSONObject awaitJson(String callbackId, int count) throws JSONException {
        return new JSONObject(await(callbackId, count).getMessage());
    }

    /** Lets work on other threads and the main looper finish. */
    void settle() {
        for (int i = 0; i < 40; i++) {
            idle();
            sleep(5);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
