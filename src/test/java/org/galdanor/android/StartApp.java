/*
 * Starts the app the same way the tests do and prints the page URL it loaded, whether each of the
 * three plugins is registered, and whether the JavaScript interface was added; it asserts nothing
 * and only reports.
 */
package org.galdanor.android;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host here and prints what came up (README: start command). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Bridge bridge = AppHost.start().get().getBridge();
        System.out.println("Page loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // A plugin missing from the bridge is printed as missing rather than failing the run.
        for (String plugin : new String[] { "MediaStoreSaver", "TrackAudio", "OrientationBridge" }) {
            System.out.println("Plugin " + plugin + ": " + (bridge.getPlugin(plugin) != null ? "registered" : "missing"));
        }
        boolean bridged = shadowOf(bridge.getWebView()).getJavascriptInterface("AndroidBridge") != null;
        System.out.println("AndroidBridge interface: " + (bridged ? "added" : "missing"));
    }
}
