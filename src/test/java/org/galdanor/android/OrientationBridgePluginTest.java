/*
 * Sends setOrientation calls to the OrientationBridge plugin through the running bridge and checks
 * the orientation the activity requests. "landscape" selects sensor landscape, while any other
 * mode, or no mode at all, selects portrait and still resolves. Once the activity is finishing,
 * the call is rejected and the orientation is left as it was.
 */
package org.galdanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.pm.ActivityInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrientationBridgePluginTest {
    private final MainActivity activity = AppHost.start().get();
    private final Bridge bridge = activity.getBridge();

    @Test
    public void pageTurnsScreenToLandscape() {
        TestCall call = setOrientation(new JSObject().put("mode", "landscape"));
        assertNull(call.error);
        assertNotNull(call.result());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void otherModesGivePortraitAndFinishingActivityRejects() {
        setOrientation(new JSObject().put("mode", "landscape"));
        // An unknown mode is not an error; it resolves and falls back to portrait.
        assertNotNull(setOrientation(new JSObject().put("mode", "upside")).result());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        setOrientation(new JSObject().put("mode", "landscape"));
        // With no mode given, the result is also portrait.
        setOrientation(new JSObject());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // A finishing activity no longer counts as active, so the call is rejected.
        activity.finish();
        TestCall rejected = setOrientation(new JSObject().put("mode", "landscape"));
        assertEquals("No active activity available", rejected.error);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    private TestCall setOrientation(JSObject data) {
        return TestCall.send(bridge, "OrientationBridge", "setOrientation", data).await();
    }
}
