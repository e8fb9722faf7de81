package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which Cordova's CordovaInterface returns.
 * AppCompat is served only as an AAR chain with theme resources; the plugin needs nothing of it
 * beyond an Activity, so this plain subclass lets Cordova's classes link and run.
 */
public class AppCompatActivity extends Activity {
}
