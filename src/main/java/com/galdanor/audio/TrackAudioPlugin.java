/*
 * Runs a small audio transport for the web page, holding up to four MediaPlayer instances keyed by
 * an id and stamped with a generation so calls aimed at a replaced source are turned away. Each
 * plugin method hands its work to one background handler thread through submit. The players are
 * created on that thread, and the focus listener, timeouts and progress ticks are posted to it, so
 * the shared slot map and slot fields are touched from that thread. Every state change goes back
 * to JavaScript as a "state" event carrying position, duration, buffering, wait flags and the
 * request counters, so the page can drop stale events. Only one slot holds audio focus at a time.
 * Focus loss and headphone unplugging pause slots, while page navigation, a renderer crash and
 * plugin teardown release them.
 */
package com.galdanor.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "TrackAudio")
public class TrackAudioPlugin extends Plugin {

    /**
     * Lets submitted work throw checked exceptions; submit turns any exception into a
     * MEDIA_ERR_DECODE rejection.
     */
    private interface Operation {
        void run() throws Exception;
    }

    /**
     * Per-source playback state. It is replaced as a whole when a newer generation loads, so a
     * stale Slot can be spotted by identity.
     */
    private final class Slot {
        final String id;
        final int generation;
        /**
         * Raised on every focus request and every abandon, so a focus listener built for an
         * earlier request sees a mismatch and does nothing.
         */
        long focusEpoch;
        MediaPlayer player;
        /**
         * The play call kept open until playback really starts. Only one is held; a newer play
         * rejects the older one.
         */
        PluginCall pendingPlay;
        AudioFocusRequest focus;
        Runnable timeout;
        Runnable tick;
        Runnable seekTimeout;
        boolean prepared;
        /**
         * wantPlay is the page's intent to play, while playing is true only after player.start has
         * run.
         */
        boolean wantPlay;
        boolean playing;
        boolean seeking;
        /**
         * Latest seek target asked for while a seek is in flight. Later requests overwrite it,
         * so only the last one is carried out.
         */
        Integer nextSeek;
        boolean ended;
        boolean waiting;
        boolean muted;
        boolean ducked;
        /**
         * Empty when not waiting, otherwise "loading", "seeking" or "buffering".
         */
        String waitReason = "";
        double volume = 1;
        /**
         * duration and position are in milliseconds, and buffered is a percentage from 0 to 100.
         */
        int duration;
        int position;
        int buffered;
        /**
         * Baseline the tick uses to notice that the position has stopped moving.
         */
        int lastProgressPosition;
        long lastProgressAt;
        /**
         * Counters supplied by the page. A call carrying a lower value than the one stored is
         * rejected as superseded.
         */
        int seekRequest;
        int request;

        Slot(String id, int generation) {
            this.id = id;
            this.generation = generation;
        }
    }

