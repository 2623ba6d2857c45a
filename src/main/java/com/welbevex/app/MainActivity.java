/*
 * Hosts the web app inside a Capacitor bridge WebView and adds native features that page scripts
 * reach through a JavaScript interface: a timed gate that asks for an external visit of at least
 * 15 seconds once every six hours, device downloads through DownloadManager or through chunked
 * base64 blob saving, and an update check that posts a notification. onCreate registers the
 * download-complete receiver, asks once for notification permission, starts the background version
 * check, configures the WebView, and installs a WebViewClient that filters navigations and
 * subrequests and injects a script after each page load. That script hooks blob URLs and blob
 * anchor clicks so that page-made files flow through beginBlobDownload, appendBlobChunk and
 * finishBlobDownload. Ad-visit state is shared between the pause/resume callbacks and the bridge
 * methods, with the completion time kept in SharedPreferences. Origin checks for downloads rely on
 * currentPageUrl, which onPageStarted sets.
 */
package com.welbevex.app;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Activity state covers three concerns: the ad-visit timer fields, the background executor with
 * the download receiver and its tracked IDs, and the blob save sessions keyed by token.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Cooldown between required visits; isOpenAdDue and getRemainingUnlockSeconds compare
     * wall-clock time since the stored completion timestamp against it.
     */
    private static final long SIX_HOURS_MS = 6L * 60L * 60L * 1000L;
    /**
     * Minimum total time spent away from the app, summed over one or more trips, before a visit
     * counts as complete (15000 ms).
     */
    private static final long REQUIRED_AD_STAY_MS = 15L * 1000L;
    /**
     * One preference file holds both the last completion timestamp and the one-time
     * notification-permission flag.
     */
    private static final String PREFS_NAME = "welbevex_ad_gate";
    private static final String KEY_LAST_OPEN_AD_TS = "last_open_ad_ts";
    private static final String KEY_ASKED_NOTIF_PERM = "asked_notif_perm";
    /**
     * Read from a JVM system property when set, otherwise the built-in endpoint; checkForAppUpdate
     * appends a timestamp query parameter to it.
     */
    private static final String VERSION_CHECK_URL = System.getProperty("welbevex.versionCheckUrl", "https://portal.example/downloads/app-version.json");
    private static final String UPDATE_CHANNEL_ID = "welbevex_updates";
    private static final String DOWNLOAD_CHANNEL_ID = "welbevex_downloads";
    /**
     * Used as both the notification ID and the PendingIntent request code, so a newer update
     * notification replaces an older one instead of stacking.
     */
    private static final int UPDATE_NOTIFICATION_ID = 4041;
    /**
     * These extras carry the update details from the notification tap back into
     * handleNotificationIntent.
     */
    private static final String EXTRA_UPDATE_DOWNLOAD_URL = "extra_update_download_url";
    private static final String EXTRA_UPDATE_PAGE_URL = "extra_update_page_url";
    private static final String EXTRA_UPDATE_VERSION_NAME = "extra_update_version_name";

    /**
     * adVisitActive is set by openAdUrl and cleared by markOpenAdCompleted; adSessionSpentMs banks
     * finished away periods; adLeftAppElapsedMs is the elapsedRealtime start of the running away
     * period, with 0 meaning none is running.
     */
    private boolean adVisitActive = false;
    private long adSessionSpentMs = 0L;
    private long adLeftAppElapsedMs = 0L;

    /**
     * A single worker thread, so update checks run one at a time; onDestroy shuts it down.
     */
    private final ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
    private BroadcastReceiver downloadCompleteReceiver;
    /**
     * Maps DownloadManager IDs enqueued here to their filenames, so the receiver skips downloads
     * it did not start and can name the file in its messages.
     */
    private final Map<Long, String> trackedDownloads = new ConcurrentHashMap<>();
    /**
     * Volatile because onPageStarted writes it on the UI thread while bridge methods read it on
     * the WebView's JavaScript bridge thread.
     */
    private volatile String currentPageUrl;

    /**
     * Sums banked time and the away period still running. Example: 9000 ms banked and the app left
     * 4000 ms ago gives 13000 ms. elapsedRealtime is monotonic, so changing the device clock does
     * not alter the result, and max keeps a negative gap at zero.
     */
    private long getCurrentAdStayMs() {
        long spent = adSessionSpentMs;
        if (adVisitActive && adLeftAppElapsedMs > 0L) {
            spent += Math.max(0L, SystemClock.elapsedRealtime() - adLeftAppElapsedMs);
        }
        return spent;
    }

    /**
     * Sends the current stay progress to the page as an event; does nothing when there is no
     * WebView.
     */
    private void notifyAdProgressToWeb() {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        long spentMs = getCurrentAdStayMs();
        long spentSec = spentMs / 1000L;
        long remainMs = Math.max(0L, REQUIRED_AD_STAY_MS - spentMs);
        // Rounds up so a part second still counts as one: 2001 ms left gives 3, 2000 ms gives 2,
        // and a finished stay gives 0.
        long remainSec = remainMs > 0 ? (remainMs + 999L) / 1000L : 0L;
        final String js = "try{window.dispatchEvent(new CustomEvent('n4u-open-ad-progress',{detail:{done:"
                + (remainMs <= 0)
                + ",spent:" + spentSec
                + ",remaining:" + remainSec
                + "}}));}catch(e){}";
        // evaluateJavascript has to run on the UI thread, and the WebView is checked again there
        // because the bridge may change before the post runs.
        runOnUiThread(() -> {
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Uses the long version code on API 28 and above and the older int field below it; when the
     * lookup fails it returns 1, so any remote versionCode above 1 then counts as newer.
     */
    private long getInstalledVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            return 1L;
        }
    }

    /**
     * Falls back to the fixed name "2.0.3" when the package has no version name or the lookup
     * fails.
     */
    private String getInstalledVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName != null ? info.versionName : "2.0.3";
        } catch (Exception e) {
            return "2.0.3";
        }
    }

    /**
     * Takes the trimmed hint, or the fallback when the hint is empty or the generic
     * "downloadfile.bin". Every character outside letters, digits, dot, underscore, hyphen, space
     * and parentheses then becomes an underscore, which removes path separators. Example:
     * "My/Movie:1.mp4" becomes "My_Movie_1.mp4".
     */
    private static String sanitizeDownloadName(String rawName, String fallback) {
        String name = !TextUtils.isEmpty(rawName) ? rawName.trim() : fallback;
        if (TextUtils.isEmpty(name) || "downloadfile.bin".equalsIgnoreCase(name)) {
            name = fallback;
        }
        name = name.replaceAll("[^a-zA-Z0-9._\\- ()]", "_").trim();
        if (TextUtils.isEmpty(name)) {
            name = fallback;
        }
        return name;
    }

    /**
     * Posts a high-importance notification whose tap opens the saved file with its MIME type, or
     * any type when none is known; every failure is swallowed.
     */
    private void showDeviceDownloadSavedNotification(String filename, String mimeType, Uri fileUri) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            // Creating a channel that already exists again does not change its importance, so
            // calling this on each save is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        DOWNLOAD_CHANNEL_ID,
                        "Device Downloads",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Alerts when movies or files finish saving to device Downloads.");
                manager.createNotificationChannel(channel);
            }

            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            if (fileUri != null) {
                openIntent.setDataAndType(fileUri, !TextUtils.isEmpty(mimeType) ? mimeType : "*/*");
            }
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The request code comes from the low 16 bits of the current time, so separate saves
            // usually get distinct PendingIntents instead of FLAG_UPDATE_CURRENT overwriting one
            // shared intent; FLAG_IMMUTABLE is required from API 31 on.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    (int) (System.currentTimeMillis() & 0xFFFF),
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(this, DOWNLOAD_CHANNEL_ID)
                    : new Notification.Builder(this);

            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Saved to Device Downloads")
                    .setContentText(filename)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // Before O the builder priority decides whether the notice pops up; from O on the
            // channel importance does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }

            // On Android 13 and above without the POST_NOTIFICATIONS grant it returns silently,
            // and the builder work above is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The ID falls between 5000 and 37767 (low 15 bits plus 5000), so successive saves
            // usually stack, and it never equals UPDATE_NOTIFICATION_ID.
            manager.notify((int) (System.currentTimeMillis() & 0x7FFF) + 5000, builder.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * One blob save in progress. On API 29 and above contentUri points at a pending MediaStore
     * row; below that, file is the target path; out is the buffered stream for either case.
     */
    private static class BlobSaveSession {
        Uri contentUri;
        String filename;
        String mimeType;
        File file;
        OutputStream out;
    }

    /**
     * Keyed by the random UUID token returned to the page; entries leave on finish, cancel or
     * onDestroy.
     */
    private final Map<String, BlobSaveSession> blobSessions = new ConcurrentHashMap<>();

    /**
     * Plain substring test, so a needle matches anywhere in the string, in host, path or query
     * alike; a null input matches nothing.
     */
    private static boolean containsAny(String input, String... needles) {
        if (input == null) return false;
        for (String n : needles) {
            if (input.contains(n)) return true;
        }
        return false;
    }

    /**
     * A case-sensitive prefix test on the raw string, so scheme and host must appear exactly as
     * written.
     */
    private static boolean isPortalUrl(String url) {
        return url != null && url.startsWith("https://portal.example/");
    }

    /**
     * Substring tests on the whole URL, so ".mp4" also matches a path such as "/x.mp4/page" or a
     * query value; the caller passes an already lowercased URL.
     */
    private static boolean isDirectBinaryDownload(String url) {
        if (url == null || url.isEmpty()) return false;
        return url.contains(".mkv")
                || url.contains(".mp4")
                || url.contains(".m4v")
                || url.contains(".webm")
                || url.contains(".avi")
                || url.contains(".mov")
                || url.contains(".zip")
                || url.contains(".rar")
                || url.contains(".7z")
                || url.contains(".apk")
                || url.contains(".ipa")
                || url.contains(".pdf")
                || url.contains("dl=1")
                || url.contains("download=1")
                || url.contains("response-content-disposition=");
    }

    /**
     * Only http and https targets are handed to another app; other schemes are ignored, and errors
     * such as no app to handle the intent are swallowed.
     */
    private void openExternalSafe(Uri target) {
        if (target == null) {
            return;
        }
        String scheme = target.getScheme() == null ? "" : target.getScheme().toLowerCase();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, target);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Routes a download request: blob URLs go to the injected page script, http and https URLs go
     * to DownloadManager, and anything else is dropped. Called from the download listener, URL
     * override, the bridge and the update notification.
     */
    private void enqueueLocalDownload(String rawUrl, String userAgent, String contentDisposition, String mimeType, String filenameHint) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return;
        }
        String url = rawUrl.trim();
        // A blob URL only resolves inside the page's JavaScript context, so native code cannot
        // fetch it; the script's __n4uSaveBlobUrl streams it back through the blob session
        // methods, and the leading check skips the call when the script is not installed yet.
        if (url.toLowerCase().startsWith("blob:")) {
            if (bridge != null && bridge.getWebView() != null) {
                // The hint wins and the guessed name is the fallback; the MIME type falls back to
                // video/mp4 when none is given.
                String name = sanitizeDownloadName(filenameHint, URLUtil.guessFileName(url, contentDisposition, mimeType));
                String mime = !TextUtils.isEmpty(mimeType) ? mimeType : "video/mp4";
                // JSONObject.quote yields a quoted, escaped string literal, so quotes in the URL
                // or name cannot break out of the script call.
                String js = "window.__n4uSaveBlobUrl && window.__n4uSaveBlobUrl("
                        + JSONObject.quote(url) + ","
                        + JSONObject.quote(name) + ","
                        + JSONObject.quote(mime) + ");";
                bridge.getWebView().evaluateJavascript(js, null);
            }
            return;
        }

        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception ignored) {
            return;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return;
        }

        try {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                Toast.makeText(this, "Download service unavailable on this device.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Name priority is the hint, then the name guessed from URL, header and type, then a
            // timestamped name when the result is empty or generic.
            String filename = sanitizeDownloadName(
                    !TextUtils.isEmpty(filenameHint) ? filenameHint.trim() : URLUtil.guessFileName(url, contentDisposition, mimeType),
                    "WelbeVex_" + System.currentTimeMillis()
            );
            // Forces the .apk extension whenever the URL mentions .apk, so the MIME fallback below
            // and the completion handler both recognise the file as a package.
            if (url.toLowerCase().contains(".apk") && !filename.toLowerCase().endsWith(".apk")) {
                filename = filename + ".apk";
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);
            if (!TextUtils.isEmpty(mimeType)) {
                request.setMimeType(mimeType);
            } else if (filename.toLowerCase().endsWith(".apk")) {
                request.setMimeType("application/vnd.android.package-archive");
            }

            // Copies the WebView's cookies for this URL so downloads behind a session still work;
            // CookieManager errors are ignored.
            try {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (!TextUtils.isEmpty(cookie)) {
                    request.addRequestHeader("Cookie", cookie);
                }
            } catch (Exception ignored) {}

            // Sends the listener's User-Agent, or else the WebView's own, so the server sees the
            // same client as the page.
            if (!TextUtils.isEmpty(userAgent)) {
                request.addRequestHeader("User-Agent", userAgent);
            } else if (bridge != null && bridge.getWebView() != null) {
                request.addRequestHeader("User-Agent", bridge.getWebView().getSettings().getUserAgentString());
            }

            request.setTitle(filename);
            request.setDescription("Downloading directly to device storage");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            // The public Downloads folder is tried first; if setting it throws, the file goes to
            // the app's own external Downloads folder.
            try {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            } catch (Exception destinationError) {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
            }
            // The ID is recorded so the completion receiver can match it and show the filename.
            long id = manager.enqueue(request);
            trackedDownloads.put(id, filename);
            Toast.makeText(this, "Downloading to device Downloads: " + filename, Toast.LENGTH_LONG).show();
        } catch (Exception err) {
            Toast.makeText(this, "Unable to start device download. Please try another mirror.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the completion receiver once; the null check stops a second registration. For a
     * tracked ID it reads the status, shows a toast, fires an event in the page and, for .apk
     * files, opens the package installer.
     */
    private void registerLocalDownloadReceiver() {
        if (downloadCompleteReceiver != null) return;
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    return;
                }
                // A missing extra gives -1, which is rejected together with IDs this activity did
                // not enqueue.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (id <= 0 || !trackedDownloads.containsKey(id)) {
                    return;
                }
                // Removed before the query, so each download is handled at most once even if its
                // broadcast repeats.
                String filename = trackedDownloads.remove(id);
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (manager == null) {
                    return;
                }
                try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                    if (cursor == null || !cursor.moveToFirst()) {
                        return;
                    }
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // A missing status column is treated as success.
                    int status = statusIndex >= 0 ? cursor.getInt(statusIndex) : DownloadManager.STATUS_SUCCESSFUL;
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Toast.makeText(MainActivity.this, "Saved to device Downloads: " + filename, Toast.LENGTH_LONG).show();
                        if (bridge != null && bridge.getWebView() != null) {
                            // Single quotes are stripped because the name is placed inside a
                            // single-quoted JavaScript string literal.
                            String safeName = filename != null ? filename.replace("'", "") : "file";
                            bridge.getWebView().evaluateJavascript(
                                    "try{window.dispatchEvent(new CustomEvent('n4u-local-download-done',{detail:{filename:'" + safeName + "'}}));}catch(e){}",
                                    null
                            );
                        }
                        if (filename != null && filename.toLowerCase().endsWith(".apk")) {
                            try {
                                // getUriForDownloadedFile gives a content URI, and the
                                // read-permission flag lets the installer open it.
                                Uri fileUri = manager.getUriForDownloadedFile(id);
                                if (fileUri != null) {
                                    Intent install = new Intent(Intent.ACTION_VIEW);
                                    install.setDataAndType(fileUri, "application/vnd.android.package-archive");
                                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(install);
                                }
                            } catch (Exception ignored) {}
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "Download failed for " + filename + ". Please retry.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {}
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            // Android 13 and above needs an explicit export flag for runtime receivers, and the
            // receiver is exported because the completion broadcast comes from the system download
            // service; if registration throws, completions simply go unhandled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(downloadCompleteReceiver, filter);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Asks at most once per install: the flag is saved before the request, so a refusal is not
     * asked again. Does nothing below Android 13 or when already granted, and request code 5001
     * gets no result handling here.
     */
    private void ensureNotificationPermissionSoftly() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean asked = prefs.getBoolean(KEY_ASKED_NOTIF_PERM, false);
        if (asked) return;
        boolean granted = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            prefs.edit().putBoolean(KEY_ASKED_NOTIF_PERM, true).apply();
            try {
                requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 5001);
            } catch (Exception ignored) {}
        }
    }

    /**
     * On the background thread: GET with a cache-busting timestamp and 6 s timeouts, ignore
     * non-200 replies, parse the JSON, and post the notification on the UI thread only when the
     * remote versionCode exceeds the installed one. A missing versionCode reads as 0 and so is
     * never newer; every error is swallowed.
     */
    private void checkForAppUpdate() {
        bgExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(VERSION_CHECK_URL + "?t=" + System.currentTimeMillis());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) return;

                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, which leaves valid JSON valid because
                // newlines there are only whitespace between tokens.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                JSONObject payload = new JSONObject(sb.toString());
                long remoteVersionCode = payload.optLong("versionCode", 0L);
                // Each missing field falls back to a built-in default name or link.
                String remoteVersionName = payload.optString("versionName", "2.0.3");
                String apkUrl = payload.optString("apkUrl", "https://portal.example/downloads/WelbeVex-v2.0.apk");
                String pageUrl = payload.optString("downloadPageUrl", "https://portal.example/apps");
                long installedCode = getInstalledVersionCode();
                if (remoteVersionCode > installedCode) {
                    runOnUiThread(() -> showUpdateNotification(remoteVersionName, apkUrl, pageUrl));
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Builds the update notice; its tap reopens this activity with CLEAR_TOP and SINGLE_TOP, so a
     * running instance gets onNewIntent, carrying the links and version that
     * handleNotificationIntent acts on.
     */
    private void showUpdateNotification(String versionName, String apkUrl, String pageUrl) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        UPDATE_CHANNEL_ID,
                        "App Updates",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Alerts when a new WelbeVex app version is ready to download.");
                manager.createNotificationChannel(channel);
            }

            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openIntent.putExtra(EXTRA_UPDATE_DOWNLOAD_URL, apkUrl);
            openIntent.putExtra(EXTRA_UPDATE_PAGE_URL, pageUrl);
            openIntent.putExtra(EXTRA_UPDATE_VERSION_NAME, versionName);

            // A fixed request code with FLAG_UPDATE_CURRENT means the newest notification's extras
            // replace those of an earlier one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    UPDATE_NOTIFICATION_ID,
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(this, UPDATE_CHANNEL_ID)
                    : new Notification.Builder(this);

            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("WelbeVex Update Available (v" + versionName + ")")
                    .setContentText("A new version was released. Tap to download the latest APK inside the app.")
                    .setStyle(new Notification.BigTextStyle().bigText(
                            "WelbeVex v" + versionName + " is now available. Tap to open the update download link and save the APK locally without closing the app."
                    ))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            manager.notify(UPDATE_NOTIFICATION_ID, builder.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts only on links that start with the portal prefix: loads the page link in the WebView and
     * enqueues the APK link. A plain launch intent carries no extras, so both nulls fail
     * isPortalUrl and nothing happens. Example: version "2.1" gives the name "WelbeVex-v2.1.apk".
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null) return;
        try {
            String downloadUrl = intent.getStringExtra(EXTRA_UPDATE_DOWNLOAD_URL);
            String pageUrl = intent.getStringExtra(EXTRA_UPDATE_PAGE_URL);
            String versionName = intent.getStringExtra(EXTRA_UPDATE_VERSION_NAME);

            if (isPortalUrl(pageUrl) && bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().loadUrl(pageUrl);
            }
            if (isPortalUrl(downloadUrl)) {
                enqueueLocalDownload(
                        downloadUrl,
                        null,
                        null,
                        "application/vnd.android.package-archive",
                        !TextUtils.isEmpty(versionName) ? "WelbeVex-v" + versionName + ".apk" : "WelbeVex-v2.0.apk"
                );
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this notification intent instead of the
        // launch one.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Starts the away timer when the app is left during an active visit, unless one is already
     * running; openAdUrl usually set it before this runs, so that earlier start is kept.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adVisitActive && adLeftAppElapsedMs == 0L) {
            adLeftAppElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * On return, banks the away period and clears the running start. Once the total reaches 15 s
     * the completion timestamp is saved, so isOpenAdDue turns false, though adVisitActive stays
     * true until markOpenAdCompleted. Example: away 8000 ms, then 7000 ms on a second trip gives
     * 15000 ms and saves the timestamp.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adVisitActive && adLeftAppElapsedMs > 0L) {
            long now = SystemClock.elapsedRealtime();
            adSessionSpentMs += Math.max(0L, now - adLeftAppElapsedMs);
            adLeftAppElapsedMs = 0L;
            if (adSessionSpentMs >= REQUIRED_AD_STAY_MS) {
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putLong(KEY_LAST_OPEN_AD_TS, System.currentTimeMillis())
                        .apply();
            }
            notifyAdProgressToWeb();
        }
    }

    @Override
    public void onDestroy() {
        if (downloadCompleteReceiver != null) {
            try { unregisterReceiver(downloadCompleteReceiver); } catch (Exception ignored) {}
            downloadCompleteReceiver = null;
        }
        // Removing entries while iterating a ConcurrentHashMap key set is allowed and does not
        // throw.
        for (String id : blobSessions.keySet()) {
            BlobSaveSession s = blobSessions.remove(id);
            if (s != null && s.out != null) {
                try { s.out.close(); } catch (Exception ignored) {}
            }
        }
        try { bgExecutor.shutdownNow(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Exposed to page scripts as "WelbeVexAppBridge"; its methods run on the WebView's JavaScript
     * bridge thread, not the UI thread, so UI work is posted with runOnUiThread.
     */
    public class WelbeVexAppBridge {
        @JavascriptInterface
        public boolean isOpenAdDue() {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long last = prefs.getLong(KEY_LAST_OPEN_AD_TS, 0L);
            return (System.currentTimeMillis() - last) >= SIX_HOURS_MS;
        }

        @JavascriptInterface
        public long getAdStayElapsedSeconds() {
            return getCurrentAdStayMs() / 1000L;
        }

        @JavascriptInterface
        public long getAdStayRemainingSeconds() {
            // Uses the same round-up as notifyAdProgressToWeb, so both report the same remaining
            // seconds.
            long remainMs = Math.max(0L, REQUIRED_AD_STAY_MS - getCurrentAdStayMs());
            return remainMs > 0 ? (remainMs + 999L) / 1000L : 0L;
        }

        @JavascriptInterface
        public boolean canCompleteOpenAd() {
            return getCurrentAdStayMs() >= REQUIRED_AD_STAY_MS;
        }

        @JavascriptInterface
        public boolean markOpenAdCompleted() {
            long spent = getCurrentAdStayMs();
            if (spent < REQUIRED_AD_STAY_MS) {
                return false;
            }
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putLong(KEY_LAST_OPEN_AD_TS, System.currentTimeMillis()).apply();
            adVisitActive = false;
            adSessionSpentMs = 0L;
            adLeftAppElapsedMs = 0L;
            return true;
        }

        @JavascriptInterface
        public long getRemainingUnlockSeconds() {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long last = prefs.getLong(KEY_LAST_OPEN_AD_TS, 0L);
            long remainingMs = SIX_HOURS_MS - (System.currentTimeMillis() - last);
            return remainingMs > 0 ? (remainingMs / 1000L) : 0L;
        }

        @JavascriptInterface
        public void openAdUrl(String adUrl) {
            if (adUrl == null || adUrl.isEmpty()) {
                return;
            }
            adVisitActive = true;
            adLeftAppElapsedMs = SystemClock.elapsedRealtime();
            runOnUiThread(() -> {
                openExternalSafe(Uri.parse(adUrl));
            });
        }

        @JavascriptInterface
        public long getAppVersionCode() {
            return getInstalledVersionCode();
        }

        @JavascriptInterface
        public String getAppVersionName() {
            return getInstalledVersionName();
        }

        @JavascriptInterface
        public boolean downloadLocally(String downloadUrl, String fileName) {
            if (downloadUrl == null || downloadUrl.trim().isEmpty() || !isPortalUrl(currentPageUrl)) {
                return false;
            }
            runOnUiThread(() -> enqueueLocalDownload(downloadUrl.trim(), null, null, null, fileName));
            return true;
        }

        @JavascriptInterface
        public long getRequiredStaySeconds() {
            return REQUIRED_AD_STAY_MS / 1000L;
        }

        @JavascriptInterface
        public String beginBlobDownload(String filename, String mimeType) {
            if (!isPortalUrl(currentPageUrl)) return "";
            String safeName = sanitizeDownloadName(filename, "WelbeVex_" + System.currentTimeMillis() + ".mp4");
            String mt = !TextUtils.isEmpty(mimeType) ? mimeType.trim() : "video/mp4";
            String token = UUID.randomUUID().toString();
            BlobSaveSession session = new BlobSaveSession();
            session.filename = safeName;
            session.mimeType = mt;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mt);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) return "";
                    OutputStream out = resolver.openOutputStream(uri);
                    if (out == null) return "";
                    session.contentUri = uri;
                    session.out = new BufferedOutputStream(out, 65536);
                } else {
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // Falls back to the app's own external Downloads folder when the public folder
                    // is missing and cannot be created.
                    if (downloadsDir == null || (!downloadsDir.exists() && !downloadsDir.mkdirs())) {
                        downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    }
                    if (downloadsDir == null) return "";
                    if (!downloadsDir.exists()) downloadsDir.mkdirs();
                    session.file = new File(downloadsDir, safeName);
                    session.out = new BufferedOutputStream(new FileOutputStream(session.file), 65536);
                }
                // The session is registered only after its stream has opened, so a returned token
                // always has a writable stream.
                blobSessions.put(token, session);
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Saving to device Downloads: " + safeName, Toast.LENGTH_SHORT).show());
                return token;
            } catch (Exception e) {
                // On failure the stream is closed and no token is registered.
                try { if (session.out != null) session.out.close(); } catch (Exception ignored) {}
                return "";
            }
        }

        @JavascriptInterface
        public boolean appendBlobChunk(String token, String base64DataUrl) {
            if (TextUtils.isEmpty(token) || base64DataUrl == null) return false;
            BlobSaveSession s = blobSessions.get(token);
            if (s == null || s.out == null) return false;
            try {
                int comma = base64DataUrl.indexOf(',');
                String b64 = comma >= 0 ? base64DataUrl.substring(comma + 1) : base64DataUrl;
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                s.out.write(data);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean finishBlobDownload(String token) {
            if (TextUtils.isEmpty(token)) return false;
            BlobSaveSession s = blobSessions.remove(token);
            if (s == null) return false;
            try {
                if (s.out != null) {
                    s.out.flush();
                    s.out.close();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && s.contentUri != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(s.contentUri, values, null, null);
                    showDeviceDownloadSavedNotification(s.filename, s.mimeType, s.contentUri);
                } else if (s.file != null) {
                    // The notification waits for the scan callback; the scanned URI may be null,
                    // in which case the notification opens no file.
                    MediaScannerConnection.scanFile(MainActivity.this, new String[]{ s.file.getAbsolutePath() }, new String[]{ s.mimeType },
                            (path, uri) -> showDeviceDownloadSavedNotification(s.filename, s.mimeType, uri));
                }
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Saved to device Downloads: " + s.filename, Toast.LENGTH_LONG).show());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void cancelBlobDownload(String token) {
            if (TextUtils.isEmpty(token)) return;
            BlobSaveSession s = blobSessions.remove(token);
            if (s == null) return;
            try { if (s.out != null) s.out.close(); } catch (Exception ignored) {}
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && s.contentUri != null) getContentResolver().delete(s.contentUri, null, null);
                else if (s.file != null && s.file.exists()) s.file.delete();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets up the bridge, so the bridge and its WebView are only usable after
        // it.
        super.onCreate(savedInstanceState);
        registerLocalDownloadReceiver();
        ensureNotificationPermissionSoftly();
        checkForAppUpdate();

        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            WebSettings settings = webView.getSettings();
            // Pop-up windows are turned off, and script cannot open them on its own.
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The interface is available to every page loaded in this WebView; the methods that
            // write files check currentPageUrl themselves.
            webView.addJavascriptInterface(new WelbeVexAppBridge(), "WelbeVexAppBridge");
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    if (url == null) {
                        return;
                    }
                    enqueueLocalDownload(url, userAgent, contentDisposition, mimetype, null);
                }
            });
            webView.setWebViewClient(new BridgeWebViewClient(bridge) {

                // Reloads the portal home after a renderer crash; returning true tells the system
                // the app handled it, so the process is not killed.
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    try {
                        if (view != null) {
                            view.loadUrl("https://portal.example/");
                        }
                    } catch (Exception ignored) {}
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request == null || request.getUrl() == null) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                    Uri u = request.getUrl();
                    String lowerUrl = u.toString().toLowerCase();
                    String host = u.getHost() == null ? "" : u.getHost().toLowerCase();

                    if (containsAny(lowerUrl,
                    "okiksdelivery.com",
                    "quge5.com",
                    "nap5k.com",
                    "5gvci.com",
                    "untimely-hello.com",
                    "knownfeel.com",
                    "effectivegatecpm",
                    "omg10",
                    "al5sm",
                    "alwingulla",
                    "clickadu",
                    "auqot.com",
                    "ekhay.com",
                    "b3mny.com",
                    "w7rqfu2",
                    "61497e15",
                    "2ff24a3e")) {
                        return true;
                    }

                    // This runs before the host checks, so binaries from the in-place hosts still
                    // go to native download.
                    if (lowerUrl.startsWith("blob:") || isDirectBinaryDownload(lowerUrl)) {
                        enqueueLocalDownload(u.toString(), null, null, null, null);
                        return true;
                    }

                    // Returning false lets the WebView load the URL itself, bypassing the bridge's
                    // default handling.
                    if (containsAny(host, "vidvault.to", "workers.dev")) {
                        return false;
                    }

                    if (containsAny(host,
                            "fernstile.com",
                            "bony-teaching.com",
                            "physicaldad.com",
                            "asiafilm.org",
                            "directyp.org",
                            "uplcm.com",
                            "aarems.org",
                            "bancadeltempoidea.org",
                            "livworthy.com",
                            "a-ads.com",
                            "aads.com",
                            "t.me",
                            "discord.gg")) {
                        // Without a user gesture, such as a script-driven redirect, the navigation
                        // is cancelled silently.
                        if (request.hasGesture()) {
                            openExternalSafe(u);
                        }
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (request == null || request.getUrl() == null) {
                        return super.shouldInterceptRequest(view, request);
                    }
                    String lowerUrl = request.getUrl().toString().toLowerCase();
                    if (containsAny(lowerUrl,
                            "okiksdelivery.com",
                            "quge5.com",
                            "nap5k.com",
                            "5gvci.com",
                            "aarems.org",
                            "bancadeltempoidea.org",
                            "effectivegatecpm",
                            "adsterra-popunder",
                            "adsterra-tags",
                            "adsterra-socialbar",
                            "untimely-hello.com",
                            "knownfeel.com",
                            "/static/x/",
                            "/lib/aclib.js",
                            "61497e15",
                            "2ff24a3e",
                            "auqot.com",
                            "ekhay.com",
                            "b3mny.com",
                            "w7rqfu2",
                            "omg10",
                            "al5sm",
                            "alwingulla",
                            "clickadu",
                            "challenge-platform")) {
                        return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(new byte[0]));
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    currentPageUrl = url;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs after every load but guards with element ids and the
                    // __n4uBlobBridgeInstalled flag. It wraps createObjectURL to remember Blobs
                    // and delays revoke while a save uses them, then reads each blob in
                    // 1572864-byte slices as data URLs for appendBlobChunk, cancelling on failure.
                    // Example: a 4 MiB blob takes three chunks with progress 38%, 75%, then capped
                    // at 99%. It also reroutes blob anchor clicks and adds a back button on pages
                    // outside the portal.
                    String js = "(() => {"
                        + "try {"
                        + "  window.WELBEVEX_IN_APP = true;"
                        + "  var s = document.getElementById('welbevex-app-shield');"
                        + "  if (!s) {"
                        + "    s = document.createElement('style');"
                        + "    s.id = 'welbevex-app-shield';"
                        + "    s.innerHTML = '.mobile-direct-nav { z-index: 99999 !important; pointer-events: auto !important; }';"
                        + "    document.head.appendChild(s);"
                        + "  }"
                        + "  if (!window.__n4uBlobBridgeInstalled && window.WelbeVexAppBridge && typeof window.WelbeVexAppBridge.beginBlobDownload === 'function') {"
                        + "    window.__n4uBlobBridgeInstalled = true;"
                        + "    var blobMap = new Map();"
                        + "    var activeSaves = new Set();"
                        + "    var origCreate = URL.createObjectURL;"
                        + "    var origRevoke = URL.revokeObjectURL;"
                        + "    URL.createObjectURL = function(obj) {"
                        + "      var u = origCreate.call(URL, obj);"
                        + "      try { if (obj instanceof Blob) blobMap.set(u, obj); } catch(e) {}"
                        + "      return u;"
                        + "    };"
                        + "    URL.revokeObjectURL = function(u) {"
                        + "      if (activeSaves.has(u)) return;"
                        + "      try { blobMap.delete(u); } catch(e) {}"
                        + "      return origRevoke.call(URL, u);"
                        + "    };"
                        + "    function showSaveProgress(msg) {"
                        + "      var el = document.getElementById('n4u-device-save-pill');"
                        + "      if (!el && document.body) {"
                        + "        el = document.createElement('div');"
                        + "        el.id = 'n4u-device-save-pill';"
                        + "        el.style.cssText = 'position:fixed;top:16px;left:50%;transform:translateX(-50%);z-index:2147483002;background:rgba(16,185,129,0.96);color:#fff;padding:10px 16px;border-radius:999px;font:700 13px/1.2 sans-serif;box-shadow:0 8px 24px rgba(0,0,0,0.5);max-width:90vw;text-align:center;';"
                        + "        document.body.appendChild(el);"
                        + "      }"
                        + "      if (el) { el.textContent = msg; el.style.display = 'block'; }"
                        + "    }"
                        + "    window.__n4uSaveBlobUrl = async function(blobUrl, filename, mimeType) {"
                        + "      try {"
                        + "        activeSaves.add(blobUrl);"
                        + "        var blob = blobMap.get(blobUrl);"
                        + "        if (!blob) {"
                        + "          var resp = await fetch(blobUrl);"
                        + "          blob = await resp.blob();"
                        + "        }"
                        + "        var mime = mimeType || blob.type || 'video/mp4';"
                        + "        var fname = filename || (mime.indexOf('sub') !== -1 ? 'subtitle.srt' : 'WelbeVex_Movie.mp4');"
                        + "        var token = window.WelbeVexAppBridge.beginBlobDownload(fname, mime);"
                        + "        if (!token) throw new Error('Unable to open device storage');"
                        + "        var CHUNK = 1572864;"
                        + "        var total = blob.size || 1;"
                        + "        var offset = 0;"
                        + "        while (offset < total) {"
                        + "          var slice = blob.slice(offset, offset + CHUNK);"
                        + "          var dataUrl = await new Promise(function(res, rej) {"
                        + "            var r = new FileReader();"
                        + "            r.onloadend = function() { res(r.result); };"
                        + "            r.onerror = rej;"
                        + "            r.readAsDataURL(slice);"
                        + "          });"
                        + "          var ok = window.WelbeVexAppBridge.appendBlobChunk(token, String(dataUrl || ''));"
                        + "          if (!ok) { window.WelbeVexAppBridge.cancelBlobDownload(token); throw new Error('Chunk write failed'); }"
                        + "          offset += CHUNK;"
                        + "          var pct = Math.min(99, Math.round((offset / total) * 100));"
                        + "          showSaveProgress('Saving to Device Downloads: ' + pct + '%');"
                        + "        }"
                        + "        window.WelbeVexAppBridge.finishBlobDownload(token);"
                        + "        showSaveProgress('Saved to Device Downloads: ' + fname);"
                        + "        setTimeout(function(){ var el = document.getElementById('n4u-device-save-pill'); if (el) el.style.display = 'none'; }, 4000);"
                        + "      } catch(err) {"
                        + "        showSaveProgress('Device save error: ' + (err && err.message ? err.message : 'failed'));"
                        + "      } finally {"
                        + "        activeSaves.delete(blobUrl);"
                        + "        try { origRevoke.call(URL, blobUrl); blobMap.delete(blobUrl); } catch(e2) {}"
                        + "      }"
                        + "    };"
                        + "    var origAnchorClick = HTMLAnchorElement.prototype.click;"
                        + "    HTMLAnchorElement.prototype.click = function() {"
                        + "      try {"
                        + "        var href = this.getAttribute('href') || this.href || '';"
                        + "        if (href.indexOf('blob:') === 0) {"
                        + "          window.__n4uSaveBlobUrl(href, this.getAttribute('download') || '', '');"
                        + "          return;"
                        + "        }"
                        + "      } catch(e) {}"
                        + "      return origAnchorClick.apply(this, arguments);"
                        + "    };"
                        + "    document.addEventListener('click', function(ev) {"
                        + "      var a = ev.target && ev.target.closest ? ev.target.closest('a[href^=\"blob:\"]') : null;"
                        + "      if (a) {"
                        + "        ev.preventDefault();"
                        + "        ev.stopPropagation();"
                        + "        window.__n4uSaveBlobUrl(a.href, a.getAttribute('download') || '', '');"
                        + "      }"
                        + "    }, true);"
                        + "  }"
                        + "  if (location.hostname && location.hostname.indexOf('portal.example') === -1 && !document.getElementById('n4u-portal-back')) {"
                        + "    var b = document.createElement('button');"
                        + "    b.id = 'n4u-portal-back';"
                        + "    b.type = 'button';"
                        + "    b.textContent = 'Back to WelbeVex';"
                        + "    b.style.cssText = 'position:fixed;bottom:18px;left:16px;z-index:2147483001;background:#e50914;color:#fff;border:none;border-radius:999px;padding:10px 16px;font-weight:800;font-size:13px;box-shadow:0 8px 24px rgba(0,0,0,0.45);cursor:pointer;';"
                        + "    b.onclick = function(){ if (history.length > 1) { history.back(); } else { location.href = 'https://portal.example/'; } };"
                        + "    if (document.body) document.body.appendChild(b);"
                        + "  }"
                        + "} catch(e){}"
                        + "})();";
                    // This callback runs on the UI thread, so the script can be evaluated
                    // directly.
                    view.evaluateJavascript(js, null);
                }
            });

            // Handles update extras when a notification tap starts the activity fresh; onNewIntent
            // covers a running instance.
            handleNotificationIntent(getIntent());
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and falls to the default only when there is no page
        // to return to.
        if (bridge != null && bridge.getWebView() != null && bridge.getWebView().canGoBack()) {
            bridge.getWebView().goBack();
            return;
        }
        super.onBackPressed();
    }
}
