/*
 * Capacitor plugin that lets the page lock the activity to portrait or landscape. setOrientation
 * maps the mode option to an orientation constant, and applyRequestedOrientation applies it on the
 * UI thread, resolving the call on success and rejecting it when no live activity exists or the
 * change throws.
 */
package org.galdanor.android;

import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the web layer switch the activity between portrait and landscape.
 */
@CapacitorPlugin(name = "OrientationBridge")
public class OrientationBridgePlugin extends Plugin {
    @PluginMethod
    public void setOrientation(PluginCall call) {
        String mode = call.getString("mode", "portrait");
        // Only landscape, in any letter case, selects sensor landscape, which allows either
        // landscape direction; a missing or any other mode locks to portrait.
        int requestedOrientation = "landscape".equalsIgnoreCase(mode)
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        applyRequestedOrientation(call, requestedOrientation);
    }

    private void applyRequestedOrientation(PluginCall call, int requestedOrientation) {
        AppCompatActivity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            call.reject("No active activity available");
            return;
        }
        // Apply the orientation on the UI thread.
        activity.runOnUiThread(() -> {
            // Checked again because the activity can finish between posting and running this task.
            if (activity.isFinishing() || activity.isDestroyed()) {
                call.reject("Activity is no longer active");
                return;
            }
            try {
                // Skips a redundant set but still resolves, so repeating the current mode
                // succeeds.
                if (activity.getRequestedOrientation() != requestedOrientation) {
                    activity.setRequestedOrientation(requestedOrientation);
                }
                call.resolve();
            } catch (IllegalStateException | SecurityException error) {
                call.reject("Unable to change screen orientation", error);
            }
        });
    }
}
