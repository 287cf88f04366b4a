package org.galdanor.android;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a device does: with a system WebView installed, then MainActivity. */
public final class AppHost {
    private AppHost() {}

    public static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
