/*
 * Saves base64 payloads or HTTP downloads into shared Music or Pictures folders, and checks,
 * deletes and lists the saved files for a Capacitor web layer. Each plugin method checks its input
 * or asks for a runtime permission, then hands the work to one of two static pools: a one-thread
 * pool for saves, and a four-thread pool for deletes, existence checks and audio listing. On
 * Android 10 and later a save inserts a pending MediaStore row that SaveTarget publishes on
 * commit. Older versions write a temporary .part file that is renamed into place. Before any
 * write, reuseExisting may return an earlier complete copy whose name matches, and an uncommitted
 * SaveTarget removes its partial row or file when closed.
 */
package org.galdanor.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The aliases here are the keys that hasPermission, requestPermissionForAlias and
 * getPermissionState use: "storage" is requested only below Android 10, and listAudio picks one of
 * the two audio aliases by API level.
 */
@CapacitorPlugin(
        name = "MediaStoreSaver",
        permissions = {
                @Permission(alias = "storage", strings = { "android.permission.WRITE_EXTERNAL_STORAGE" }),
                @Permission(alias = "legacyAudio", strings = { "android.permission.READ_EXTERNAL_STORAGE" }),
                @Permission(alias = "mediaAudio", strings = { "android.permission.READ_MEDIA_AUDIO" })
        }
)
public class MediaStoreSaverPlugin extends Plugin {

    private static final String TAG = "MediaStoreSaver";
    private static final String BASE_PICTURES_DIR = Environment.DIRECTORY_PICTURES;
    private static final String BASE_MUSIC_DIR = Environment.DIRECTORY_MUSIC;
    // Folder name placed under both public base directories; relativeDirectory, legacyDirectory,
    // insideAppDirectories, insideAppCollections and handleListAudio must all agree on it.
    private static final String BASE_DIR = "Zanplayer";

