/*
 * Covers an activity's window with a still image of its last frame while it is stopped, and keeps
 * that cover up after a warm restart until the WebView reports that its current content is ready
 * to draw. onPause requests a scaled PixelCopy of the window, onStop or the copy callback puts the
 * bitmap on the decor overlay, and onStart starts a wait driven by pre-draw and draw listeners
 * plus a timeout. Two counters make late callbacks harmless: captureGeneration rejects copies that
 * finish after the activity came back, and generation rejects visual-state, frame and timeout
 * callbacks from an abandoned wait. State is unsynchronized and every callback is delivered on the
 * main looper, so lifecycle calls belong on the main thread.
 */
package com.galdanor.webview;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;

public final class WebViewResumeGuard {

    private static final String TAG = "ResumeFrame";
    /**
     * Upper bound on how long a warm-resume cover stays up if the WebView never signals readiness;
     * the timeout posted in onStart then calls finish.
     */
    private static final long MAX_COVER_MS = 750;
    /**
     * Pixel budget for the copy; larger windows are scaled down evenly on both axes so width times
     * height stays at or under this.
     */
    private static final int MAX_SNAPSHOT_PIXELS = 1_500_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Window window;
    private final View decor;
    private final WebView webView;
    /**
     * Kept as fields so the same listener instances can be removed later; a new method reference
     * would not match the registered listener.
     */
    private final ViewTreeObserver.OnPreDrawListener preDraw = this::onPreDraw;
    private final ViewTreeObserver.OnDrawListener draw = this::onDraw;

    private Bitmap snapshot;
    private BitmapDrawable cover;
    private ViewTreeObserver observer;
    private Runnable timeout;
    /**
     * Decor size at capture time, not bitmap size; onStart compares it with the current decor to
     * drop a frame taken at another size, such as before rotation.
     */
    private int snapshotWidth;
    private int snapshotHeight;
    /**
     * Bumped whenever a pending copy must be discarded; the copy callback keeps its bitmap only if
     * the value it captured is still current.
     */
    private long captureGeneration;
    /**
     * Bumped by each cancelWait; callbacks from a resume wait carry the value from when they were
     * set up and do nothing once it has moved on.
     */
    private long generation;

    private boolean paused;
    private boolean stopped;
    private boolean resuming;
    /**
     * requested, ready and finishPosted make each resume wait ask the WebView once, record its
     * answer, and post finish once.
     */
    private boolean requested;
    private boolean ready;
    private boolean finishPosted;
    private boolean capturing;
    private boolean destroyed;

    public WebViewResumeGuard(Window window, WebView webView) {
        this.window = window;
        this.decor = window.getDecorView();
        this.webView = webView;
    }

    public void onPause() {
        if (destroyed) return;
        paused = true;
        cancelWait();
        // A copy already in flight is left to complete; a detached decor has nothing to copy.
        if (capturing || !decor.isAttachedToWindow()) return;

        int width = decor.getWidth();
        int height = decor.getHeight();
        if (width <= 0 || height <= 0) return;

        long request = ++captureGeneration;
        try {
            // Example: a 1080 by 2400 window is 2,592,000 pixels, so scale is the square root of
            // about 0.5787, about 0.7607, giving an 821 by 1825 bitmap; windows under the budget
            // keep scale 1.0.
            double scale = Math.min(1.0, Math.sqrt(MAX_SNAPSHOT_PIXELS / ((double) width * height)));
            int snapshotWidth = Math.max(1, (int) (width * scale));
            int snapshotHeight = Math.max(1, (int) (height * scale));
            Bitmap capture = Bitmap.createBitmap(snapshotWidth, snapshotHeight, Bitmap.Config.ARGB_8888);
            capturing = true;
            PixelCopy.request(window, capture, result -> {
                capturing = false;
                Log.d(TAG, "Capture result=" + result + ", paused=" + paused);
                // The copy completes later on the main looper; its bitmap is kept only if the
                // activity is still paused, nothing bumped captureGeneration meanwhile, and the
                // copy succeeded.
                if (!destroyed && paused && request == captureGeneration && result == PixelCopy.SUCCESS) {
                    removeCover();
                    snapshot = capture;
                    this.snapshotWidth = width;
                    this.snapshotHeight = height;
                    // onStop may already have run and found no snapshot, so the cover is put up
                    // here instead.
                    if (stopped) showCover();
                }
            }, main);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // Bitmap allocation or the copy request failed; this stop will have no cover.
            capturing = false;
        }
    }

    public void onStop() {
        if (destroyed) return;
        paused = true;
        stopped = true;
        cancelWait();
        // Shows the frame from onPause if that copy already finished; otherwise the copy callback
        // shows it.
        showCover();
    }

