/*
 * Starts the real activity under Robolectric and checks its startup both ways. With a WebView
 * present, the Capacitor bridge holds the three named plugins, loads the local page, adds the
 * JavaScript interface, makes both system bars transparent and asks for the notification
 * permission. With the MissingWebView shadow, no bridge is made and the failure goes to crash
 * reporting instead.
 */
package org.galdanor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;

import com.getcapacitor.Bridge;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersPluginsAndAddsTheBridge() {
        MainActivity activity = AppHost.start().get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("MediaStoreSaver"));
        assertNotNull(bridge.getPlugin("TrackAudio"));
        assertNotNull(bridge.getPlugin("OrientationBridge"));
        ShadowWebView webView = shadowOf(bridge.getWebView());
        // A trailing slash on the loaded URL is stripped so either form passes.
        assertEquals("https://localhost", webView.getLastLoadedUrl().replaceAll("/$", ""));
        assertNotNull(webView.getJavascriptInterface("AndroidBridge"));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        // Notification permission is the one permission requested at startup.
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * This shadow makes creating a WebView throw, as on a device without a usable system WebView.
     */
    @Test
    @Config(shadows = MissingWebView.class)
    public void missingWebViewIsReportedToCrashReporting() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The crash reporter is a shared singleton, so keys and exceptions left by other tests are
        // cleared first.
        crashlytics.getCustomKeys().clear();
        crashlytics.getRecordedExceptions().clear();

        MainActivity activity = AppHost.start().get();

        assertNull(activity.getBridge());
        // The layout's text view is still present, so the activity shows a screen without the
        // bridge.
        assertNotNull(activity.findViewById(com.getcapacitor.android.R.id.textView));
        assertEquals(false, crashlytics.getCustomKeys().get("bridge_available"));
        assertEquals(Build.VERSION.SDK_INT, crashlytics.getCustomKeys().get("android_sdk"));
        assertEquals(1, crashlytics.getRecordedExceptions().size());
        // No permission is requested when the bridge could not be made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
