/*
 * Drives the TrackAudio plugin through the Capacitor bridge of a Robolectric host activity,
 * checking both call replies and the state events it emits. Each test sends calls tagged with a
 * track id and generation through track(). await() then runs the main looper until a matching
 * event shows up in the results of the listener registered among the fields. Robolectric's shadow
 * media players are captured as they are created, so tests can check player state, volume and
 * audio focus directly. The constructor registers fake media per URI before any call can create a
 * player.
 */
package org.galdanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackAudioPluginTest {
    private final ActivityController<MainActivity> app = AppHost.start();
    private final Bridge bridge = app.get().getBridge();
    private final AudioManager audio = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Filled in creation order by the create listener, so players.get(0) is the first player the
     * plugin made.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Registered as a field, so every state event emitted during the test collects in
     * state.results, which event() scans.
     */
    private final TestCall state = TestCall.send(bridge, "TrackAudio", "addListener", new JSObject().put("eventName", "state"));

    public TrackAudioPluginTest() {
        // The create listener is static shadow state; setting it here routes each new player's
        // shadow into players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A fake 6000 ms length for this file URI, which the canplay event reports as a duration
        // of 6.0 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.get(), Uri.parse("file:///music/tune.mp3")),
                new MediaInfo(6000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.get(), Uri.parse("http://localhost/a.mp3")),
                new MediaInfo(9000, 0));
        // Setting this source throws IOException, which the plugin reports as
        // MEDIA_ERR_SRC_NOT_SUPPORTED; the plain path /music/bad.mp3 used below reaches this URI.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.get(), Uri.parse("file:///music/bad.mp3")),
                new IOException("unsupported"));
    }

    @Test
    public void playsPausesSeeksAndReleasesTrackWithStateEvents() throws Exception {
        assertNull(track("loadSource", "a", 1, "src", "file:///music/tune.mp3", "volume", 0.5).error);
        assertEquals(6.0, await("canplay").getDouble("duration"), 0);
        ShadowMediaPlayer player = players.get(0);
        // The volume 0.5 passed to loadSource lands on the player.
        assertEquals(0.5f, player.getLeftVolume(), 0);

        assertNotNull(track("play", "a", 1, "request", 1).result());
        assertEquals(false, await("play").getBool("paused"));
        assertEquals(State.STARTED, player.getState());
        // Playing requests audio focus, and pausing abandons it.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        assertNotNull(track("pause", "a", 1, "request", 2).result());
        // The pause event echoes the request number sent with the call.
        assertEquals(2, await("pause").getInt("request"));
        assertEquals(State.PAUSED, player.getState());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());

        track("seek", "a", 1, "position", 3.5, "seekRequest", 1);
        assertEquals(3.5, await("seeked").getDouble("position"), 0);

        track("volume", "a", 1, "volume", 0.8, "muted", true);
        // Muted wins over the 0.8 level, so the player's volume is zero.
        assertEquals(0f, player.getLeftVolume(), 0);

        assertNotNull(track("release", "a", 1).result());
        assertEquals(State.END, player.getState());
    }

    @Test
    public void staleUnknownExtraAndBadSourcesAreRefused() {
        track("loadSource", "a", 2, "src", "http://localhost/a.mp3");
        await("canplay");
        // Generation 1 is older than the loaded 2, so play is refused; unknown id x and a repeat
        // load at the same generation are refused too, and the player is left PREPARED.
        assertEquals("AbortError", track("play", "a", 1).code);
        assertEquals("AbortError", track("play", "x", 2).code);
        assertEquals("AbortError", track("loadSource", "a", 2).code);
        assertEquals(State.PREPARED, players.get(0).getState());

        track("loadSource", "b", 0);
        track("loadSource", "c", 0);
        track("loadSource", "d", 0);
        // With a, b, c and d loaded, a fifth id e is refused.
        assertEquals("Too many audio players", track("loadSource", "e", 0).error);

        assertEquals("MEDIA_ERR_SRC_NOT_SUPPORTED", track("loadSource", "b", 1, "src", "/music/bad.mp3").code);
        assertEquals("b", await("error").getString("id"));
        // After its source fails, b has nothing playable, so play aborts.
        assertEquals("AbortError", track("play", "b", 1).code);
    }

    @Test
    public void noisyAudioPausesAndPageStartOrDestroyReleases() {
        track("loadSource", "a", 1, "src", "/music/tune.mp3");
        track("play", "a", 1);
        await("play");
        // setPackage limits the broadcast to this app's receivers.
        app.get().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(app.get().getPackageName()));
        assertEquals(true, await("interrupted").getBool("paused"));
        assertEquals(State.PAUSED, players.get(0).getState());

        // Finishing a page load and loading the server URL again starts a new page, which releases
        // the player; the old id then refuses play.
        shadowOf(bridge.getWebView()).performSuccessfulPageLoadClientCallbacks();
        bridge.getWebView().loadUrl(bridge.getServerUrl());
        awaitState(players.get(0), State.END);
        assertEquals("AbortError", track("play", "a", 1).code);

        // A newer generation for the same id gets a fresh player, players.get(1).
        track("loadSource", "a", 2, "src", "/music/tune.mp3");
        await("canplay");
        app.pause().stop().destroy();
        awaitState(players.get(1), State.END);
    }

    /** Sends a call for one track, with the other options as name, value pairs. */
    private TestCall track(String method, String id, int generation, Object... options) {
        JSObject data = new JSObject().put("id", id).put("generation", generation);
        // Options are read as name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < options.length; i += 2) data.put((String) options[i], options[i + 1]);
        return call(method, data);
    }

    private JSObject await(String type) {
        TestCall.runMainLooperUntil(() -> event(type) != null);
        JSObject event = event(type);
        // Checked again after looping, so a missing event fails with the type named.
        if (event == null) throw new AssertionError("no " + type + " event");
        return event;
    }

    private JSObject event(String type) {
        // Returns the earliest event of that type, so later events of the same type are never seen
        // here.
        for (JSObject event : state.results) if (type.equals(event.getString("type"))) return event;
        return null;
    }

    private static void awaitState(ShadowMediaPlayer player, State expected) {
        TestCall.runMainLooperUntil(() -> player.getState() == expected);
        assertEquals(expected, player.getState());
    }

    private TestCall call(String method, JSObject data) {
        return TestCall.send(bridge, "TrackAudio", method, data).await();
    }
}
