/*
 * Calls the MediaStoreSaver plugin through the running bridge, each call wrapped in a TestCall,
 * and checks its results against a MediaStoreProvider standing in for the device MediaStore. The
 * provider must be registered before the activity starts, which the field order ensures. Saves
 * come from base64, data URLs or LocalServer downloads; the rows are then read back through the
 * content resolver, while permission dialogs are answered by hand through answerPermissionRequest.
 */
package org.galdanor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreSaverPluginTest {
    /**
     * Small audio payload whose exact bytes and length the saved items are compared against.
     */
    private static final byte[] TUNE = "ID3 a short tune".getBytes();
    /**
     * Extra keys the platform's permission request intent uses for the requested names and the
     * results sent back.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * Field initializers run in declaration order, so the provider is in place when the app starts
     * on the next line.
     */
    private final MediaStoreProvider mediaStore =
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    private final MainActivity activity = AppHost.start().get();
    private final Bridge bridge = activity.getBridge();
    private final ContentResolver resolver = activity.getContentResolver();

    @Test
    public void savesBase64AudioIntoMusicFolder() throws Exception {
        JSObject saved = saveTune("tune.mp3").result();
        // The table starts empty, so the first saved item gets id 1.
        assertEquals("content://media/external/audio/media/1", saved.getString("uri"));
        assertEquals("tune.mp3", saved.getString("fileName"));
        assertEquals(TUNE.length, saved.getInt("size"));
        assertFalse(saved.getBool("reused"));
        assertArrayEquals(TUNE, read(Uri.parse(saved.getString("uri"))));
        // The relative path comes from the audio media type and subDir, and the pending flag ends
        // at 0 once the save finishes.
        assertEquals("Music/Zanplayer/Audio/|0", row(Uri.parse(saved.getString("uri")),
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void saveFileTakesImagesAndDataUrlsAndRejectsMissingInput() throws Exception {
        JSObject image = call("saveFile", new JSObject().put("fileName", "sheet.png").put("mimeType", "image/png")
                .put("data", "data:image/png;base64," + Base64.encodeToString(TUNE, Base64.NO_WRAP))).result();
        Uri uri = Uri.parse(image.getString("uri"));
        // Removing the trailing id leaves the collection URI, which shows the image went into the
        // images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.parse(uri.toString().replaceAll("/\\d+$", "")));
        assertEquals("Pictures/Zanplayer/Sheet/", row(uri, MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(TUNE, read(uri));

        assertEquals("Missing file data", call("saveFile", new JSObject().put("fileName", "a.png")).error);
        // A missing file name and a ".." subdirectory both give the same rejection.
        assertEquals("Invalid file name or directory", call("saveFile", new JSObject().put("data", "AAAA")).error);
        assertEquals("Invalid file name or directory",
                call("saveFile", new JSObject().put("data", "AAAA").put("fileName", "a.png").put("subDir", "..")).error);
    }

    @Test
    public void savesDownloadWithProgressAndReusesIt() throws Exception {
        byte[] song = new byte[40_000];
        try (LocalServer server = new LocalServer("/song.mp3", song)) {
            // The listener call stays open and collects every progress event into its results
            // list.
            TestCall progress = TestCall.send(bridge, "MediaStoreSaver", "addListener",
                    new JSObject().put("eventName", "downloadProgress"));
            JSObject saved = saveUrl(server.url("/song.mp3"), "song.mp3").result();
            assertEquals("song.mp3", saved.getString("fileName"));
            assertEquals(song.length, saved.getInt("size"));
            assertFalse(saved.getBool("reused"));
            assertEquals("audio/mpeg", row(Uri.parse(saved.getString("uri")), MediaStore.MediaColumns.MIME_TYPE));
            JSObject last = progress.result();
            assertEquals("song.mp3", last.getString("fileName"));
            assertEquals(100, last.getInt("percent"));
            assertEquals(song.length, last.getInt("loaded"));
            assertEquals(song.length, last.getInt("total"));
            // More than two events means progress was reported along the way, not only at the end.
            assertTrue(progress.results.size() > 2);

            JSObject reused = saveUrl(server.url("/song.mp3"), "song.mp3").result();
            assertTrue(reused.getBool("reused"));
            assertEquals(saved.getString("uri"), reused.getString("uri"));
            // The second save reuses the stored item without asking the server again.
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void reuseMatchesIdentityAndHttpErrorLeavesNothing() throws Exception {
        try (LocalServer server = new LocalServer("/song.mp3", TUNE)) {
            JSObject first = saveUrl(server.url("/song.mp3"), "Title abc.mp3").result();
            TestCall renamed = call("saveUrl", new JSObject().put("url", server.url("/song.mp3"))
                    .put("fileName", "New Title abc.mp3").put("identitySuffix", "abc.mp3").put("skipExisting", true));
            assertEquals(first.getString("uri"), renamed.result().getString("uri"));
            assertEquals(1, server.requests.get());

            TestCall missing = saveUrl(server.url("/gone.mp3"), "gone.mp3");
            assertEquals("Save failed: HTTP 404", missing.error);
            // The failed download leaves the earlier item as the only row.
            assertEquals(1, count(AUDIO));
        }
    }

    @Test
    public void deletesSavedFileAndTellsItIsGone() {
        String path = saveTune("tune.mp3").result().getString("uri");
        assertTrue(call("existsFile", new JSObject().put("path", path)).result().getBool("exists"));
        assertNull(call("deleteFile", new JSObject().put("path", path)).error);
        assertFalse(call("existsFile", new JSObject().put("path", path)).result().getBool("exists"));
        // The row is gone as well as the file, so existsFile answers false.
        assertEquals(0, count(AUDIO));
    }

    @Test
    public void deleteAndExistsRefuseEmptyOrForeignPaths() {
        assertEquals("Missing path", call("deleteFile", new JSObject().put("path", "")).error);
        assertEquals("Missing path", call("existsFile", new JSObject()).error);

        // Inserted directly into the provider under another folder; the provider records this app
        // as owner, yet the path is refused.
        ContentValues other = new ContentValues();
        other.put(MediaStore.MediaColumns.DISPLAY_NAME, "theirs.mp3");
        other.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/Other/");
        Uri theirs = resolver.insert(AUDIO, other);
        assertEquals("Invalid path", call("deleteFile", new JSObject().put("path", theirs.toString())).error);
        // A plain file path is refused; only content URIs of the app's own items are accepted.
        assertEquals("Invalid path", call("deleteFile", new JSObject().put("path", "/sdcard/Music/x.mp3")).error);
        assertEquals(1, count(AUDIO));
    }

    @Test
    public void listsSavedAudioOnceMediaAudioIsGranted() {
        saveTune("tune.mp3");
        // Saved with the audio media type too, but the listing below returns only tune.mp3.
        saveTune("notes.txt");
        // The startup notification dialog is answered first, so the next dialog found is the one
        // listAudio opens.
        answerPermissionRequest(false);
        TestCall list = TestCall.send(bridge, "MediaStoreSaver", "listAudio", new JSObject());
        // Listing waits on the dialog; granting it reports that only audio read access was asked
        // for.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO), answerPermissionRequest(true));
        JSONArray files = list.await().result().optJSONArray("files");
        assertEquals(1, files.length());
        JSONObject tune = files.optJSONObject(0);
        assertEquals("tune.mp3", tune.optString("fileName"));
        assertEquals("content://media/external/audio/media/1", tune.optString("path"));
        assertEquals(TUNE.length, tune.optInt("size"));
        // updatedAt is in milliseconds and matches the time of the save within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() - tune.optLong("updatedAt")) < 60_000);
    }

    @Test
    public void deniedAudioPermissionRejectsListing() {
        answerPermissionRequest(false);
        TestCall list = TestCall.send(bridge, "MediaStoreSaver", "listAudio", new JSObject());
        // Denying the dialog opened by listAudio makes the call reject.
        answerPermissionRequest(false);
        assertEquals("Audio permission denied", list.await().error);
    }

    private TestCall saveTune(String fileName) {
        return call("saveFile", new JSObject().put("data", Base64.encodeToString(TUNE, Base64.DEFAULT))
                .put("fileName", fileName).put("subDir", "Audio").put("mediaType", "audio"));
    }

    private TestCall saveUrl(String url, String fileName) {
        return call("saveUrl", new JSObject().put("url", url).put("fileName", fileName).put("skipExisting", true));
    }

    private TestCall call(String method, JSObject data) {
        return TestCall.send(bridge, "MediaStoreSaver", method, data).await();
    }

    /** The user answers the permission dialog that is showing; returns what it asked for. */
    private List<String> answerPermissionRequest(boolean grant) {
        // Polls up to 1000 times, 10 ms of looper time each, for the dialog; if none comes, dialog
        // stays null and the next line throws.
        Intent dialog = null;
        for (int tries = 0; dialog == null && tries < 1000; tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            dialog = shadowOf(activity).getNextStartedActivity();
        }
        String[] names = dialog.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The permission is also granted in the shadow application so later permission checks
        // agree with the dialog's answer.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        return Arrays.asList(names);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = resolver.openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    /**
     * Reads the first row and joins the requested columns with '|', such as relative path and
     * pending flag giving "path|0".
     */
    private String row(Uri uri, String... columns) {
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            cursor.moveToFirst();
            StringBuilder values = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < columns.length; i++) values.append('|').append(cursor.getString(i));
            return values.toString();
        }
    }

    private int count(Uri collection) {
        // A null projection and selection count every row in the collection.
        try (Cursor cursor = resolver.query(collection, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
