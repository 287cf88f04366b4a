package org.galdanor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** A device whose WebView can't be created (missing or broken system WebView package). */
@Implements(WebView.class)
public class MissingWebView extends ShadowWebView {
    @Implementation
    protected void __constructor__(Context context, AttributeSet attrs) {
        throw new IllegalStateException("Failed to load WebView provider: No WebView installed");
    }
}
