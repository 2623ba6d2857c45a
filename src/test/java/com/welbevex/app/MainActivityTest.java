/*
 * Drives MainActivity in Robolectric through its JavaScript bridge, web client, download listener,
 * broadcast receiver and lifecycle, and checks the effects through shadows: started intents,
 * queued DownloadManager requests, toasts, notifications, evaluated JavaScript and permission
 * requests. Every test starts with launch, which fills the shared activity, webView and page
 * fields and reports a page start to the web client. Time-based ad-gate checks move
 * ShadowSystemClock. Update checks run a local HTTP server and poll until the app's background
 * request has landed. Blob saves are checked against an in-memory provider registered under
 * MediaStore.AUTHORITY.
 */
package com.welbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the name the activity registers its bridge under; launch and the page-script test
     * look the object up by it.
     */
    private static final String INTERFACE = "WelbeVexAppBridge";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * The bridge object is called directly here, the way page JavaScript would call it; launch
     * sets it again on every launch.
     */
    private MainActivity.WelbeVexAppBridge page;
    /**
     * The server handler increments this on the HTTP server's thread while awaitVersionRequest
     * reads it on the test thread, hence the atomic. versionServer resets it to zero.
     */
    private final AtomicInteger versionRequests = new AtomicInteger();

    @Before
    public void grantNotifications() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted up front so update and save notifications post without a
        // prompt; notificationPermissionAskedOnce denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric numbers downloads from 0, a device from 1: use up 0 so the app's are 1, 2, ...
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Removing the burned request keeps getRequestCount at zero, so later counts include only
        // the app's own downloads and getRequest(1) is the app's first.
        manager.remove(manager.enqueue(new DownloadManager.Request(Uri.parse("https://cdn.example/skip"))));
    }

    /**
     * Runs a fresh activity through setup, takes the WebView as the content view's first child,
     * and casts the registered interface to the bridge class. That cast throws if some other
     * object is registered under the name.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (MainActivity.WelbeVexAppBridge) web().getJavascriptInterface(INTERFACE);
        // The app judges downloads by the host of the current page. Reporting the start URL here
        // makes that the portal, and later tests move it elsewhere with pageStarted.
        pageStarted(web().getLastLoadedUrl());
    }

    // Robolectric's WebView starts no page: tell the web client, as a device's WebView does.
    private void pageStarted(String url) {
        // The favicon argument is null because no page is actually rendered.
        web().getWebViewClient().onPageStarted(webView, url, null);
    }

    private void launch() {
        // Uses the package's own launcher intent, the same one a home-screen start sends.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Builds a main-frame GET with no headers and no redirect. Only the URL and the gesture flag
     * vary; navigationFilter shows that the flag decides whether an outside link is opened or
     * swallowed.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startLoadsPortalWithInterfaceAndClients() {
        launch();
        assertEquals("https://portal.example/", web().getLastLoadedUrl());
        assertNotNull(page);
        assertNotNull(web().getDownloadListener());
        assertTrue(web().getWebViewClient() instanceof com.getcapacitor.BridgeWebViewClient);
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }

    /**
     * Traces the full gate. Ten seconds away and then five more sum to 15, which meets
     * getRequiredStaySeconds, so canCompleteOpenAd turns true only after the second resume. After
     * completion, remaining unlock time is six hours (21600 s), and one second of rounding slack
     * is allowed.
     */
    @Test
    public void openAdGateCountsStayOutsideTheApp() {
        launch();
        assertTrue(page.isOpenAdDue());
        assertEquals(0L, page.getRemainingUnlockSeconds());
        assertEquals(15L, page.getRequiredStaySeconds());

        page.openAdUrl("https://ads.example/offer");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://ads.example/offer", outside.getDataString());
        // Completing before any time has been spent away is refused.
        assertFalse(page.markOpenAdCompleted());

        // Pause, clock advance and resume together stand for time the user spends in the external
        // browser.
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        controller.resume();
        assertFalse(page.canCompleteOpenAd());
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        controller.resume();
        // On resume the app pushes the stay progress to the page through evaluateJavascript; once
        // the stay is complete the event carries done:true.
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js.contains("'n4u-open-ad-progress'") && js.contains("done:true"));
        assertTrue(page.canCompleteOpenAd());
        assertEquals(15L, page.getAdStayElapsedSeconds());
        assertEquals(0L, page.getAdStayRemainingSeconds());

        assertTrue(page.markOpenAdCompleted());
        assertFalse(page.isOpenAdDue());
        long remaining = page.getRemainingUnlockSeconds();
        assertTrue(remaining >= 6L * 60 * 60 - 1 && remaining <= 6L * 60 * 60);
    }

    /**
     * Here the clock moves with no pause or resume, yet the stay still counts from openAdUrl. At
     * 14 s one second remains; at exactly 15 s completion succeeds, and the elapsed count then
     * reads 0.
     */
    @Test
    public void openAdWindowEdges() {
        launch();
        page.openAdUrl("https://ads.example/offer");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(14));
        assertEquals(1L, page.getAdStayRemainingSeconds());
        assertFalse(page.canCompleteOpenAd());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(page.markOpenAdCompleted());
        assertEquals(0L, page.getAdStayElapsedSeconds());

        // With completion six hours minus 1.5 s ago, 1.5 s remain, reported as 1, so the value is
        // rounded down. At exactly six hours the gate is due again and reports 0.
        long sixHours = Duration.ofHours(6).toMillis();
        openAdCompletedAt(System.currentTimeMillis() - sixHours + 1500);
        assertFalse(page.isOpenAdDue());
        assertEquals(1L, page.getRemainingUnlockSeconds());
        openAdCompletedAt(System.currentTimeMillis() - sixHours);
        assertTrue(page.isOpenAdDue());
        assertEquals(0L, page.getRemainingUnlockSeconds());
    }

    private void openAdCompletedAt(long millis) {
        // Writes straight into the gate's preference file and key. commit() is synchronous, so the
        // very next bridge call sees the new timestamp.
        app.getSharedPreferences("welbevex_ad_gate", Context.MODE_PRIVATE).edit().putLong("last_open_ad_ts", millis).commit();
    }

    @Test
    public void versionComesFromManifest() {
        launch();
        // These values must match the build's versionCode and versionName; the update tests treat
        // 203 as the installed version.
        assertEquals(203L, page.getAppVersionCode());
        assertEquals("2.0.3", page.getAppVersionName());
    }

    @Test
    public void downloadLocallyEnqueuesAndReportsCompletion() {
        launch();
        // The "?" in the title becomes "_". The APK MIME type follows from the .apk extension, and
        // the request is id 1 because id 0 was burned in grantNotifications.
        assertTrue(page.downloadLocally("https://cdn.example/files/app.apk", "My App?.apk"));
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request queued = downloads().getRequest(1);
        assertEquals("My App_.apk", shadowOf(queued).getTitle().toString());
        assertEquals("https://cdn.example/files/app.apk", shadowOf(queued).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(queued).getMimeType().toString());

        // The ftp URL returns true and a blank URL returns false, yet the queue still holds only
        // the first request afterwards.
        assertTrue(page.downloadLocally("ftp://cdn.example/files/movie.mp4", "movie.mp4"));
        assertFalse(page.downloadLocally(" ", "movie.mp4"));
        assertEquals(1, downloads().getRequestCount());

        // The listener takes the title from the Content-Disposition filename and queues the
        // download as request 2.
        web().getDownloadListener().onDownloadStart("https://cdn.example/get", "UA", "attachment; filename=\"film.mp4\"", "video/mp4", 10);
        assertEquals("film.mp4", shadowOf(downloads().getRequest(2)).getTitle().toString());

        // A blob URL is not handed to DownloadManager. Instead the page helper is called with
        // JSON-quoted arguments (slashes come out as \/) and a video/mp4 type inferred from the
        // .mp4 name.
        page.downloadLocally("blob:https://portal.example/1234", "clip.mp4");
        assertEquals("window.__n4uSaveBlobUrl && window.__n4uSaveBlobUrl(\"blob:https:\\/\\/portal.example\\/1234\",\"clip.mp4\",\"video\\/mp4\");",
                web().getLastEvaluatedJavascript());

        // Marks request 1 successful and broadcasts its id. Idling the main looper runs the
        // receiver, which is expected to toast, dispatch a done event to the page and, for an APK,
        // start an install intent.
        shadowOf(queued).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        ShadowLooper.idleMainLooper();
        assertEquals("Saved to device Downloads: My App_.apk", ShadowToast.getTextOfLatestToast());
        assertTrue(web().getLastEvaluatedJavascript().contains("'n4u-local-download-done',{detail:{filename:'My App_.apk'}}"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Once the page has moved to another host, downloadLocally refuses and the count stays at
        // 2.
        pageStarted("https://vidvault.to/e/1");
        assertFalse(page.downloadLocally("https://cdn.example/files/app.apk", "app.apk"));
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void failedDownloadToastsAndUntrackedIdsAreIgnored() {
        launch();
        page.downloadLocally("https://cdn.example/movie.mp4", "movie.mp4");
        shadowOf(downloads().getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        // Clearing earlier toasts means a toast can only come from the broadcasts below. The
        // unknown id 7 must produce none; the tracked id 1 must produce the failure message.
        ShadowToast.reset();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        ShadowLooper.idleMainLooper();
        assertEquals("Download failed for movie.mp4. Please retry.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sanitizing names: a bare name takes .apk from the URL's query, the generic downloadfile.bin
     * is replaced by the prefix plus digits, and "/", "<" and ">" each become "_" while dots and
     * spaces are kept.
     */
    @Test
    public void downloadNamesAreSanitized() {
        launch();
        page.downloadLocally("https://cdn.example/get?id=app.apk", "WelbeVex");
        page.downloadLocally("https://cdn.example/movie.mp4", "downloadfile.bin");
        page.downloadLocally("https://cdn.example/movie.mp4", "../a b<c>.mp4");
        assertEquals("WelbeVex.apk", shadowOf(downloads().getRequest(1)).getTitle().toString());
        assertTrue(shadowOf(downloads().getRequest(2)).getTitle().toString().matches("WelbeVex_\\d+"));
        assertEquals(".._a b_c_.mp4", shadowOf(downloads().getRequest(3)).getTitle().toString());
    }

    @Test
    public void blobSaveWritesDecodedChunksToDownloads() throws IOException {
        // The provider is registered before launch so the app's ContentResolver reaches it. Its
        // ids start at 1, which is why the first save is row 1.
        DeviceMediaProvider media = Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);
        launch();
        String token = page.beginBlobDownload("clip?.mp4", "video/mp4");
        assertFalse(token.isEmpty());
        // Each chunk arrives as a base64 data URL; the two decoded pieces are appended in order to
        // make "hello world".
        assertTrue(page.appendBlobChunk(token, "data:video/mp4;base64," + Base64.encodeToString("hello ".getBytes(), Base64.NO_WRAP)));
        assertTrue(page.appendBlobChunk(token, "data:video/mp4;base64," + Base64.encodeToString("world".getBytes(), Base64.NO_WRAP)));
        assertTrue(page.finishBlobDownload(token));

        ContentValues row = media.rows.get(1L);
        assertEquals("clip_.mp4", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Finishing clears IS_PENDING, the flag that makes the file visible in Downloads.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("hello world", new String(Files.readAllBytes(media.file(1L).toPath()), StandardCharsets.UTF_8));
        assertEquals("Saved to Device Downloads", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // After finish the token is dead, so further chunks are rejected.
        assertFalse(page.appendBlobChunk(token, "data:,AAAA"));

        // An empty MIME type is still accepted. Cancelling deletes the pending row (row 2), and
        // the cancelled token cannot be finished.
        String cancelled = page.beginBlobDownload("other.mp4", "");
        page.cancelBlobDownload(cancelled);
        assertFalse(media.rows.containsKey(2L));
        assertFalse(page.finishBlobDownload(cancelled));

        pageStarted("https://vidvault.to/e/1");
        // Off the portal host, beginBlobDownload returns an empty token instead of a usable one.
        assertEquals("", page.beginBlobDownload("clip.mp4", "video/mp4"));
    }

    @Test
    public void updateNotificationOpensDownloadPageAndApk() throws Exception {
        Intent opened;
        // The server advertises versionCode 204, above the installed 203, so the app posts an
        // update notification.
        HttpServer server = versionServer(200, "{\"versionCode\":204,\"versionName\":\"2.1.0\","
                + "\"apkUrl\":\"https://portal.example/downloads/WelbeVex-v2.1.apk\",\"downloadPageUrl\":\"https://portal.example/apps\"}");
        try {
            launch();
            Notification update = awaitNotification();
            assertEquals("WelbeVex Update Available (v2.1.0)", update.extras.getString(Notification.EXTRA_TITLE));
            opened = shadowOf(update.contentIntent).getSavedIntent();
        } finally {
            // The server stops before the relaunch, so the second launch's own version check finds
            // nothing to answer it.
            server.stop(0);
        }

        // Relaunching with the notification's intent loads downloadPageUrl. It also queues the APK
        // under a title built from versionName (v2.1.0), not from the URL's file name.
        launch(opened);
        assertEquals("https://portal.example/apps", web().getLastLoadedUrl());
        assertEquals("WelbeVex-v2.1.0.apk", shadowOf(downloads().getRequest(1)).getTitle().toString());

        // Delivering the same intent to the running activity queues the download a second time.
        controller.newIntent(opened);
        assertEquals(2, downloads().getRequestCount());

        // With both extras overridden to another host, the page stays put and nothing is queued.
        controller.newIntent(new Intent(opened).putExtra("extra_update_page_url", "https://mirror.example/apps")
                .putExtra("extra_update_download_url", "https://mirror.example/WelbeVex-v2.1.apk"));
        assertEquals("https://portal.example/apps", web().getLastLoadedUrl());
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void noUpdateNotificationForSameVersionOrError() throws Exception {
        // Covers two cases: the same version (203) on a 200 reply, and a 500 error. Each round
        // waits for the request, allows 200 ms for the reply to be handled, then idles the looper
        // before asserting that no notification exists.
        for (int code : new int[]{200, 500}) {
            HttpServer server = versionServer(code, "{\"versionCode\":203}");
            try {
                launch();
                awaitVersionRequest();
                Thread.sleep(200);
                ShadowLooper.idleMainLooper();
                assertTrue(notifications().isEmpty());
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void notificationPermissionAskedOnce() {
        // Denying the permission makes the first launch ask for it. The second launch is a new
        // activity and makes no request, so the asked state outlives the first activity.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void navigationFilter() throws IOException {
        launch();
        WebViewClient client = web().getWebViewClient();
        // A popup host is blocked even with a gesture, and nothing is opened outside.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://quge5.com/pop", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A blocked script is answered with an empty JavaScript body (read returns -1 at once).
        // The portal's own script gets null, meaning it loads normally.
        WebResourceResponse empty = client.shouldInterceptRequest(webView, request("https://cdn.example/lib/aclib.js", false));
        assertEquals("text/javascript", empty.getMimeType());
        assertEquals(-1, empty.getData().read());
        assertNull(client.shouldInterceptRequest(webView, request("https://portal.example/app.js", false)));

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://vidvault.to/e/1", false)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/watch?id=1", false)));

        // An outside link with no gesture is swallowed; with a gesture it is opened in another app
        // through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://t.me/welbevex", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://t.me/welbevex", true)));
        assertEquals("https://t.me/welbevex", shadowOf(activity).getNextStartedActivity().getDataString());

        // A media file URL is turned into a DownloadManager request instead of being navigated to.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://files.example/movie.mkv", false)));
        assertEquals("https://files.example/movie.mkv", shadowOf(downloads().getRequest(1)).getUri().toString());

        webView.loadUrl("https://vidvault.to/e/1");
        // After the render process dies, the client reports it handled and loads the portal start
        // URL again.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertEquals("https://portal.example/", web().getLastLoadedUrl());
    }

    @Test
    public void pageFinishedScriptUsesRegisteredInterface() {
        launch();
        web().getWebViewClient().onPageFinished(webView, "https://portal.example/");
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js.contains("welbevex-app-shield") && js.contains("'Back to WelbeVex'"));

        // Every window.<name>.<method>( call in the injected script must name a registered
        // interface and an annotated method; exactly four such calls are expected. A renamed
        // bridge or method fails here instead of silently on a device.
        Matcher call = Pattern.compile("window\\.(\\w+)\\.(\\w+)\\(").matcher(js);
        int calls = 0;
        while (call.find()) {
            Object target = web().getJavascriptInterface(call.group(1));
            assertNotNull(call.group(1), target);
            assertTrue(call.group(2), hasJavascriptMethod(target, call.group(2)));
            calls++;
        }
        assertEquals(4, calls);
    }

    private static boolean hasJavascriptMethod(Object target, String name) {
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) return true;
        }
        return false;
    }

    @Test
    public void backGoesBackInWebViewElseLeaves() {
        launch();
        // The back press goes back inside the WebView while it has history; with no history left,
        // the activity finishes.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web().setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyUnregistersReceiverAndClosesBlobSaves() {
        Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);
        launch();
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertTrue(shadowOf(app).hasReceiverForIntent(done));
        String token = page.beginBlobDownload("clip.mp4", "video/mp4");
        // After destroy, the download receiver is gone and open blob saves are closed, so their
        // tokens reject chunks.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(done));
        assertFalse(page.appendBlobChunk(token, "data:,AAAA"));
    }

    private HttpServer versionServer(int code, String body) throws IOException {
        URI url = URI.create(System.getProperty("welbevex.versionCheckUrl"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        versionRequests.set(0);
        server.createContext(url.getPath(), exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            // The count goes up only after the response is sent and closed, so a non-zero count
            // means the app already has its reply.
            versionRequests.incrementAndGet();
        });
        // A null executor makes the server use its default executor.
        server.setExecutor(null);
        server.start();
        return server;
    }

    private void awaitVersionRequest() throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s, then requires exactly one request.
        for (int i = 0; i < 500 && versionRequests.get() == 0; i++) Thread.sleep(10);
        assertEquals(1, versionRequests.get());
    }

    private Notification awaitNotification() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // The app's reply is handled off the main thread; idling the main looper each round
            // runs whatever that work posts back.
            ShadowLooper.idleMainLooper();
            if (!notifications().isEmpty()) return notifications().get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("no update notification");
    }

    /** Test stand-in for the device's media provider: keeps the Downloads rows and the bytes written to them. */
    public static class DeviceMediaProvider extends ContentProvider {
        /**
         * Rows are keyed by id and hold copies of the inserted values, so the app's own
         * ContentValues can change without affecting the record.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        private File dir;

        @Override
        public boolean onCreate() {
            try {
                // Each provider instance gets its own temporary directory, so file bytes do not
                // carry over between tests.
                dir = Files.createTempDirectory("downloads").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        /**
         * Each row's bytes live in a file named after its id.
         */
        File file(long id) {
            return new File(dir, String.valueOf(id));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids follow the row count: the first insert is 1 and the second is 2, which the blob
            // test relies on.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into an existing row, which is how IS_PENDING is cleared; an
            // unknown id changes nothing and returns 0.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            long id = ContentUris.parseId(uri);
            // Deletes both the bytes and the row; the return value reports whether a row existed.
            file(id).delete();
            return rows.remove(id) == null ? 0 : 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The mode string is turned into open flags, for example "w" to write the row's
                // file.
                return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