    // Builds a fixed-size pool with a bounded queue. Core threads may time out, so an idle pool
    // holds no threads after 30 seconds. Once every thread is busy and the queue is full, execute
    // throws RejectedExecutionException, which submit reports as BUSY.
    private static ThreadPoolExecutor executor(int threads, int queue) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queue));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // Saves run one at a time: at most one running plus 8 queued are accepted, so a tenth
    // concurrent save is rejected as busy.
    private static final ThreadPoolExecutor SAVES = executor(1, 8);
    // Deletes, existence checks and listings share 4 threads and 256 queued slots, so up to 260
    // can be in flight before rejection.
    private static final ThreadPoolExecutor QUERIES = executor(4, 256);

    // Every handler settles the call itself; this wrapper only turns failures that escape the
    // handler into rejections, so a call is never left unanswered when the work throws an
    // Exception or runs out of memory.
    private void submit(final ThreadPoolExecutor pool, final PluginCall call, final Runnable work) {
        try {
            pool.execute(() -> {
                try {
                    work.run();
                } catch (OutOfMemoryError error) {
                    call.reject("Insufficient memory; please retry", "OUT_OF_MEMORY");
                } catch (Exception error) {
                    call.reject("File operation failed: " + error.getMessage(), error);
                }
            });
        } catch (RejectedExecutionException error) {
            // The queue is full and all threads are busy, so the work never ran and the caller may
            // retry.
            call.reject("File operations are busy; please retry", "BUSY");
        } catch (OutOfMemoryError error) {
            // Memory ran out while queuing the task or starting a pool thread, before the work
            // began.
            call.reject("Insufficient memory; please retry", "OUT_OF_MEMORY");
        }
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        // Below Android 10 the save writes straight into a public directory, so write permission
        // is needed first. saveCall must come before the request so that the call is still
        // retrievable when storagePermsCallback fires.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasPermission("storage")) {
            saveCall(call);
            requestPermissionForAlias("storage", call, "storagePermsCallback");
            return;
        }
        submit(SAVES, call, () -> handleSave(call));
    }

    @PluginMethod
    public void saveUrl(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasPermission("storage")) {
            saveCall(call);
            requestPermissionForAlias("storage", call, "storagePermsCallback");
            return;
        }
        submit(SAVES, call, () -> handleSaveUrl(call));
    }

    @PluginMethod
    public void deleteFile(PluginCall call) {
        // The path is checked here, before queuing, so a missing path never takes a pool slot.
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("Missing path");
            return;
        }
        submit(QUERIES, call, () -> handleDelete(call, path));
    }

    @PluginMethod
    public void existsFile(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("Missing path");
            return;
        }
        submit(QUERIES, call, () -> handleExists(call, path));
    }

    @PluginMethod
    public void listAudio(PluginCall call) {
        // Android 13 and later use the media-specific audio permission; earlier versions use the
        // general external read permission.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? "mediaAudio" : "legacyAudio";
        if (!hasPermission(alias)) {
            saveCall(call);
            requestPermissionForAlias(alias, call, "audioListPermsCallback");
            return;
        }
        submit(QUERIES, call, () -> handleListAudio(call));
    }

    @PermissionCallback
    private void storagePermsCallback(PluginCall call) {
        // saveFile and saveUrl share this callback, so the kind of save is told apart by a
        // non-empty "url" option: a call carrying a url is routed to the download path.
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            String url = call.getString("url");
            if (url != null && !url.isEmpty()) {
                submit(SAVES, call, () -> handleSaveUrl(call));
            } else {
                submit(SAVES, call, () -> handleSave(call));
            }
        } else {
            call.reject("Storage permission denied");
        }
    }

    @PermissionCallback
    private void audioListPermsCallback(PluginCall call) {
        // Must pick the same alias as listAudio so that the state checked here is the one that was
        // requested.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? "mediaAudio" : "legacyAudio";
        if (getPermissionState(alias) == PermissionState.GRANTED) {
            submit(QUERIES, call, () -> handleListAudio(call));
        } else {
            call.reject("Audio permission denied");
        }
    }

    private Uri collection(boolean audio) {
        return audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    // Produces the RELATIVE_PATH form, e.g. audio with subDir "Audio" gives
    // "Music/<BASE_DIR>/Audio/". The trailing slash keeps it identical between the insert in
    // SaveTarget and the equality match in reuseExisting.
    private String relativeDirectory(boolean audio, String subDir) {
        return (audio ? BASE_MUSIC_DIR : BASE_PICTURES_DIR) + "/" + BASE_DIR + "/" + subDir + "/";
    }

    @SuppressWarnings("deprecation")
    private File legacyDirectory(boolean audio, String subDir) {
        return new File(Environment.getExternalStoragePublicDirectory(
                audio ? BASE_MUSIC_DIR : BASE_PICTURES_DIR), BASE_DIR + "/" + subDir);
    }

    // String.valueOf turns a null message into "null", which contains none of the keywords, so a
    // missing message counts as not a permission failure.
    private boolean isPermissionFailure(FileNotFoundException error) {
        String message = String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);
        return message.contains("permission") || message.contains("eacces") || message.contains("eperm");
    }

    // Returns the byte size of a content item, or -1 when it cannot be opened for a reason other
    // than permission. Permission failures are rethrown, so existence checks and reuse fail loudly
    // instead of reporting a file as absent. A size of 0 is returned as is; callers treat only
    // values above 0 as present.
    private long readableSize(Uri uri) throws Exception {
        try (ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(uri, "r")) {
            if (descriptor == null) throw new IOException("Unable to open media file");
            long size = descriptor.getStatSize();
            if (size < 0) throw new IOException("Unable to determine media file size");
            return size;
        } catch (FileNotFoundException error) {
            if (isPermissionFailure(error)) throw error;
            return -1;
        }
    }

    // Os.stat follows symbolic links. A directory or other non-regular entry gives 0. A regular
    // file that cannot be read throws SecurityException. ENOENT or ENOTDIR gives -1, and any other
    // errno is rethrown.
    private long readableSize(File file) throws Exception {
        try {
            android.system.StructStat status = android.system.Os.stat(file.getAbsolutePath());
            if (!android.system.OsConstants.S_ISREG(status.st_mode)) {
                return 0;
            }
            if (!file.canRead()) throw new SecurityException("File read permission denied");
            return status.st_size;
        } catch (android.system.ErrnoException error) {
            if (error.errno == android.system.OsConstants.ENOENT
                    || error.errno == android.system.OsConstants.ENOTDIR) return -1;
            throw error;
        }
    }

    // Content saves report a "uri" key and file saves a "path" key, so file must be non-null
    // whenever uri is null.
    private JSObject fileResult(Uri uri, File file, boolean reused, String fileName, long size) {
        JSObject result = new JSObject();
        result.put(uri != null ? "uri" : "path", uri != null ? uri.toString() : file.getAbsolutePath());
        result.put("fileName", fileName);
        result.put("size", size);
        result.put("reused", reused);
        return result;
    }

    // Builds the regex that names a matching earlier copy, with an optional " (N)" before the
    // extension. Example: fileName "song.mp3" with no suffix gives song + optional " (digits)" +
    // ".mp3", which matches "song.mp3" and "song (2).mp3" but not "song (a).mp3". With
    // identitySuffix "abc.mp3" the pattern starts with ".*", so "Title abc.mp3" and "Other abc
    // (3).mp3" both match. DOTALL lets the wildcard span line breaks in display names.
    private Pattern destinationPattern(String fileName, String identitySuffix) throws Exception {
        boolean hasSuffix = identitySuffix != null;
        String prefix = hasSuffix ? identitySuffix : fileName;
        // The suffix must end the requested name, and an empty prefix (an empty identitySuffix) is
        // refused. A name without a dot, e.g. "readme", gets an empty extension.
        if (prefix.isEmpty() || !fileName.endsWith(prefix)) throw new Exception("Invalid file identity");
        int dot = prefix.lastIndexOf('.');
        String stem = dot < 0 ? prefix : prefix.substring(0, dot);
        String extension = dot < 0 ? "" : prefix.substring(dot);
        String wildcard = hasSuffix ? ".*" : "";
        return Pattern.compile(wildcard + Pattern.quote(stem) + "(?: \\(\\d+\\))?"
                + Pattern.quote(extension), Pattern.DOTALL);
    }

    // Returns null unless skipExisting is true. Otherwise it returns a result for the newest
    // complete copy that matches destinationPattern in the target folder, with reused set to true.
    // On Android 10 and later it also deletes leftover rows owned by this package: pending rows
    // from interrupted saves and rows whose size reads as zero or missing.
    private JSObject reuseExisting(PluginCall call, String fileName, String subDir, boolean audio) throws Exception {
        if (!Boolean.TRUE.equals(call.getBoolean("skipExisting", false))) return null;
        Pattern pattern = destinationPattern(fileName, call.getString("identitySuffix"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContext().getContentResolver();
            // Pending rows are normally hidden from queries; including them lets this loop find
            // rows left pending by an interrupted save.
            Uri source = MediaStore.setIncludePending(collection(audio));
            String[] columns = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.OWNER_PACKAGE_NAME };
            JSObject result = null;
            List<Uri> abandoned = new ArrayList<>();
            try (Cursor cursor = resolver.query(source, columns,
                    MediaStore.MediaColumns.RELATIVE_PATH + " = ?", new String[] { relativeDirectory(audio, subDir) },
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                // Rows arrive newest first, so the first complete match wins and the loop stops
                // there; rows after it are not inspected or cleaned.
                while (cursor != null && cursor.moveToNext()) {
                    String displayName = cursor.getString(1);
                    if (displayName == null || !pattern.matcher(displayName).matches()) continue;
                    Uri uri = ContentUris.withAppendedId(collection(audio), cursor.getLong(0));
                    boolean owned = getContext().getPackageName().equals(cursor.getString(3));
                    // Pending rows are never reused. Only this package's own pending rows are
                    // queued for deletion; other packages' rows are left alone.
                    if (cursor.getInt(2) != 0) { if (owned) abandoned.add(uri); continue; }
                    // A permission failure thrown here aborts the whole save rather than skipping
                    // the row.
                    long size = readableSize(uri);
                    if (size > 0) { result = fileResult(uri, null, true, displayName, size); break; }
                    if (owned) abandoned.add(uri);
                }
            }
            // Deletion runs after the cursor is closed. A failed deletion fails the save only when
            // nothing is being reused; when a complete copy was found it is just logged.
            for (Uri uri : abandoned) {
                try { resolver.delete(MediaStore.setIncludePending(uri), null, null); }
                catch (Exception error) {
                    if (result == null) throw error;
                    Log.w(TAG, "Reusing complete file; abandoned row cleanup unavailable", error);
                }
            }
            return result;
        }

        File directory = legacyDirectory(audio, subDir);
        // listFiles returns null both for a missing directory and for one that cannot be read, so
        // exists() tells them apart: a missing directory simply means there is nothing to reuse.
        File[] candidates = directory.listFiles((ignored, name) -> pattern.matcher(name).matches());
        if (candidates == null) {
            if (directory.exists()) throw new IOException("Unable to read download directory");
            return null;
        }
        File newest = null;
        long newestSize = 0;
        for (File candidate : candidates) {
            long size = readableSize(candidate);
            // Only files with readable bytes count. The comparison is strict, so among equal
            // timestamps the first one listed is kept.
            if (size > 0 && (newest == null || candidate.lastModified() > newest.lastModified())) {
                newest = candidate;
                newestSize = size;
            }
        }
        return newest == null ? null : fileResult(null, newest, true, newest.getName(), newestSize);
    }

    // Rejects the call itself and returns false, so callers must stop when it fails. Names may not
    // contain either slash, and subDir may not be null, contain a slash or be "..".
    private boolean validDestination(PluginCall call, String fileName, String subDir) {
        if (fileName == null || fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")
                || subDir == null || subDir.contains("/") || subDir.contains("\\") || subDir.equals("..")) {
            call.reject("Invalid file name or directory");
            return false;
        }
        return true;
    }

    // Defaults: no mimeType (MediaStore then gives the collection's own type), subDir "Sheet",
    // mediaType image. The data check comes before the reuse lookup, so a payload is required even
    // when an existing copy ends up being returned; decoding comes after, so a reused copy skips
    // the decode.
    private void handleSave(PluginCall call) {
        String dataStr = call.getString("data");
        String fileName = call.getString("fileName");
        String mimeType = call.getString("mimeType");
        String subDir = call.getString("subDir", "Sheet");
        boolean audio = "audio".equalsIgnoreCase(call.getString("mediaType", "image"));
        if (!validDestination(call, fileName, subDir)) return;
        if (dataStr == null || dataStr.isEmpty()) {
            call.reject("Missing file data");
            return;
        }

        try {
            JSObject reused = reuseExisting(call, fileName, subDir, audio);
            if (reused != null) {
                call.resolve(reused);
                return;
            }

            byte[] data = decodeBase64(dataStr);
            // Decoding the whole payload in memory can run out of memory; that error is not caught
            // here and reaches submit's OUT_OF_MEMORY handler.
            if (data.length == 0) throw new Exception("Empty file data");

            JSObject result;
            // commit runs inside the try-with-resources so that close sees committed set; if the
            // write throws, close removes the partial row or temporary file.
            try (SaveTarget target = new SaveTarget(fileName, mimeType, subDir, audio)) {
                target.output.write(data);
                result = target.commit(data.length);
            }
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Save failed: " + e.getMessage(), e);
        }
    }

    // Same flow as handleSave, but the defaults are subDir "Audio" and mediaType audio, and the
    // bytes are streamed from the URL instead of decoded.
    private void handleSaveUrl(PluginCall call) {
        String urlStr = call.getString("url");
        String fileName = call.getString("fileName");
        String mimeType = call.getString("mimeType");
        String subDir = call.getString("subDir", "Audio");
        boolean audio = "audio".equalsIgnoreCase(call.getString("mediaType", "audio"));
        if (!validDestination(call, fileName, subDir)) return;
        if (urlStr == null || urlStr.isEmpty()) {
            call.reject("Missing url");
            return;
        }

        HttpURLConnection connection = null;
        try {
            // The reuse lookup runs before any connection is opened, so nothing is downloaded when
            // a complete copy already exists.
            JSObject reused = reuseExisting(call, fileName, subDir, audio);
            if (reused != null) {
                call.resolve(reused);
                return;
            }

            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(60_000);
            // Asking for identity encoding keeps the Content-Length header comparable with the
            // number of bytes read from the stream, which the completeness check below relies on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, fails the save before a target
            // is created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + responseCode);
            }

            // This is -1 when the server sends no length.
            long totalBytes = connection.getContentLengthLong();
            JSObject result;

            try (SaveTarget target = new SaveTarget(fileName, mimeType, subDir, audio)) {
                long downloaded = 0;
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    int lastPercent = -1;
                    while ((read = input.read(buffer)) != -1) {
                        target.output.write(buffer, 0, read);
                        downloaded += read;
                        // Progress is sent only when the whole percent changes. Example: with a
                        // total of 1,000,000 bytes, 8,192 bytes give 0 and 10,000 bytes give 1, so
                        // at most 101 events are sent. With an unknown total the percent stays 0,
                        // so only the first chunk sends an event.
                        int percent = totalBytes > 0 ? (int) Math.min(100, downloaded * 100 / totalBytes) : 0;
                        if (percent != lastPercent) {
                            JSObject progress = new JSObject();
                            progress.put("fileName", fileName);
                            progress.put("loaded", downloaded);
                            progress.put("total", totalBytes);
                            progress.put("percent", percent);
                            notifyListeners("downloadProgress", progress);
                            lastPercent = percent;
                        }
                    }
                }
                // && binds tighter than ||: the check fails on zero bytes, or on a known length
                // that differs from the bytes read. Example: total 5000 with 4096 read fails; with
                // a total of -1, any non-zero count passes.
                if (downloaded == 0 || totalBytes >= 0 && downloaded != totalBytes) {
                    throw new Exception("Incomplete download");
                }
                result = target.commit(downloaded);
            }
            call.resolve(result);
        } catch (Exception e) {
            Log.w(TAG, "saveUrl failed", e);
            call.reject("Save failed: " + e.getMessage(), e);
        } finally {
            // The connection is released on every path, including a reuse or an error; it is null
            // if the code returned before opening it.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Owns one save destination: either a pending MediaStore row or a temporary file, plus the
    // output stream into it. Construct it, write to output, call commit once, and always close it.
    // Until commit sets committed, close deletes whatever was created.
    private final class SaveTarget implements AutoCloseable {
        private final String mimeType;
        private final String requestedName;
        private Uri uri;
        private OutputStream output;
        private File destination;
        private File temporary;
        private boolean committed;

        SaveTarget(String fileName, String mimeType, String subDir, boolean audio) throws Exception {
            this.mimeType = mimeType;
            this.requestedName = fileName;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDirectory(audio, subDir));
                    // A pending row stays hidden from other apps until commit clears the flag.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    uri = getContext().getContentResolver().insert(collection(audio), values);
                    if (uri == null) throw new Exception("Failed to create MediaStore item");
                    output = getContext().getContentResolver().openOutputStream(uri);
                    if (output == null) throw new Exception("Failed to open output stream");
                    return;
                }

                File directory = legacyDirectory(audio, subDir);
                if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("Failed to create directory");
                destination = new File(directory, fileName);
                // The package name in the marker limits cleanup to this package's temporary files.
                // Saves run one at a time on SAVES, so no other save from this process is writing
                // a .part file here during the cleanup.
                String marker = ".download-" + getContext().getPackageName() + "-";
                File[] abandoned = directory.listFiles((ignored, name) ->
                        name.startsWith(marker) && name.endsWith(".part"));
                if (abandoned != null) {
                    for (File file : abandoned) {
                        if (!file.delete()) Log.w(TAG, "Unable to remove abandoned temporary file");
                    }
                }
                // createTempFile adds a unique middle part, so the name starts with the marker and
                // ends with ".part" and is matched by the cleanup above on a later save.
                temporary = File.createTempFile(marker, ".part", directory);
                output = new FileOutputStream(temporary);
            } catch (Exception | OutOfMemoryError error) {
                close();
                throw error;
            }
        }

        /**
         * Closing the output first makes sure every byte is written before the row is published or
         * the file renamed; setting it to null stops close from closing it again.
         */
        JSObject commit(long size) throws Exception {
            output.close();
            output = null;
            if (uri != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // If no row was updated, this throws while committed is still false, so the
                // closing try-with-resources deletes the row.
                if (getContext().getContentResolver().update(uri, values, null, null) <= 0) {
                    throw new Exception("Failed to finalize MediaStore item");
                }
            } else {
                // Os.rename replaces an existing file of the same name and throws ErrnoException
                // on failure, which leaves the temporary file for close to delete.
                android.system.Os.rename(temporary.getAbsolutePath(), destination.getAbsolutePath());
            }
            // From here on, close keeps the saved item; a failed media scan or name lookup below
            // is only logged and does not fail the save.
            committed = true;
            String fileName = requestedName;
            if (destination != null) {
                try {
                    MediaScannerConnection.scanFile(getContext(), new String[] { destination.getAbsolutePath() },
                            new String[] { mimeType }, null);
                } catch (Exception error) {
                    Log.w(TAG, "File saved; media scan unavailable", error);
                }
            } else {
                // Read back the display name MediaStore assigned to the item.
                try (Cursor cursor = getContext().getContentResolver().query(uri,
                        new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
                    // The returned name can differ from requestedName, which is why
                    // destinationPattern accepts a " (N)" form.
                    if (cursor != null && cursor.moveToFirst()) fileName = cursor.getString(0);
                } catch (Exception error) {
                    Log.w(TAG, "File saved; display name unavailable", error);
                }
            }
            return fileResult(uri, destination, false, fileName, size);
        }

        @Override
        public void close() {
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            if (committed) return;
            try {
                if (uri != null) getContext().getContentResolver().delete(uri, null, null);
            } catch (Exception error) {
                Log.w(TAG, "Unable to remove unfinished media", error);
            }
            if (temporary != null && temporary.exists() && !temporary.delete()) {
                Log.w(TAG, "Unable to remove unfinished file");
            }
        }
    }

    // Everything up to and including the first comma is dropped, so a data-URL header such as
    // "data:image/png;base64," is removed, while a bare payload with no comma is decoded whole.
    // Malformed input throws IllegalArgumentException, which handleSave catches as a save failure.
    private byte[] decodeBase64(String dataStr) {
        String trimmed = dataStr.trim();
        int comma = trimmed.indexOf(",");
        if (comma >= 0) {
            trimmed = trimmed.substring(comma + 1);
        }
        return Base64.decode(trimmed.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @SuppressWarnings("deprecation")
    private boolean insideAppDirectories(File file) throws IOException {
        String path = file.getCanonicalPath();
        for (String base : new String[] { BASE_MUSIC_DIR, BASE_PICTURES_DIR }) {
            String root = new File(Environment.getExternalStoragePublicDirectory(base), BASE_DIR).getCanonicalPath();
            if (path.startsWith(root + File.separator)) return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private boolean insideAppCollections(Uri uri) throws IOException {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) return false;
        boolean relative = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String column = relative ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA;
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return false;
            String value = cursor.getString(0);
            if (value == null) return false;
            if (!relative) return insideAppDirectories(new File(value));
            return value.startsWith(BASE_MUSIC_DIR + "/" + BASE_DIR + "/")
                    || value.startsWith(BASE_PICTURES_DIR + "/" + BASE_DIR + "/");
        }
    }

    // Both branches refuse anything outside the BASE_DIR folders before deleting. A content URI
    // that deletes no rows is a failure, whereas a file path that is already gone counts as
    // success.
    private void handleDelete(PluginCall call, String path) {
        try {
            if (path.startsWith("content://")) {
                Uri uri = Uri.parse(path);
                if (!insideAppCollections(uri)) {
                    call.reject("Invalid path");
                    return;
                }
                int rows = getContext().getContentResolver().delete(uri, null, null);
                if (rows <= 0) {
                    call.reject("Delete failed");
                    return;
                }
                call.resolve();
                return;
            }

            String filePath = path;
            if (filePath.startsWith("file://")) {
                filePath = Uri.parse(filePath).getPath();
            }

            File file = new File(filePath);
            if (!insideAppDirectories(file)) {
                call.reject("Invalid path");
                return;
            }
            // Checked after the directory test, so deleting the same file twice resolves, but a
            // path outside the folders is still rejected.
            if (!file.exists()) {
                call.resolve();
                return;
            }
            if (!file.delete()) {
                call.reject("Delete failed");
                return;
            }

            // A scan of the now-missing path lets the media index drop its stale entry.
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{file.getAbsolutePath()},
                    null,
                    null);
            call.resolve();
        } catch (Exception e) {
            call.reject("Delete failed: " + e.getMessage(), e);
        }
    }

    // "exists" is true only when more than zero bytes can be read: empty files and directories (0)
    // and missing items (-1) give false, while permission failures reject the call.
    private void handleExists(PluginCall call, String path) {
        try {
            long readableBytes;
            if (path.startsWith("content://")) {
                readableBytes = readableSize(Uri.parse(path));
            } else {
                String filePath = path;
                if (filePath.startsWith("file://")) {
                    filePath = Uri.parse(filePath).getPath();
                }
                readableBytes = readableSize(new File(filePath));
            }
            JSObject result = new JSObject();
            result.put("exists", readableBytes > 0);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Exists check failed: " + e.getMessage(), e);
        }
    }

    // Lists only non-empty .mp3 files in the fixed "Audio" subfolder of the BASE_DIR music folder.
    // Each entry has fileName, path, size and updatedAt in milliseconds.
    private void handleListAudio(PluginCall call) {
        try {
            JSArray files = new JSArray();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String relativeDir = BASE_MUSIC_DIR + "/" + BASE_DIR + "/Audio/";
                String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED
                };
                // Pending and empty rows are filtered out in the query itself. SQLite LIKE ignores
                // ASCII case, matching the lower-casing on the older-version branch.
                String selection = MediaStore.Audio.Media.RELATIVE_PATH + " = ? AND "
                        + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ? AND "
                        + MediaStore.Audio.Media.IS_PENDING + " = 0 AND "
                        + MediaStore.Audio.Media.SIZE + " > 0";
                String[] args = { relativeDir, "%.mp3" };
                String sort = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
                try (Cursor cursor = getContext().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, args, sort)) {
                    // A null cursor yields an empty list rather than an error.
                    if (cursor != null) {
                        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                        int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                        int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
                        while (cursor.moveToNext()) {
                            JSObject file = new JSObject();
                            file.put("fileName", cursor.getString(nameIndex));
                            Uri uri = ContentUris.withAppendedId(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getLong(idIndex));
                            file.put("path", uri.toString());
                            file.put("size", cursor.getLong(sizeIndex));
                            // DATE_MODIFIED is in seconds, so it is scaled to milliseconds to
                            // match lastModified on the older-version branch.
                            file.put("updatedAt", cursor.getLong(dateIndex) * 1000);
                            files.put(file);
                        }
                    }
                }
            } else {
                @SuppressWarnings("deprecation")
                File publicMusic = Environment.getExternalStoragePublicDirectory(BASE_MUSIC_DIR);
                File appMusic = new File(publicMusic, BASE_DIR + "/Audio");
                // listFiles returns null when the folder is missing or unreadable, which gives an
                // empty list below.
                File[] found = appMusic.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
                if (found != null) {
                    for (File file : found) {
                        // Matching the MediaStore query, subfolders and empty files are skipped.
                        if (!file.isFile() || file.length() == 0) continue;
                        JSObject item = new JSObject();
                        item.put("fileName", file.getName());
                        item.put("path", file.getAbsolutePath());
                        item.put("size", file.length());
                        item.put("updatedAt", file.lastModified());
                        files.put(item);
                    }
                }
            }

            JSObject result = new JSObject();
            result.put("files", files);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("List audio failed: " + e.getMessage(), e);
        }
    }
}