    public void onStart() {
        // A pause without a stop needs no resume wait; onResume removes the cover in that case.
        if (destroyed || !stopped) return;
        stopped = false;
        paused = false;
        // Makes any copy still in flight be discarded.
        captureGeneration++;
        cancelWait();

        boolean hasFrame = snapshot != null;
        Log.d(TAG, "Warm resume, retained frame=" + hasFrame);
        if (snapshot == null) return;
        // The decor size changed, so the stretched frame would not line up; drop it and show live
        // content.
        if (snapshotWidth != decor.getWidth() || snapshotHeight != decor.getHeight()) {
            removeCover();
            return;
        }

        showCover();
        resuming = true;
        requested = false;
        ready = false;
        finishPosted = false;
        // cancelWait just above bumped generation, so callbacks from earlier waits are already
        // stale and the ones created below carry this value.
        long wait = generation;
        observer = decor.getViewTreeObserver();
        // A dead observer cannot deliver frames, so the wait ends at once rather than leaving the
        // cover up until the timeout.
        if (!observer.isAlive()) {
            finish(wait);
            return;
        }
        observer.addOnPreDrawListener(preDraw);
        observer.addOnDrawListener(draw);
        timeout = () -> {
            Log.d(TAG, "Resume cover timed out");
            finish(wait);
        };
        main.postDelayed(timeout, MAX_COVER_MS);
        // Forces a frame so onPreDraw gets a chance to ask the WebView.
        decor.postInvalidateOnAnimation();
    }

    public void onResume() {
        if (destroyed) return;
        paused = false;
        captureGeneration++;
        // During a warm resume the wait removes the cover itself; after a plain pause the snapshot
        // is no longer needed.
        if (!resuming && !stopped) removeCover();
    }

    private void showCover() {
        // At most one cover exists; its bounds use the decor size, so a scaled-down snapshot is
        // stretched back with filtering.
        if (snapshot == null || cover != null) return;
        cover = new BitmapDrawable(decor.getResources(), snapshot);
        cover.setFilterBitmap(true);
        cover.setBounds(0, 0, decor.getWidth(), decor.getHeight());
        decor.getOverlay().add(cover);
    }

    private boolean onPreDraw() {
        // Waits for a frame in which the WebView is attached, shown and sized, and asks it only
        // once per wait; always returns true so drawing is never held back.
        if (!resuming || requested || !webView.isAttachedToWindow() || !webView.isShown() ||
            webView.getWidth() <= 0 || webView.getHeight() <= 0) return true;
        requested = true;
        long wait = generation;

        try {
            // The callback fires once the WebView's content after this request is ready to draw; a
            // matching generation shows the wait that asked is still active.
            webView.postVisualStateCallback(wait, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long callbackGeneration) {
                    if (destroyed || !resuming || generation != callbackGeneration) return;
                    ready = true;
                    Log.d(TAG, "WebView visual state ready");
                    decor.postInvalidateOnAnimation();
                }
            });
            webView.postInvalidateOnAnimation();
        } catch (RuntimeException ignored) {
            // If the WebView rejects the request, the cover is removed at once instead of waiting
            // for the timeout.
            finish(wait);
        }
        return true;
    }

    private void onDraw() {
        // Once ready, finish is posted for the next animation frame instead of running inside this
        // draw, so the cover stays through the frame being drawn now.
        if (!resuming || !ready || finishPosted) return;
        finishPosted = true;
        long wait = generation;
        decor.postOnAnimation(() -> finish(wait));
    }

    private void finish(long wait) {
        // Stale or repeated calls, such as the timeout firing after the draw path already
        // finished, do nothing.
        if (destroyed || !resuming || generation != wait) return;
        cancelWait();
        removeCover();
        Log.d(TAG, "Resume cover removed");
        decor.postInvalidateOnAnimation();
    }

    private void cancelWait() {
        generation++;
        resuming = false;
        if (timeout != null) {
            main.removeCallbacks(timeout);
            timeout = null;
        }
        // Listeners are removed from the observer they were added to and also from the decor's
        // current one, in case the decor now returns a different observer.
        if (observer != null && observer.isAlive()) removeListeners(observer);
        ViewTreeObserver current = decor.getViewTreeObserver();
        if (current != observer && current.isAlive()) removeListeners(current);
        observer = null;
    }

    private void removeListeners(ViewTreeObserver target) {
        target.removeOnPreDrawListener(preDraw);
        target.removeOnDrawListener(draw);
    }

    private void removeCover() {
        if (cover != null) decor.getOverlay().remove(cover);
        cover = null;
        // The bitmap is dropped too, so a cover is never reused across two stops without a new
        // capture.
        snapshot = null;
    }

    public void onTrimMemory(int level) {
        // Only RUNNING_LOW, RUNNING_CRITICAL and levels at or above MODERATE free the snapshot;
        // other levels return early.
        if (level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW &&
            level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL &&
            level < ComponentCallbacks2.TRIM_MEMORY_MODERATE) return;
        captureGeneration++;
        cancelWait();
        removeCover();
    }

    public void destroy() {
        // Later lifecycle calls and pending copy, visual-state and finish callbacks check this
        // flag and do nothing.
        destroyed = true;
        captureGeneration++;
        cancelWait();
        removeCover();
    }
}
