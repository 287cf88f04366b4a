/*
 * Drives the page-facing JavaScript interface of a running MainActivity under Robolectric and
 * checks what it does: navigation bar colour, update downloads into the cache, installs through a
 * content URI, and file checks. Each test calls the interface object directly, as page script
 * would. Download and install outcomes come back only as scripts the app evaluates in the WebView;
 * RecordingWebView stores them and apkEvents parses them with APK_EVENT into status, percent, path
 * and message. Results are visible only after the main looper has run, and awaitApkEvents clears
 * the stored scripts so each download is judged by its own events.
 */
package org.galdanor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AndroidBridgeTest {
    /**
     * Captures the four detail fields of one download event script, in order: status, percent,
     * path and message; scripts for other events do not match and are skipped.
     */
    private static final Pattern APK_EVENT = Pattern.compile(
            "'android-apk-download',\\{detail:\\{status:'(\\w+)',percent:(\\d+),path:'([^']*)',message:'([^']*)'");
    /**
     * All-zero update body; the download test compares the saved file to it byte for byte.
     */
    private static final byte[] APK = new byte[50_000];

    private MainActivity activity;
    private MainActivity.WebAppInterface page;

    @Before
    public void startApp() {
        // SCRIPTS is static, so scripts from an earlier test would otherwise show up as events
        // here.
        RecordingWebView.SCRIPTS.clear();
        activity = AppHost.start().get();
        // Drops activities started during startup, so getNextStartedActivity later returns only
        // what the interface starts.
        shadowOf(activity).clearNextStartedActivities();
        // The object the app registered under the name "AndroidBridge"; calling it stands in for
        // page JavaScript.
        page = (MainActivity.WebAppInterface)
                shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidBridge");
    }

    @Test
    public void pageSetsNavigationBarColour() {
        page.setNavigationBarColor("#112233");
        // The colour is applied through the main looper, so nothing changes until its queue is
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        // Six hex digits carry no alpha, so the result is opaque: 0xFF112233.
        assertEquals(0xFF112233, activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void navigationBarColourTakesAlphaAndIgnoresMalformed() {
        // Eight digits give alpha 0x80; the five-digit and non-hex values that follow are ignored,
        // so the last valid colour stays.
        page.setNavigationBarColor("#80112233");
        page.setNavigationBarColor("#12345");
        page.setNavigationBarColor("blue-ish");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x80112233, activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void downloadsUpdateIntoCacheWithEvents() throws Exception {
        try (LocalServer server = new LocalServer("/app.apk", APK)) {
            // The requested name is turned into a file name: the colon becomes an underscore and
            // ".apk" is appended, giving the file checked below.
            page.startApkDownload(server.url("/app.apk"), "Zan:Player 2");
            List<String[]> events = awaitApkEvents();
            File saved = new File(activity.getCacheDir(), "updates/Zan_Player 2.apk");
            assertEquals("started", events.get(0)[0]);
            assertEquals("progress", events.get(1)[0]);
            // The event before the last is a progress event at 100 percent, reported before
            // completion.
            assertEquals("100", events.get(events.size() - 2)[1]);
            // A completed event carries the saved file's absolute path and an empty message.
            assertArrayEquals(new String[] { "completed", "100", saved.getAbsolutePath(), "" },
                    events.get(events.size() - 1));
            assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void downloadErrorsAndDefaultName() throws Exception {
        // An empty address fails at once with an error event at 0 percent and an empty path.
        page.startApkDownload("", "x");
        assertArrayEquals(new String[] { "error", "0", "", "下载地址无效" }, awaitApkEvents().get(0));

        try (LocalServer server = new LocalServer("/app.apk", APK)) {
            page.startApkDownload(server.url("/missing.apk"), "x");
            // An HTTP failure is reported in the message with its status code.
            assertEquals("下载失败: HTTP 404", last(awaitApkEvents())[3]);

            // A blank name falls back to the default file name inside the cache's updates folder.
            page.startApkDownload(server.url("/app.apk"), " ");
            assertEquals(new File(activity.getCacheDir(), "updates/zanplayer-update.apk").getAbsolutePath(),
                    last(awaitApkEvents())[2]);
        }
        // Starting and then closing a server yields a loopback port that refuses connections.
        LocalServer closed = new LocalServer("/", new byte[0]);
        String unreachable = closed.url("/app.apk");
        closed.close();
        page.startApkDownload(unreachable, "x.apk");
        String[] error = last(awaitApkEvents());
        assertEquals("error", error[0]);
        // The connection error text is passed through into the event message.
        assertTrue(error[3], error[3].contains("refused"));
    }

    @Test
    public void installsDownloadedUpdateThroughFileProvider() throws Exception {
        File apk = downloadedApk();
        // With unknown sources allowed, the install goes straight to the package installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.installApk(apk.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file is handed over as a FileProvider content URI whose "updates" segment maps to
        // the cache's updates folder, never as a file path.
        assertEquals("content://org.galdanor.android.fileprovider/updates/update.apk",
                installer.getData().toString());
        // Without the read grant the installer could not open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        page.installApk("file://" + apk.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(installer.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void installNeedsAFileAndUnknownSourcesPermission() throws Exception {
        File apk = downloadedApk();
        page.installApk(apk.getAbsolutePath() + ".gone");
        shadowOf(Looper.getMainLooper()).idle();
        // Install results arrive through the same event scripts; apkEvents is used here because
        // there is no download to wait for.
        assertEquals("安装包不存在", last(apkEvents())[3]);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With unknown sources refused, the app opens that settings screen for its own package and
        // reports an error instead of installing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        page.installApk("file://" + apk.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:org.galdanor.android", settings.getDataString());
        assertEquals("请先允许安装未知应用", last(apkEvents())[3]);
    }

    @Test
    public void fileExistsForPathsAndFileUrls() throws Exception {
        File apk = downloadedApk();
        assertTrue(page.fileExists(apk.getAbsolutePath()));
        assertTrue(page.fileExists("file://" + apk.getAbsolutePath()));
        assertFalse(page.fileExists(apk.getAbsolutePath() + ".gone"));
        // Null and empty paths give false rather than an exception.
        assertFalse(page.fileExists(null));
        assertFalse(page.fileExists(""));
    }

    /**
     * Puts the update file where a download would leave it, so install tests need no server.
     */
    private File downloadedApk() throws Exception {
        File apk = new File(activity.getCacheDir(), "updates/update.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        return apk;
    }

    /** Runs the main looper until the latest download has finished or failed. */
    private List<String[]> awaitApkEvents() {
        // Waits for the newest event to be terminal; earlier started or progress events do not end
        // the wait.
        TestCall.runMainLooperUntil(() -> {
            List<String[]> events = apkEvents();
            return !events.isEmpty() && last(events)[0].matches("completed|error");
        });
        List<String[]> events = apkEvents();
        // Several downloads run in one test, so the next call must not see this one's scripts.
        RecordingWebView.SCRIPTS.clear();
        return events;
    }

    private static List<String[]> apkEvents() {
        // Scripts posted to the main looper are recorded only once it has run.
        shadowOf(Looper.getMainLooper()).idle();
        List<String[]> events = new ArrayList<>();
        for (String script : RecordingWebView.SCRIPTS) {
            Matcher event = APK_EVENT.matcher(script);
            if (event.find()) {
                events.add(new String[] { event.group(1), event.group(2), event.group(3), event.group(4) });
            }
        }
        return events;
    }

    private static String[] last(List<String[]> events) {
        // Throws on an empty list; callers rely on at least one event having arrived.
        return events.get(events.size() - 1);
    }
}
