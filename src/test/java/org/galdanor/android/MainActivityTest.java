package org.galdanor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        System.out.println("loaded " + webView.getLastLoadedUrl());
        assertNotNull(webView.getJavascriptInterface("AndroidBridge"));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
