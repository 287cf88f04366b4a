/*
 * Replaces WebView's evaluateJavascript for tests that register this shadow, storing each script
 * before the default shadow handles it, so tests can read what the app sent to the page.
 */
package org.galdanor.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's side of evaluateJavascript: keeps every script the app sends, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so it outlives each activity and must be cleared between tests; the copy-on-write
     * list lets tests iterate while scripts are still being added.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        // Delegating keeps the default shadow behaviour, including the callback.
        super.evaluateJavascript(script, callback);
    }
}
