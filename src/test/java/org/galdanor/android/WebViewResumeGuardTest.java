/*
 * Checks that a bitmap cover is laid over the window's decor view when the host activity stops,
 * and removed at the right times. It stays for a short while after resume, and goes at once on a
 * size change, on a low-memory trim, on destroy, or when the app resumes without stopping.
 * covers() reads the overlay's drawables through reflection.
 */
package org.galdanor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewResumeGuardTest {
    private final ActivityController<MainActivity> app = AppHost.start();
    private final View decor = app.get().getWindow().getDecorView();

    @Test
    public void snapshotCoversStoppedAppUntilItHasResumed() {
        app.pause().stop();
        // Zero-time idling runs the work already due on the main looper, so the cover is in place
        // before the check.
        idle(Duration.ZERO);
        List<Drawable> covers = covers();
        assertEquals(1, covers.size());
        // The snapshot's bounds match the decor view's width.
        assertEquals(decor.getWidth(), ((BitmapDrawable) covers.get(0)).getBounds().width());

        app.start().resume();
        // The cover outlasts 700 ms after resume but is gone by 800 ms.
        idle(Duration.ofMillis(700));
        assertEquals(1, covers().size());
        idle(Duration.ofMillis(100));
        assertEquals(0, covers().size());
    }

    @Test
    public void changedSizeDropsCoverAtOnce() {
        app.pause().stop();
        idle(Duration.ZERO);
        // Switching to landscape changes the window size, which drops the cover without waiting.
        RuntimeEnvironment.setQualifiers("+land");
        app.configurationChange();
        idle(Duration.ZERO);
        app.start();
        assertEquals(0, covers().size());
    }

    @Test
    public void snapshotIsDroppedWhenMemoryIsShortOrAppResumedWithoutStopping() {
        app.pause().stop();
        idle(Duration.ZERO);
        // A background trim keeps the cover, while TRIM_MEMORY_RUNNING_LOW drops it.
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(1, covers().size());
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(0, covers().size());
        app.start().resume();
        assertEquals(0, covers().size());

        app.pause();
        idle(Duration.ZERO);
        // The activity is resumed from a pause without stopping, so no cover is made; the count
        // after the stop is read before the looper idles.
        app.resume().pause().stop();
        assertEquals(0, covers().size());
    }

    @Test
    public void destroyDropsCover() {
        app.pause().stop();
        idle(Duration.ZERO);
        app.destroy();
        idle(Duration.ofSeconds(1));
        assertEquals(0, covers().size());
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private List<Drawable> covers() {
        // Reads the overlay's private mOverlayViewGroup and its mDrawables list; a null list means
        // no drawable has been added yet.
        Object group = ReflectionHelpers.getField(decor.getOverlay(), "mOverlayViewGroup");
        List<Drawable> drawables = ReflectionHelpers.getField(group, "mDrawables");
        return drawables == null ? Collections.emptyList() : drawables;
    }
}
