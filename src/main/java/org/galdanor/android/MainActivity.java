/*
 * Hosts the Capacitor web app: it registers the native plugins, makes the window draw edge to edge
 * behind transparent system bars, forwards each lifecycle callback to a WebViewResumeGuard, and
 * exposes an AndroidBridge object to page scripts. Through that object the page can recolor the
 * navigation bar, download an APK update into the cache, launch the system installer for it and
 * check whether a file exists. Download and install results flow back to the page as window events
 * named android-apk-download, built as JavaScript strings and run on the UI thread. If the bridge
 * has no WebView, onCreate reports it and returns early, leaving the guard null.
 */
package org.galdanor.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galdanor.audio.TrackAudioPlugin;
import com.galdanor.webview.WebViewResumeGuard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";
    private static final String APK_EVENT = "android-apk-download";
    private static final int NOTIFICATION_PERMISSION_CODE = 100;
    /**
     * Null when onCreate found no WebView, which is why every lifecycle override checks it.
     */
    private WebViewResumeGuard resumeGuard;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册自定义插件
        registerPlugin(MediaStoreSaverPlugin.class);
        // Plugins are registered before super.onCreate, which is where BridgeActivity sets up the
        // bridge that loads them.
        registerPlugin(TrackAudioPlugin.class);
        registerPlugin(OrientationBridgePlugin.class);
        
        super.onCreate(savedInstanceState);

        // 设置状态栏和导航栏样式
        setupSystemBars();

        // 获取 WebView
        Bridge bridge = getBridge();
        // getBridge may return null; that case and a missing WebView are handled alike.
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) {
            reportBridgeUnavailable();
            // Skips the guard, the JavaScript interface and the notification request.
            return;
        }
        resumeGuard = new WebViewResumeGuard(getWindow(), webView);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(false);
        
        // 添加 JavaScript 接口
        webView.addJavascriptInterface(new WebAppInterface(), "AndroidBridge");

        // 请求通知权限
        requestNotificationPermission();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard runs after super on start and resume, but before super on pause, stop, trim
        // and destroy.
        if (resumeGuard != null) resumeGuard.onStart();
    }

    @Override
    public void onStop() {
        // Puts the captured frame over the window before the base activity handles the stop.
        if (resumeGuard != null) resumeGuard.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // After destroy, any pending guard callback does nothing and the overlay and listeners are
        // gone.
        if (resumeGuard != null) resumeGuard.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (resumeGuard != null) resumeGuard.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeGuard != null) resumeGuard.onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        if (resumeGuard != null) resumeGuard.onTrimMemory(level);
        super.onTrimMemory(level);
    }
    
    /**
     * 设置状态栏和导航栏样式：全屏布局，系统栏透明
     */
    private void setupSystemBars() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        
        // 清除所有可能添加导航栏背景的标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        
        // 由应用绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        // 设置系统UI标志
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        
        // LAYOUT_STABLE keeps reported insets fixed while bars show or hide; the two other LAYOUT
        // flags let content extend under the status and navigation bars.
        decorView.setSystemUiVisibility(flags);
        
        // 初始化为透明
        window.setStatusBarColor(Color.TRANSPARENT);
        // Transparent bars let the page draw underneath; setNavigationBarColor from the page can
        // later replace the navigation bar color.
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
    
    /**
     * 下载 APK
     */
    private void downloadApk(String url, String fileName) {
        // Runs on a worker thread started by startApkDownload; the three handles are declared
        // outside the try so finally can close whatever was opened.
        FileOutputStream fos = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        try {
            String sanitizedName = sanitizeApkName(fileName);
            // Files go to an updates folder under the app cache, overwriting any earlier file of
            // the same name.
            File updatesDir = new File(getCacheDir(), "updates");
            if (!updatesDir.exists() && !updatesDir.mkdirs()) {
                throw new IllegalStateException("无法创建更新目录");
            }

            File targetFile = new File(updatesDir, sanitizedName);
            // Each download reports started, then progress, then either completed or error, all
            // through dispatchApkEvent.
            dispatchApkEvent("started", 0, null, null);

            URL downloadUrl = new URL(url);
            connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(60_000);
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Any status outside 2xx, including a redirect the connection did not follow, becomes
            // an error event.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("下载失败: HTTP " + responseCode);
            }

            // getContentLength returns -1 when the length is unknown; then no progress events are
            // sent, only started and completed.
            long totalBytes = connection.getContentLength();
            input = connection.getInputStream();
            fos = new FileOutputStream(targetFile, false);

            byte[] buffer = new byte[8192];
            long downloadedBytes = 0;
            int lastPercent = -1;
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                downloadedBytes += bytesRead;
                if (totalBytes > 0) {
                    // Example: 2,500,000 of 10,000,000 bytes gives 25; the change check sends at
                    // most one event per whole percent, and min caps the value at 100 if more
                    // bytes arrive than announced.
                    int percent = (int) Math.min(100, (downloadedBytes * 100) / totalBytes);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        dispatchApkEvent("progress", percent, null, null);
                    }
                }
            }

            fos.flush();
            dispatchApkEvent("completed", 100, targetFile.getAbsolutePath(), null);
        } catch (Exception e) {
            Log.e(TAG, "downloadApk failed", e);
            // getMessage may return null, which dispatchApkEvent turns into an empty message.
            dispatchApkEvent("error", 0, null, e.getMessage());
        } finally {
            // Close failures are ignored so they cannot replace the outcome already reported.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {}
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String sanitizeApkName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            // Null or blank names fall back to a fixed name.
            return "zanplayer-update.apk";
        }

        // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe with underscores, then adds .apk unless the name already ends with it in any
        // case; for example a:b/c becomes a_b_c.apk and Update.APK is kept as is.
        String sanitized = fileName.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (!sanitized.toLowerCase(Locale.US).endsWith(".apk")) {
            sanitized += ".apk";
        }
        return sanitized.isEmpty() ? "zanplayer-update.apk" : sanitized;
    }

    private void openApkInstaller(String filePath) {
        File apkFile = new File(filePath.startsWith("file://") ? Uri.parse(filePath).getPath() : filePath);
        if (!apkFile.exists()) {
            dispatchApkEvent("error", 0, null, "安装包不存在");
            return;
        }

        // Without permission to install unknown apps, the settings page for this app is opened and
        // an error event sent, so the page can call installApk again once the user allows it.
        if (!getPackageManager().canRequestPackageInstalls()) {
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingsIntent);
            dispatchApkEvent("error", 0, null, "请先允许安装未知应用");
            return;
        }

        // The installer gets a content URI with read permission instead of a file path;
        // getUriForFile needs a FileProvider declared under this authority whose paths cover the
        // cache updates folder.
        Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(installIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openApkInstaller failed", e);
            dispatchApkEvent("error", 0, null, "系统无法打开安装器");
        }
    }

    private void dispatchApkEvent(String status, int percent, String path, String message) {
        // Strings go inside single quotes after escapeJs, while percent is an int inserted raw;
        // for example progress at 42 yields detail
        // {status:'progress',percent:42,path:'',message:''}, with null path and message becoming
        // empty strings.
        String js = "window.dispatchEvent(new CustomEvent('" + APK_EVENT + "',{detail:{status:'"
            + escapeJs(status) + "',percent:" + percent
            + ",path:'" + (path == null ? "" : escapeJs(path)) + "',"
            + "message:'" + (message == null ? "" : escapeJs(message)) + "'}}));";
        // evaluateJavascript must run on the UI thread and downloadApk calls this from a worker
        // thread; if the WebView is gone the event is dropped.
        runOnUiThread(() -> {
            Bridge bridge = getBridge();
            WebView webView = bridge != null ? bridge.getWebView() : null;
            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    private void reportBridgeUnavailable() {
        Log.e(TAG, "Capacitor bridge or WebView was not initialized");
        try {
            // Records a non-fatal exception with two custom keys; any failure inside Crashlytics
            // is only logged so onCreate can return normally.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("bridge_available", false);
            crashlytics.setCustomKey("android_sdk", Build.VERSION.SDK_INT);
            crashlytics.recordException(new IllegalStateException(
                "Capacitor bridge was not initialized; WebView unavailable"));
        } catch (Exception error) {
            Log.w(TAG, "Unable to report unavailable Capacitor bridge", error);
        }
    }

    private String escapeJs(String value) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example it's becomes it\'s and a newline becomes \n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * 请求通知权限
     */
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 
                        NOTIFICATION_PERMISSION_CODE);
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予
            }
        }
    }
    
    /**
     * JavaScript 接口类
     */
    public class WebAppInterface {
        /**
         * Methods of this class are called from page JavaScript on a WebView background thread,
         * not the UI thread, so window and activity work is posted with runOnUiThread.
         */
        @JavascriptInterface
        public void setNavigationBarColor(String color) {
            Log.d(TAG, "setNavigationBarColor called with: " + color);
            runOnUiThread(() -> {
                try {
                    Window window = getWindow();
                    
                    // 再次确保导航栏背景由应用绘制
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    
                    // 确保颜色格式正确
                    String navColor = color;
                    // Seven characters are read as #RRGGBB and given a full alpha prefix, so
                    // #1A2B3C becomes #FF1A2B3C; other lengths reach parseColor unchanged, and a
                    // null or unparseable color throws inside the try and is only logged.
                    if (navColor.length() == 7) {
                        // #RRGGBB 转 #AARRGGBB
                        navColor = "#FF" + navColor.substring(1);
                    }
                    Log.d(TAG, "Setting navigation bar color to: " + navColor);
                    
                    // 设置导航栏颜色
                    window.setNavigationBarColor(Color.parseColor(navColor));
                    
                    Log.d(TAG, "Navigation bar color set successfully");
                } catch (Exception e) {
                    Log.e(TAG, "Error setting navigation bar color", e);
                }
            });
        }
        
        /**
         * 启动 APK 下载
         * @param url 下载地址
         * @param fileName 保存文件名
         */
        @JavascriptInterface
        public void startApkDownload(String url, String fileName) {
            // Each accepted call starts its own thread and returns to the page at once; results
            // arrive as events.
            if (url == null || url.isEmpty()) {
                dispatchApkEvent("error", 0, null, "下载地址无效");
                return;
            }
            new Thread(() -> downloadApk(url, fileName)).start();
        }

        @JavascriptInterface
        public void installApk(String filePath) {
            if (filePath == null || filePath.isEmpty()) {
                dispatchApkEvent("error", 0, null, "安装包路径无效");
                return;
            }
            // Runs on the UI thread, where the installer or settings screen is started.
            runOnUiThread(() -> openApkInstaller(filePath));
        }

        @JavascriptInterface
        public boolean fileExists(String filePath) {
            if (filePath == null || filePath.isEmpty()) return false;
            String path = filePath.startsWith("file://") ? Uri.parse(filePath).getPath() : filePath;
            if (path == null || path.isEmpty()) return false;
            return new File(path).exists();
        }
    }
}