    /**
     * Holds at most four entries, because loadSource refuses a fifth id.
     */
    private final Map<String, Slot> slots = new HashMap<>();
    private final HandlerThread thread = new HandlerThread("TrackAudio");
    private final AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
    /**
     * When headphones are unplugged, pauses every slot that is playing or about to play and
     * reports it as "interrupted".
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) || destroyed) return;
            worker.post(() -> {
                // Iterates over a copy because pauseSlot can reach fail, and then releaseSlot,
                // which removes entries from the map.
                for (Slot slot : new ArrayList<>(slots.values())) {
                    if (slot.wantPlay || slot.playing) {
                        pauseSlot(slot, true);
                    }
                }
            });
        }
    };
    /**
     * Drops every player when the page starts loading or its renderer dies, so audio does not
     * outlive the page that owns it.
     */
    private final WebViewListener pageListener = new WebViewListener() {
        @Override public void onPageStarted(WebView webView) {
            if (!destroyed) worker.post(() -> releaseAll());
        }
        @Override public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            if (!destroyed) worker.post(() -> releaseAll());
            return false;
        }
    };

    private Handler worker;
    private AudioManager audioManager;
    private Slot focusOwner;
    /**
     * Volatile because it is set in handleOnDestroy and read on the worker thread and in the
     * receiver.
     */
    private volatile boolean destroyed;
    private boolean receiverRegistered;

    @Override
    public void load() {
        // The thread has to be started before getLooper can hand back its looper for the worker
        // handler.
        thread.start();
        worker = new Handler(thread.getLooper());
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        ContextCompat.registerReceiver(getContext(), noisyReceiver,
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        // Bridge.Builder replaces the Bridge's listener list after the plugins load, so the
        // listener is added once the Bridge is built.
        new Handler(Looper.getMainLooper()).post(() -> { if (!destroyed) bridge.addWebViewListener(pageListener); });
    }

    /**
     * Posts the operation to the worker thread. The call is rejected with AbortError if the plugin
     * is already destroyed, if post fails, or if destruction happens before the task runs. The
     * operation itself must resolve or reject the call on success.
     */
    private void submit(PluginCall call, Operation operation) {
        // Read once into a local so the null check and the post use the same handler.
        Handler current = worker;
        if (destroyed || current == null || !current.post(() -> {
            if (destroyed) {
                call.reject("Audio transport released", "AbortError");
                return;
            }
            try {
                operation.run();
            } catch (Exception exception) {
                call.reject("Audio operation failed", "MEDIA_ERR_DECODE");
            }
        })) {
            call.reject("Audio transport released", "AbortError");
        }
    }

    /**
     * Wraps player listeners: it ignores events for a slot that has been released or replaced, and
     * fails the slot on any runtime exception.
     */
    private void callback(Slot slot, Runnable operation) {
        if (!current(slot)) return;
        try { operation.run(); } catch (RuntimeException exception) { fail(slot); }
    }

    /**
     * A slot stops being current once releaseSlot removes it or loadSource puts a newer slot under
     * the same id.
     */
    private boolean current(Slot slot) {
        return !destroyed && slots.get(slot.id) == slot;
    }

    /**
     * Both id and generation must match. A missing generation defaults to -1, which never matches
     * because loadSource refuses negative generations. Callers return as soon as this gives null,
     * since the call has already been rejected.
     */
    private Slot slot(PluginCall call) {
        String id = call.getString("id", "");
        Slot slot = slots.get(id);
        if (slot == null || slot.generation != call.getInt("generation", -1)) {
            call.reject("Audio source changed", "AbortError");
            return null;
        }
        return slot;
    }

    @PluginMethod
    public void loadSource(PluginCall call) {
        submit(call, () -> {
            String id = call.getString("id", "");
            int generation = call.getInt("generation", -1);
            if (id.isEmpty() || generation < 0) { call.reject("Invalid audio identity"); return; }
            Slot previous = slots.get(id);
            // An equal generation is refused too. With generation 3 loaded, another load at 3 is
            // rejected, while a load at 4 releases the old slot and replaces it.
            if (previous != null && previous.generation >= generation) { call.reject("Audio source changed", "AbortError"); return; }
            // The limit of four counts only new ids, so replacing an existing id is always allowed
            // past this check.
            if (previous == null && slots.size() >= 4) { call.reject("Too many audio players"); return; }
            // Releasing first rejects the old slot's pending play and gives up its focus before
            // the new slot is stored.
            if (previous != null) releaseSlot(previous);

            Slot slot = new Slot(id, generation);
            slots.put(id, slot);
            double time = call.getDouble("position", 0d);
            // Seconds are converted to clamped milliseconds. For example 12.5 becomes 12500, -3
            // becomes 0, and NaN or infinity becomes 0.
            slot.position = Double.isFinite(time) ? (int) Math.min(Integer.MAX_VALUE, Math.max(0, time * 1000d)) : 0;
            slot.muted = call.getBoolean("muted", false);
            slot.volume = Math.max(0, Math.min(1, call.getDouble("volume", 1d)));
            String source = call.getString("src", "");
            // With no source the slot exists without a player and still counts toward the limit,
            // and play on it is rejected as unavailable.
            if (source.isEmpty()) { call.resolve(); return; }

            try {
                MediaPlayer player = new MediaPlayer();
                // Stored before any setup so that fail can release this player if a later step
                // throws.
                slot.player = player;
                player.setAudioAttributes(attributes);
                player.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
                // On prepare, the timeout is cancelled and the duration recorded. A saved start
                // position is clamped to the duration and sought to first. Otherwise playback
                // starts, which has no effect unless play was already requested.
                player.setOnPreparedListener(mp -> callback(slot, () -> {
                    worker.removeCallbacks(slot.timeout);
                    slot.prepared = true;
                    // getDuration can be negative when the length is unknown; it is then stored as
                    // 0, and the start position is left unclamped.
                    slot.duration = Math.max(0, mp.getDuration());
                    if (slot.duration > 0) slot.position = Math.min(slot.position, slot.duration);
                    emit(slot, "loadedmetadata");
                    emit(slot, "canplay");
                    if (slot.position > 0) seekSlot(slot, slot.position); else startSlot(slot);
                }));
                // When a seek completes while another target is queued, that seek starts at once,
                // so only the final target emits "seeked" and resumes playback.
                player.setOnSeekCompleteListener(mp -> callback(slot, () -> {
                    if (slot.seekTimeout != null) worker.removeCallbacks(slot.seekTimeout);
                    slot.seeking = false;
                    Integer next = slot.nextSeek;
                    if (next != null) { slot.nextSeek = null; seekSlot(slot, next); return; }
                    slot.position = Math.max(0, mp.getCurrentPosition());
                    // Resetting the stall baseline here keeps the tick from reporting buffering
                    // right after a seek.
                    slot.lastProgressAt = SystemClock.elapsedRealtime();
                    slot.lastProgressPosition = slot.position;
                    emit(slot, "seeked");
                    startSlot(slot);
                }));
                player.setOnCompletionListener(mp -> {
                    if (!current(slot) || !slot.wantPlay) return;
                    // Completion during a seek only stops the ticks. wantPlay stays set, so seek
                    // completion restarts playback through startSlot.
                    if (slot.seeking) { slot.playing = false; if (slot.tick != null) worker.removeCallbacks(slot.tick); return; }
                    // Marks the slot ended and snaps the position to the duration, so the final
                    // timeupdate shows the end.
                    slot.wantPlay = false; slot.playing = false; slot.ended = true; slot.waiting = false; slot.waitReason = ""; slot.position = slot.duration;
                    if (slot.tick != null) worker.removeCallbacks(slot.tick); abandonFocus(slot);
                    emit(slot, "timeupdate"); emit(slot, "ended");
                });
                player.setOnBufferingUpdateListener((mp, percent) -> {
                    if (!current(slot)) return;
                    // The percentage is clamped to 0 to 100 and then turned into seconds inside
                    // emit.
                    slot.buffered = Math.max(0, Math.min(100, percent));
                    emit(slot, "progress");
                });
                player.setOnInfoListener((mp, what, extra) -> {
                    callback(slot, () -> {
                        // Buffering start marks the slot as waiting, with reason "seeking" during
                        // a seek. Buffering end clears waiting only while actually playing and not
                        // seeking, and resets the stall baseline.
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && slot.wantPlay) setWaiting(slot, true, slot.seeking ? "seeking" : "buffering");
                        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && slot.wantPlay && slot.playing && !slot.seeking) { slot.lastProgressAt = SystemClock.elapsedRealtime(); slot.lastProgressPosition = Math.max(0, mp.getCurrentPosition()); setWaiting(slot, false, ""); }
                    });
                    // Returns true only for the two buffering codes handled above.
                    return what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END;
                });
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                player.setOnErrorListener((mp, what, extra) -> { if (current(slot)) { fail(slot); } return true; });
                // Applies the initial mute and volume before any audio can start.
                setVolume(slot);
                Uri uri = sourceUri(source);
                player.setDataSource(getContext(), uri);
                // If preparation has not finished within 30 seconds, the slot is failed and
                // released.
                slot.timeout = () -> { if (current(slot) && !slot.prepared) fail(slot); };
                worker.postDelayed(slot.timeout, 30000);
                player.prepareAsync();
                // Resolves as soon as preparation begins. Readiness reaches the page later through
                // the "canplay" event.
                call.resolve();
            } catch (Exception exception) {
                fail(slot);
                call.reject("Audio source could not be loaded", "MEDIA_ERR_SRC_NOT_SUPPORTED");
            }
        });
    }

    // Maps Capacitor's local web paths back to file or content URIs the player can open.
    static Uri sourceUri(String source) {
        Uri uri = Uri.parse(source);
        String path = uri.getPath();
        boolean local = "localhost".equals(uri.getHost());
        if (local && path != null && path.startsWith("/_capacitor_file_/")) return Uri.fromFile(new File(path.substring("/_capacitor_file_".length())));
        // Cuts the raw source string rather than the decoded path, so any percent-encoding in the
        // content part is kept.
        if (local && path != null && path.startsWith("/_capacitor_content_/")) return Uri.parse("content:/" + source.substring((uri.getScheme() + "://" + uri.getAuthority() + "/_capacitor_content_").length()));
        return source.startsWith("/") ? Uri.fromFile(new File(source)) : uri;
    }

    @PluginMethod
    public void play(PluginCall call) {
        submit(call, () -> {
            Slot slot = slot(call); if (slot == null) return;
            int request = call.getInt("request", 0);
            // An equal request number is accepted. Only strictly older play or pause requests are
            // rejected.
            if (request < slot.request) { call.reject("Playback superseded", "AbortError"); return; }
            slot.request = request;
            // The request number is stored before this check, so even a rejected play on a
            // player-less slot outdates older calls.
            if (slot.player == null) { call.reject("Audio is unavailable", "MEDIA_ERR_SRC_NOT_SUPPORTED"); return; }
            if (slot.pendingPlay != null) slot.pendingPlay.reject("Playback superseded", "AbortError");
            slot.pendingPlay = call; slot.wantPlay = true;
            // The reason is "seeking" only if a seek is running after preparation. Before
            // preparation it is "loading".
            if (!slot.playing) setWaiting(slot, true, slot.prepared && slot.seeking ? "seeking" : "loading");
            // This can resolve the call at once, or leave it pending until preparation or a seek
            // completes.
            startSlot(slot);
        });
    }

    private void startSlot(Slot slot) {
        // Does nothing until the slot is current, wanted, prepared and not seeking. Each of those
        // events calls back here later.
        if (!current(slot) || !slot.wantPlay || !slot.prepared || slot.seeking) return;
        try {
            if (!slot.playing) {
                if (focusOwner != slot) {
                    // Starting one slot pauses whichever other slot holds focus and reports it as
                    // interrupted, so at most one slot plays.
                    if (focusOwner != null) pauseSlot(focusOwner, true);
                    // The epoch lets stale focus callbacks from an earlier request be ignored.
                    final long epoch = ++slot.focusEpoch;
                    slot.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(change -> {
                            if (!current(slot) || focusOwner != slot || slot.focusEpoch != epoch) return;
                            // Losing focus pauses the slot and clears wantPlay, so getting focus
                            // back does not resume on its own. A duck or a regain only adjusts the
                            // volume.
                            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pauseSlot(slot, true);
                            else { slot.ducked = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK; try { setVolume(slot); } catch (RuntimeException failed) { fail(slot); } }
                        }, worker).build();
                    // When focus is refused, the intent is cleared, the pending play is rejected
                    // with NotAllowedError and "interrupted" is emitted.
                    if (audioManager == null || audioManager.requestAudioFocus(slot.focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { slot.wantPlay = false; slot.waiting = false; slot.waitReason = ""; abandonFocus(slot); rejectPlay(slot, "Audio focus unavailable", "NotAllowedError"); emit(slot, "interrupted"); return; }
                    focusOwner = slot;
                }
                // After the end of the track, the position goes back to 0 because playback starts
                // again from the beginning.
                setVolume(slot); slot.player.start(); if (slot.ended) slot.position = 0; slot.ended = false; slot.playing = true; slot.lastProgressAt = SystemClock.elapsedRealtime(); slot.lastProgressPosition = slot.position;
                emit(slot, "play"); scheduleTick(slot);
            }
            // Also resolves a play request that arrives while the slot is already playing.
            if (slot.pendingPlay != null) { slot.pendingPlay.resolve(); slot.pendingPlay = null; }
        } catch (RuntimeException exception) { fail(slot); }
    }

    @PluginMethod
    public void pause(PluginCall call) {
        submit(call, () -> {
            Slot slot = slot(call); if (slot == null) return;
            int request = call.getInt("request", 0);
            if (request < slot.request) { call.reject("Playback superseded", "AbortError"); return; }
            slot.request = request;
            pauseSlot(slot, false); call.resolve();
        });
    }

    /**
     * Clears intent and rejects any pending play. The event name depends on interrupted, and an
     * interruption is reported even when nothing was playing yet.
     */
    private void pauseSlot(Slot slot, boolean interrupted) {
        slot.wantPlay = false; slot.waiting = false; slot.waitReason = "";
        rejectPlay(slot, "Playback interrupted", "AbortError");
        boolean wasPlaying = slot.playing;
        if (wasPlaying) {
            try {
                slot.player.pause();
                // During a seek the stored position keeps the seek target instead of the player's
                // current position.
                if (!slot.seeking) slot.position = Math.max(0, slot.player.getCurrentPosition());
            } catch (RuntimeException exception) { fail(slot); return; }
        }
        slot.playing = false;
        if (slot.tick != null) worker.removeCallbacks(slot.tick);
        abandonFocus(slot);
        if (wasPlaying || interrupted) { emit(slot, "timeupdate"); emit(slot, interrupted ? "interrupted" : "pause"); }
    }

    @PluginMethod
    public void seek(PluginCall call) {
        submit(call, () -> {
            Slot slot = slot(call); if (slot == null) return;
            double time = call.getDouble("position", 0d);
            if (!Double.isFinite(time)) { call.reject("Invalid position"); return; }
            // Seeks have their own counter, separate from play and pause.
            int request = call.getInt("seekRequest", 0);
            if (request < slot.seekRequest) { call.reject("Seek superseded", "AbortError"); return; }
            slot.seekRequest = request;
            seekSlot(slot, (int) Math.min(Integer.MAX_VALUE, Math.max(0, time * 1000d))); call.resolve();
        });
    }

    /**
     * Before preparation this only stores the position, which the prepared listener applies.
     * Position and ended are updated at once, so events show the target immediately.
     */
    private void seekSlot(Slot slot, int milliseconds) {
        slot.position = slot.duration > 0 ? Math.min(milliseconds, slot.duration) : milliseconds;
        slot.ended = false;
        if (!slot.prepared) return;
        // If seeks to 10 s, 20 s and 30 s arrive while the first is still running, nextSeek ends
        // up at 30000, and the seek-complete listener goes straight there.
        if (slot.seeking) { slot.nextSeek = slot.position; return; }
        slot.seeking = true;
        if (slot.wantPlay) setWaiting(slot, true, "seeking");
        // A seek that has not completed within 15 seconds fails the slot.
        slot.seekTimeout = () -> { if (current(slot) && slot.seeking) fail(slot); };
        worker.postDelayed(slot.seekTimeout, 15000);
        try { slot.player.seekTo(slot.position, MediaPlayer.SEEK_CLOSEST); } catch (RuntimeException exception) { fail(slot); }
    }

    @PluginMethod
    public void volume(PluginCall call) {
        submit(call, () -> {
            Slot slot = slot(call); if (slot == null) return;
            slot.muted = call.getBoolean("muted", false);
            double volume = call.getDouble("volume", 1d);
            // Unlike loadSource, a non-finite volume falls back to 1.
            slot.volume = Double.isFinite(volume) ? Math.max(0, Math.min(1, volume)) : 1;
            setVolume(slot); call.resolve();
        });
    }

    private void setVolume(Slot slot) {
        if (slot.player == null) return;
        // Ducking scales the volume to 20%. For example, a volume of 0.5 plays at 0.1 while
        // ducked, and mute always gives 0.
        float value = slot.muted ? 0 : (float) (slot.volume * (slot.ducked ? .2 : 1));
        slot.player.setVolume(value, value);
    }

    private void scheduleTick(Slot slot) {
        // The runnable is created once per slot and reschedules itself every 250 ms while the slot
        // is playing.
        if (slot.tick == null) slot.tick = () -> {
            if (!current(slot) || !slot.playing) return;
            try {
                if (!slot.seeking) {
                    slot.position = Math.max(0, slot.player.getCurrentPosition());
                    long now = SystemClock.elapsedRealtime();
                    // Moving 20 ms or more counts as progress and clears waiting. Staying still
                    // for 2 s while wanted reports "buffering", unless the position is within 250
                    // ms of a known duration. For example, at 5000 ms of a 6000 ms track, a 2 s
                    // stall reports buffering.
                    if (Math.abs((long) slot.position - slot.lastProgressPosition) >= 20) { slot.lastProgressPosition = slot.position; slot.lastProgressAt = now; setWaiting(slot, false, ""); }
                    else if (now - slot.lastProgressAt >= 2000 && slot.wantPlay && (slot.duration <= 0 || slot.position < slot.duration - 250)) setWaiting(slot, true, "buffering");
                }
                emit(slot, "timeupdate"); scheduleTick(slot);
            } catch (RuntimeException exception) { fail(slot); }
        };
        // Removing the pending copy first keeps a single tick chain, even when play is started
        // again.
        worker.removeCallbacks(slot.tick); worker.postDelayed(slot.tick, 250);
    }

    private void setWaiting(Slot slot, boolean waiting, String reason) {
        // An event goes out only when the state or the reason changes and playback is wanted.
        // Clearing the wait emits "playing".
        if (slot.waiting != waiting || !slot.waitReason.equals(reason)) { slot.waiting = waiting; slot.waitReason = reason; if (slot.wantPlay) emit(slot, waiting ? "waiting" : "playing"); }
    }

    private void emit(Slot slot, String type) {
        if (!current(slot)) return;
        JSObject event = new JSObject();
        event.put("request", slot.request);
        event.put("seekRequest", slot.seekRequest);
        event.put("id", slot.id);
        event.put("generation", slot.generation);
        event.put("type", type);
        // Milliseconds become seconds. buffered is a share of the duration, so 40% of 200000 ms is
        // sent as 80 seconds.
        event.put("position", slot.position / 1000d);
        event.put("duration", slot.duration / 1000d);
        event.put("buffered", slot.duration * (slot.buffered / 100d) / 1000d);
        event.put("waiting", slot.waiting);
        event.put("waitReason", slot.waitReason);
        event.put("paused", !slot.playing);
        event.put("ended", slot.ended);
        notifyListeners("state", event);
    }

    private void rejectPlay(Slot slot, String message, String code) {
        if (slot.pendingPlay != null) { slot.pendingPlay.reject(message, code); slot.pendingPlay = null; }
    }

    private void abandonFocus(Slot slot) {
        // Raising the epoch makes the listener of the request being abandoned ignore any later
        // callbacks.
        ++slot.focusEpoch;
        if (focusOwner == slot) focusOwner = null;
        if (slot.focus != null && audioManager != null) try { audioManager.abandonAudioFocusRequest(slot.focus); } catch (RuntimeException ignored) {}
        slot.focus = null; slot.ducked = false;
    }

    private void fail(Slot slot) {
        slot.wantPlay = false; slot.playing = false; slot.waiting = false; slot.waitReason = "";
        rejectPlay(slot, "Audio playback failed", "MEDIA_ERR_DECODE");
        // The error is emitted before releaseSlot, because emit stays silent once the slot has
        // been removed from the map.
        emit(slot, "error"); releaseSlot(slot);
    }

    /**
     * Cancels every pending runnable for the slot, settles the pending play, drops focus, and then
     * releases the player.
     */
    private void releaseSlot(Slot slot) {
        if (slot.timeout != null) worker.removeCallbacks(slot.timeout);
        if (slot.tick != null) worker.removeCallbacks(slot.tick);
        if (slot.seekTimeout != null) worker.removeCallbacks(slot.seekTimeout);
        rejectPlay(slot, "Audio source changed", "AbortError"); abandonFocus(slot);
        slot.wantPlay = false; slot.playing = false;
        if (slot.player != null) try { slot.player.release(); } catch (RuntimeException ignored) {}
        // The two-argument remove deletes the entry only while it still maps to this slot, so a
        // newer slot under the same id stays in place.
        slot.player = null; slots.remove(slot.id, slot);
    }

    @PluginMethod
    public void release(PluginCall call) {
        submit(call, () -> {
            Slot slot = slot(call); if (slot == null) return;
            releaseSlot(slot); call.resolve();
        });
    }

    private void releaseAll() {
        // Iterates over a copy because releaseSlot removes entries from the map.
        for (Slot slot : new ArrayList<>(slots.values())) releaseSlot(slot);
    }

    @Override
    protected void handleOnDestroy() {
        // Set first, so tasks already queued through submit reject their calls and listener
        // callbacks are ignored.
        destroyed = true;
        bridge.removeWebViewListener(pageListener);
        if (receiverRegistered) {
            getContext().unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
        Handler current = worker;
        // Runs on the worker thread after the tasks queued before it. It releases the players,
        // drops any remaining callbacks and lets the thread quit.
        if (current != null) current.post(() -> { releaseAll(); worker.removeCallbacksAndMessages(null); thread.quitSafely(); });
        super.handleOnDestroy();
    }
}
