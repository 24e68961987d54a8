/*
 * Hosts the app's web UI in a Capacitor bridge activity and links it to native features in both
 * directions. Page code calls a JavaScript interface named "Android" (HomeWireBridge, attached in
 * onStart) to read the device ID, open links, download or save files, install a signature-checked
 * update, request notification and overlay permissions and drive MusicOverlayService. Native state
 * goes back to the page by evaluating scripts that dispatch window CustomEvents or call global
 * hook functions: insets in CSS pixels, notification permission, music controls, pending shares
 * and push registration data. MobPush starts only after a privacy grant, which is stored in shared
 * preferences so later launches start it from onCreate.
 */
package cn.quatenix;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.MobPushReceiver;
import com.mob.pushsdk.PushReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * onCreate, onStart, onResume and onWindowFocusChanged each reapply the window and WebView setup.
 * Every method that pushes a script to the page first checks that bridge and its WebView exist and
 * does nothing otherwise.
 */
public class MainActivity extends BridgeActivity {
    private static final String PREFS_NAME = "homewire-native";
    private static final String PREF_PRIVACY_GRANTED = "privacy_granted";
    /**
     * Stores the last accepted shared text so it survives the activity being recreated before the
     * page reads it; consumeExternalShareText removes it.
     */
    private static final String PREF_PENDING_EXTERNAL_SHARE = "pending_external_share";
    /**
     * Action of the broadcast that MusicOverlayService sends back. The receiver is registered as
     * not exported, so other apps cannot deliver it.
     */
    private static final String ACTION_MUSIC_WEB_CONTROL = "cn.quatenix.action.MUSIC_WEB_CONTROL";
    /**
     * Matched in onRequestPermissionsResult to pick out the notification permission request.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 8103;
    /**
     * ensureNotificationChannel creates each of these IDs only when it is absent. Android fixes a
     * channel's sound and importance once the channel is created, so changing those settings needs
     * a new ID.
     */
    private static final String CHAT_NOTIFICATION_CHANNEL_ID = "chat_messages_v2";
    private static final String CHAT_SILENT_NOTIFICATION_CHANNEL_ID = "chat_messages_silent_v2";
    private static final String OPPO_NOTIFICATION_CHANNEL_ID = "push_oplus_category_content";
    private static final String TAG = "QuateNixPush";
    /**
     * Painted on the window, the decor view, the WebView and its parent, so this colour shows
     * behind the transparent system bars and during layout.
     */
    private static final int APP_BACKGROUND = Color.rgb(234, 219, 197);
    /**
     * Each delay is measured from the call to scheduleMobPushSyncRetries, not from the previous
     * retry. All five are posted at once, so syncs fire at 1.5, 4, 10, 30 and 60 seconds.
     */
    private static final long[] MOBPUSH_SYNC_RETRY_DELAYS_MS = new long[] {
        1500L,
        4000L,
        10000L,
        30000L,
        60000L
    };

    /**
     * Main-looper handler, used only for the delayed push sync retries.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MobPushReceiver mobPushReceiver;
    /**
     * Set true once per activity instance and never cleared. Every push sync and retry checks it
     * first.
     */
    private boolean mobPushStarted = false;
    /**
     * The three latest push values, sent to the page as JSON by postMobPushRegistration. An empty
     * string means the value is not yet known.
     */
    private String mobPushRegistrationId = "";
    private String mobPushDeviceToken = "";
    private String mobPushManufacturerChannel = "";
    /**
     * Generation counter for retry batches. Each scheduling increments it, and queued retries from
     * an older batch return early, so only the newest set of five runs.
     */
    private int mobPushRetryBatch = 0;
    /**
     * These start at -1. Every computed value is zero or more, so the first value after launch is
     * always posted.
     */
    private int lastKeyboardBottomCss = -1;
    private int lastSafeTopCss = -1;
    private int lastSafeBottomCss = -1;
    /**
     * In-memory copy of the shared text. The copy in preferences covers the case where this field
     * is lost.
     */
    private String pendingExternalShareText = "";
    /**
     * Payload held while the user is on the system overlay-permission screen. onResume reads it
     * and clears it.
     */
    private String pendingMusicOverlayPayload = "";
    private boolean musicControlReceiverRegistered = false;
    private boolean musicNotificationPermissionPrompted = false;

    /**
     * Forwards the web action extra of the overlay service's broadcast to the page as a
     * native-control event.
     */
    private final BroadcastReceiver musicControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION_MUSIC_WEB_CONTROL.equals(intent.getAction())) {
                return;
            }
            dispatchMusicControlToWeb(intent.getStringExtra(MusicOverlayService.EXTRA_WEB_ACTION));
        }
    };

    static class HomeWireBridge {
        private final Context context;

        HomeWireBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String getImei() {
            // Returns the same value as getDeviceIdentity.
            return getDeviceIdentity();
        }

        @JavascriptInterface
        public String getDeviceIdentity() {
            // Returns the Android ID, trimmed. A null value becomes an empty string, so the page
            // always receives a string.
            String value = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
            return value == null ? "" : value.trim();
        }

        @JavascriptInterface
        public void openExternalUrl(String rawUrl) {
            if (rawUrl == null || rawUrl.trim().isEmpty()) {
                return;
            }
            try {
                Uri uri = Uri.parse(rawUrl.trim());
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                String packageName = "";
                // The contains checks also match subdomains such as m.<host>. The short-link host
                // must match exactly.
                if (host.contains("bilibili.com") || host.equals("b23.tv")) {
                    packageName = "tv.danmaku.bili";
                } else if (host.contains("douyin.com") || host.contains("iesdouyin.com")) {
                    packageName = "com.ss.android.ugc.aweme";
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // With this flag, startActivity works for whatever kind of Context the bridge
                // holds.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!packageName.isEmpty()) {
                    intent.setPackage(packageName);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                        return;
                    }
                    intent.setPackage(null);
                }
                context.startActivity(intent);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public String consumeExternalShareText() {
            if (!(context instanceof MainActivity)) {
                return "";
            }
            return ((MainActivity) context).consumeExternalShareText();
        }

        @JavascriptInterface
        public void openAppSettings() {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public boolean hasNotificationPermission() {
            // Always false when the context is not MainActivity.
            return context instanceof MainActivity && ((MainActivity) context).hasNotificationPermission();
        }

        @JavascriptInterface
        public void requestNotificationPermission() {
            if (!(context instanceof MainActivity)) {
                return;
            }
            ((MainActivity) context).getWindow().getDecorView().post(() -> {
                ((MainActivity) context).requestNotificationPermissionIfNeeded();
            });
        }

        @JavascriptInterface
        public boolean hasLyricOverlayPermission() {
            return Settings.canDrawOverlays(context);
        }

        @JavascriptInterface
        public void syncMusicPlayback(String payload) {
            if (payload == null || payload.trim().isEmpty()) {
                return;
            }
            MusicOverlayService.sync(context, payload);
            if (context instanceof MainActivity) {
                ((MainActivity) context).getWindow().getDecorView().post(() -> {
                    ((MainActivity) context).promptMusicNotificationPermissionIfNeeded();
                });
            }
        }

        @JavascriptInterface
        public void enterLyricOverlayMode(String payload) {
            if (!(context instanceof MainActivity) || payload == null || payload.trim().isEmpty()) {
                return;
            }
            ((MainActivity) context).getWindow().getDecorView().post(() -> {
                ((MainActivity) context).enterMusicOverlayMode(payload);
            });
        }

        @JavascriptInterface
        public void stopMusicPlayback() {
            MusicOverlayService.stop(context);
        }

        @JavascriptInterface
        public void submitPrivacyGrantResult(boolean granted) {
            if (!granted || !(context instanceof MainActivity)) {
                return;
            }
            ((MainActivity) context).getWindow().getDecorView().post(() -> {
                ((MainActivity) context).startMobPushAfterPrivacyGrant();
            });
        }

        @JavascriptInterface
        public void syncMobPushRegistrationId() {
            if (!(context instanceof MainActivity)) {
                return;
            }
            ((MainActivity) context).getWindow().getDecorView().post(() -> {
                ((MainActivity) context).syncMobPushRegistrationToWeb();
            });
        }

        @JavascriptInterface
        public void downloadAndInstallApk(String rawUrl) {
            if (rawUrl == null || rawUrl.trim().isEmpty()) {
                return;
            }
            String downloadUrl = rawUrl.trim();
            new Thread(() -> {
                try {
                    File directory = new File(context.getExternalFilesDir(null), "updates");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    File target = new File(directory, "QuateNix-update.apk");
                    downloadToFile(downloadUrl, target);
                    if (!matchesInstalledSignature(target)) {
                        target.delete();
                        return;
                    }
                    ((MainActivity) context).getWindow().getDecorView().post(() -> installApk(target));
                } catch (Exception ignored) {}
            }).start();
        }

        @JavascriptInterface
        public void downloadMedia(String rawUrl, String fileName) {
            if (rawUrl == null || rawUrl.trim().isEmpty()) {
                return;
            }
            String downloadUrl = rawUrl.trim();
            String requestedName = sanitizeFileName(fileName);
            if (requestedName.isEmpty()) {
                requestedName = fileNameFromUrl(downloadUrl);
            }
            if (requestedName.isEmpty()) {
                requestedName = "HomeWire-" + System.currentTimeMillis();
            }
            String targetName = requestedName;
            new Thread(() -> {
                try {
                    File directory = new File(context.getExternalFilesDir(null), "HomeWire");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    File target = uniqueFile(directory, targetName);
                    downloadToFile(downloadUrl, target);
                    // A null MIME array lets the scanner infer the type from the extension. The
                    // file is opened on the main thread afterwards.
                    MediaScannerConnection.scanFile(context, new String[] { target.getAbsolutePath() }, null, null);
                    ((MainActivity) context).getWindow().getDecorView().post(() -> openDownloadedFile(target));
                } catch (Exception ignored) {}
            }).start();
        }

        @JavascriptInterface
        public void saveTextFile(String fileName, String content) {
            if (content == null || content.isEmpty()) {
                return;
            }
            String targetName = sanitizeFileName(fileName);
            if (targetName.isEmpty()) {
                targetName = "QuateNix-lyrics-" + System.currentTimeMillis() + ".json";
            }
            String finalName = targetName;
            new Thread(() -> {
                try {
                    File directory = new File(context.getExternalFilesDir(null), "QuateNix");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    File target = uniqueFile(directory, finalName);
                    // Opened for overwrite, although uniqueFile has already picked a name that did
                    // not exist.
                    try (FileOutputStream output = new FileOutputStream(target, false)) {
                        output.write(content.getBytes(StandardCharsets.UTF_8));
                        output.flush();
                    }
                    MediaScannerConnection.scanFile(
                        context,
                        new String[] { target.getAbsolutePath() },
                        new String[] { "application/json" },
                        null
                    );
                    ((MainActivity) context).getWindow().getDecorView().post(() -> openDownloadedFile(target));
                } catch (Exception ignored) {}
            }).start();
        }

        /**
         * Connect timeout is 15 seconds, and each read may block up to 30 seconds. Any failure
         * throws to the caller.
         */
        private void downloadToFile(String rawUrl, File target) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.connect();
            // Status codes of 400 and above disconnect and throw, which the caller swallows. The
            // target file is opened only after this check.
            if (connection.getResponseCode() >= 400) {
                connection.disconnect();
                throw new IllegalStateException("Download failed");
            }
            try (InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(target, false)) {
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } finally {
                // Runs whether the copy succeeds or throws.
                connection.disconnect();
            }
        }

        /**
         * Returns false on any exception, so an unreadable archive counts as a mismatch.
         */
        private boolean matchesInstalledSignature(File apk) {
            try {
                PackageManager packageManager = context.getPackageManager();
                // From API 28 the signing-certificates flag is used, which signersOf reads through
                // signingInfo. Older releases use the legacy signatures array.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
                PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
                if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                    return false;
                }
                PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
                Set<Signature> archiveSigners = signersOf(archive);
                // An empty archive signer set is rejected first, so two empty sets cannot count as
                // a match.
                return !archiveSigners.isEmpty() && archiveSigners.equals(signersOf(installed));
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Returns a set of the signing certificates. Comparing sets ignores order and duplicates,
         * and a missing array becomes an empty set.
         */
        private Set<Signature> signersOf(PackageInfo info) {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = info.signatures;
            }
            return signatures == null ? new HashSet<>() : new HashSet<>(Arrays.asList(signatures));
        }

        private void installApk(File target) {
            // getUriForFile throws IllegalArgumentException when no FileProvider with this
            // authority covers the file's path.
            Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                target
            );
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // Grants the receiving installer read access to the content URI for this intent only.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
        }

        private void openDownloadedFile(File target) {
            // Missing viewers are ignored. The MIME type comes from the file extension only.
            Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                target
            );
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(fileUri, mimeTypeForName(target.getName()));
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(openIntent);
            } catch (Exception ignored) {}
        }

        /**
         * Appends -1, -2 and so on before the extension until the name is free. For example,
         * "song.lrc" becomes "song-1.lrc" and then "song-2.lrc". Because it requires dot > 0,
         * ".hidden" is treated as having no extension and becomes ".hidden-1".
         */
        private File uniqueFile(File directory, String fileName) {
            int dot = fileName.lastIndexOf('.');
            String base = dot > 0 ? fileName.substring(0, dot) : fileName;
            String extension = dot > 0 ? fileName.substring(dot) : "";
            File candidate = new File(directory, fileName);
            int index = 1;
            while (candidate.exists()) {
                candidate = new File(directory, base + "-" + index + extension);
                index += 1;
            }
            return candidate;
        }

        private String sanitizeFileName(String fileName) {
            // Replaces \ / : * ? " < > | with underscores, collapses whitespace runs to one space,
            // and trims. For example, "a/b  c?.png" becomes "a_b c_.png"; null gives an empty
            // string.
            if (fileName == null) {
                return "";
            }
            return fileName
                .replaceAll("[\\\\/:*?\"<>|]", "_")
                .replaceAll("\\s+", " ")
                .trim();
        }

        private String fileNameFromUrl(String rawUrl) {
            // A path ending in "/" yields an empty name, and so does a malformed URL through the
            // catch. Either way the caller falls back to the timestamped name.
            try {
                String path = new URL(rawUrl).getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                return sanitizeFileName(URLDecoder.decode(name, StandardCharsets.UTF_8.name()));
            } catch (Exception ignored) {
                return "";
            }
        }

        private String mimeTypeForName(String fileName) {
            // Any other extension, or none, falls through to image/jpeg. toLowerCase uses the
            // default locale.
            String lower = fileName.toLowerCase();
            if (lower.endsWith(".png")) return "image/png";
            if (lower.endsWith(".webp")) return "image/webp";
            if (lower.endsWith(".gif")) return "image/gif";
            if (lower.endsWith(".mp4")) return "video/mp4";
            if (lower.endsWith(".webm")) return "video/webm";
            if (lower.endsWith(".mov")) return "video/quicktime";
            if (lower.endsWith(".json")) return "application/json";
            if (lower.endsWith(".lrc") || lower.endsWith(".yrc") || lower.endsWith(".txt")) return "text/plain";
            return "image/jpeg";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and window setup come before super.onCreate, where the bridge builds its WebView.
        // After super, the setup is applied again, and once more after the first layout pass
        // through the posted runnable.
        setTheme(R.style.AppTheme_NoActionBar);
        enableEdgeToEdge();
        super.onCreate(savedInstanceState);
        // Captures a share that launched the activity. Later shares arrive through onNewIntent.
        captureExternalShare(getIntent());
        ensureChatNotificationChannel();
        enableEdgeToEdge();
        prepareWebView();
        installBackHandler();
        registerMusicControlReceiver();
        // Starts push on its own only if a privacy grant was stored by an earlier call to
        // startMobPushAfterPrivacyGrant.
        maybeStartMobPushFromStoredGrant();
        getWindow().getDecorView().post(() -> {
            enableEdgeToEdge();
            prepareWebView();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bridge != null && bridge.getWebView() != null) {
            // The interface is registered again on every start under the same name "Android".
            bridge.getWebView().addJavascriptInterface(new HomeWireBridge(this), "Android");
            prepareWebView();
            notifyExternalShareAvailable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        enableEdgeToEdge();
        prepareWebView();
        // Refreshes the page's view of permission, push registration and pending shares each time
        // the activity returns to the foreground.
        postNotificationPermissionState();
        syncMobPushRegistrationToWeb();
        notifyExternalShareAvailable();
        // When returning from the overlay permission screen with permission granted, the overlay
        // starts and the task moves back. Otherwise any visible overlay is hidden and the page is
        // told it is not visible.
        if (!resumePendingMusicOverlay()) {
            if (MusicOverlayService.isOverlayVisible()) {
                MusicOverlayService.hideOverlay(this);
            }
            dispatchMusicOverlayVisibility(false);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only what was registered, and ignores failures of the music receiver.
        if (musicControlReceiverRegistered) {
            try {
                unregisterReceiver(musicControlReceiver);
            } catch (Exception ignored) {}
            musicControlReceiverRegistered = false;
        }
        // Removing the receiver stops push callbacks from reaching this destroyed instance.
        if (mobPushReceiver != null) {
            MobPush.removePushReceiver(mobPushReceiver);
            mobPushReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent);
        captureExternalShare(intent);
        // Vendor push data in the intent is parsed only once push has started.
        if (mobPushStarted) {
            MobPush.parseManufacturerMessage(intent);
            syncMobPushRegistrationToWeb();
        }
        notifyExternalShareAvailable();
    }

    private void captureExternalShare(Intent intent) {
        // Only ACTION_SEND is handled. The text comes from EXTRA_TEXT, or else from the first clip
        // item coerced to text.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) {
            return;
        }
        CharSequence sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (sharedText == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
            sharedText = intent.getClipData().getItemAt(0).coerceToText(this);
        }
        if (sharedText == null) {
            return;
        }
        String text = sharedText.toString().trim();
        String lower = text.toLowerCase(Locale.ROOT);
        // Text that names none of the listed video hosts is ignored, and any earlier pending share
        // is kept.
        if (!lower.contains("bilibili.com")
            && !lower.contains("b23.tv")
            && !lower.contains("douyin.com")
            && !lower.contains("iesdouyin.com")) {
            return;
        }
        // Stores at most 4000 characters. A 5000-character share keeps the first 4000.
        pendingExternalShareText = text.length() > 4000 ? text.substring(0, 4000) : text;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(PREF_PENDING_EXTERNAL_SHARE, pendingExternalShareText)
            .apply();
    }

    private void registerMusicControlReceiver() {
        // Idempotent: the flag prevents a second registration of the same receiver.
        if (musicControlReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_MUSIC_WEB_CONTROL);
        ContextCompat.registerReceiver(this, musicControlReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        musicControlReceiverRegistered = true;
    }

    private void dispatchMusicControlToWeb(String action) {
        if (action == null || action.trim().isEmpty()) {
            return;
        }
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        // The action goes through jsonString, so quotes or backslashes in it cannot break the
        // script. For example, "play" becomes detail {action:"play"}.
        String script =
            "window.dispatchEvent(new CustomEvent('myalbum:native-control',{detail:{action:" +
            jsonString(action.trim()) +
            "}}));";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void dispatchMusicOverlayPermission(boolean granted) {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        String script =
            "window.dispatchEvent(new CustomEvent('myalbum:lyric-overlay-permission',{detail:{granted:" +
            (granted ? "true" : "false") +
            "}}));";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void dispatchMusicOverlayVisibility(boolean visible) {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        String script =
            "window.dispatchEvent(new CustomEvent('myalbum:lyric-overlay-visibility',{detail:{visible:" +
            (visible ? "true" : "false") +
            "}}));";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void enterMusicOverlayMode(String payload) {
        // With overlay permission, the overlay starts at once. Without it, the payload is held and
        // the system settings screen opens, and onResume checks the result. If that screen cannot
        // open, the payload is dropped and the page is told permission was denied.
        if (payload == null || payload.trim().isEmpty()) {
            return;
        }
        if (Settings.canDrawOverlays(this)) {
            startMusicOverlayAndBackground(payload);
            return;
        }
        pendingMusicOverlayPayload = payload;
        try {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())
            );
            startActivity(intent);
        } catch (Exception ignored) {
            pendingMusicOverlayPayload = "";
            dispatchMusicOverlayPermission(false);
        }
    }

    private boolean resumePendingMusicOverlay() {
        // Returns true only when the overlay was started. Once a payload was pending, the
        // permission result is reported either way, and the payload is cleared before the check so
        // it is used at most once.
        if (pendingMusicOverlayPayload.isEmpty()) {
            return false;
        }
        String payload = pendingMusicOverlayPayload;
        pendingMusicOverlayPayload = "";
        boolean granted = Settings.canDrawOverlays(this);
        dispatchMusicOverlayPermission(granted);
        if (!granted) {
            return false;
        }
        startMusicOverlayAndBackground(payload);
        return true;
    }

    private void startMusicOverlayAndBackground(String payload) {
        MusicOverlayService.showOverlay(this, payload);
        // Moves the whole task to the background 180 ms after asking the service to show the
        // overlay.
        getWindow().getDecorView().postDelayed(() -> moveTaskToBack(true), 180);
    }

    private void promptMusicNotificationPermissionIfNeeded() {
        // The flag is set before asking, so a denied request is not repeated for this activity
        // instance.
        if (musicNotificationPermissionPrompted || hasNotificationPermission()) {
            return;
        }
        musicNotificationPermissionPrompted = true;
        requestNotificationPermissionIfNeeded();
    }

    private String consumeExternalShareText() {
        // Prefers the in-memory copy and falls back to preferences. Both are cleared, and an empty
        // string means nothing is pending.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String text = pendingExternalShareText.isEmpty()
            ? prefs.getString(PREF_PENDING_EXTERNAL_SHARE, "")
            : pendingExternalShareText;
        pendingExternalShareText = "";
        prefs.edit().remove(PREF_PENDING_EXTERNAL_SHARE).apply();
        return text == null ? "" : text;
    }

    private void notifyExternalShareAvailable() {
        // The event only signals that a share is waiting. The page must call
        // consumeExternalShareText to read it.
        if (pendingExternalShareText.isEmpty()
            && getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(PREF_PENDING_EXTERNAL_SHARE, "")
                .isEmpty()) {
            return;
        }
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        webView.post(() -> webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('homewire:external-share'));",
            null
        ));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the user chose, the page gets the new state and push syncing restarts. The
        // retry and sync calls do nothing if push has not started.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            postNotificationPermissionState();
            scheduleMobPushSyncRetries();
            syncMobPushRegistrationToWeb();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enableEdgeToEdge();
            prepareWebView();
            postNotificationPermissionState();
        }
    }

    private void enableEdgeToEdge() {
        // Lets content draw under transparent status and navigation bars and into short-edge
        // cutouts, with dark bar icons on the light background. The insets controller and the
        // legacy flags are both set.
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(APP_BACKGROUND));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }

        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the scrim the system may otherwise draw behind transparent bars from API
            // 29.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        // Stops the decor view padding content for the system bars. Inset sizes reach the page
        // through installKeyboardInsetsBridge instead.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        window.getDecorView().setBackgroundColor(APP_BACKGROUND);
    }

    private void prepareWebView() {
        // Disables zoom and wide viewport, hides scrollbars and overscroll, and removes parent
        // padding, so the page alone handles insets.
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        WebView webView = bridge.getWebView();
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        webView.setBackgroundColor(APP_BACKGROUND);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setFitsSystemWindows(false);
        // Returns true for multi-touch events, consuming them so pinch gestures never reach the
        // WebView. Single-finger events pass through.
        webView.setOnTouchListener((view, event) -> event.getPointerCount() > 1);
        installKeyboardInsetsBridge();

        View parent = (View) webView.getParent();
        if (parent != null) {
            parent.setBackgroundColor(APP_BACKGROUND);
            parent.setFitsSystemWindows(false);
            parent.setPadding(0, 0, 0, 0);
            ViewCompat.requestApplyInsets(parent);
        }
        ViewCompat.requestApplyInsets(webView);
    }

    /**
     * Setting the listener replaces any earlier one on the decor view, so repeated calls leave one
     * listener. It returns the insets unchanged.
     */
    private void installKeyboardInsetsBridge() {
        View decorView = getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets safeAreaInsets = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()
            );
            // The IME inset includes the navigation bar area, so that part is subtracted. For
            // example, with an IME bottom of 900 px, a nav bar of 126 px and density 3, 774 px is
            // posted as 258 CSS px. A hidden keyboard posts 0.
            int keyboardBottomPx = insets.isVisible(WindowInsetsCompat.Type.ime())
                ? Math.max(0, ime.bottom - navBars.bottom)
                : 0;
            // Density is floored at 1, so pixel values are never scaled up.
            float density = Math.max(1f, getResources().getDisplayMetrics().density);
            int keyboardBottomCss = Math.round(keyboardBottomPx / density);
            int safeTopCss = Math.round(safeAreaInsets.top / density);
            int safeBottomCss = Math.round(navBars.bottom / density);
            postKeyboardBottom(keyboardBottomCss);
            postNativeSafeTop(safeTopCss);
            postNativeSafeBottom(safeBottomCss);
            return insets;
        });
        ViewCompat.requestApplyInsets(decorView);
    }

    private void postKeyboardBottom(int keyboardBottomCss) {
        // Sends only changes. The last value is stored before the WebView check, so a value
        // computed while no WebView exists is not sent again until it changes.
        if (keyboardBottomCss == lastKeyboardBottomCss) {
            return;
        }
        lastKeyboardBottomCss = keyboardBottomCss;
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        // Sets a global for late readers and dispatches an event. The createEvent branch covers
        // engines that lack the CustomEvent constructor.
        String script =
            "(function(){" +
            "var bottom=" + keyboardBottomCss + ";" +
            "window.HomeWireNativeKeyboardBottom=bottom;" +
            "var event;" +
            "try{event=new CustomEvent('homewire:native-keyboard',{detail:{bottom:bottom}});}" +
            "catch(e){event=document.createEvent('CustomEvent');event.initCustomEvent('homewire:native-keyboard',false,false,{bottom:bottom});}" +
            "window.dispatchEvent(event);" +
            "})();";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void installBackHandler() {
        // The callback is always enabled, so every back press goes to the page first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dispatchHomeWireBack(this);
            }
        });
    }

    private boolean shouldUseHuaweiTabletSafeAreaFallback() {
        // True only when the manufacturer or brand contains one vendor string and the device is
        // tablet sized. That means smallestScreenWidthDp of 600 or more, or else the smaller
        // screen dimension is 600 dp or more. For example, 1600x2560 px at density 2 gives 800 dp
        // and returns true.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String identity = (manufacturer + " " + brand).toLowerCase(Locale.US);
        if (!identity.contains("huawei")) {
            return false;
        }
        if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            return true;
        }
        float density = Math.max(1f, getResources().getDisplayMetrics().density);
        float widthDp = getResources().getConfiguration().screenWidthDp;
        float heightDp = getResources().getConfiguration().screenHeightDp;
        // Configuration reports 0 for an undefined size, so the check falls back to display pixels
        // divided by density.
        if (widthDp <= 0 || heightDp <= 0) {
            widthDp = getResources().getDisplayMetrics().widthPixels / density;
            heightDp = getResources().getDisplayMetrics().heightPixels / density;
        }
        return Math.min(widthDp, heightDp) >= 600f;
    }

    private void postNativeSafeTop(int safeTopCss) {
        // On devices that do not match the fallback check, the top inset is always posted as 0. On
        // matching tablets the real status-bar and cutout height is posted.
        int fallbackSafeTopCss = shouldUseHuaweiTabletSafeAreaFallback()
            ? Math.max(0, safeTopCss)
            : 0;
        if (fallbackSafeTopCss == lastSafeTopCss) {
            return;
        }
        lastSafeTopCss = fallbackSafeTopCss;
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        String script =
            "(function(){" +
            "var top=" + fallbackSafeTopCss + ";" +
            "window.HomeWireNativeSafeTop=top;" +
            "var event;" +
            "try{event=new CustomEvent('homewire:native-safe-area',{detail:{top:top}});}" +
            "catch(e){event=document.createEvent('CustomEvent');event.initCustomEvent('homewire:native-safe-area',false,false,{top:top});}" +
            "window.dispatchEvent(event);" +
            "})();";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void postNativeSafeBottom(int safeBottomCss) {
        // This uses the same event name as the top inset but carries only a bottom key, so
        // listeners must check which key is present.
        int fallbackSafeBottomCss = Math.max(0, safeBottomCss);
        if (fallbackSafeBottomCss == lastSafeBottomCss) {
            return;
        }
        lastSafeBottomCss = fallbackSafeBottomCss;
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        String script =
            "(function(){" +
            "var bottom=" + fallbackSafeBottomCss + ";" +
            "window.HomeWireNativeSafeBottom=bottom;" +
            "var event;" +
            "try{event=new CustomEvent('homewire:native-safe-area',{detail:{bottom:bottom}});}" +
            "catch(e){event=document.createEvent('CustomEvent');event.initCustomEvent('homewire:native-safe-area',false,false,{bottom:bottom});}" +
            "window.dispatchEvent(event);" +
            "})();";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void maybeStartMobPushFromStoredGrant() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs.getBoolean(PREF_PRIVACY_GRANTED, false)) {
            startMobPushAfterPrivacyGrant();
        }
    }

    private void ensureChatNotificationChannel() {
        // Creates three channels on API 26 and above: a sounding high-importance chat channel, a
        // silent high-importance chat channel, and a default-importance channel with sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        ensureNotificationChannel(
            manager,
            CHAT_NOTIFICATION_CHANNEL_ID,
            "聊天消息",
            "HOMEWIRE 聊天消息提醒",
            NotificationManager.IMPORTANCE_HIGH,
            true
        );
        ensureNotificationChannel(
            manager,
            CHAT_SILENT_NOTIFICATION_CHANNEL_ID,
            "静音聊天消息",
            "已在房间设置中关闭声音的聊天消息",
            NotificationManager.IMPORTANCE_HIGH,
            false
        );
        ensureNotificationChannel(
            manager,
            OPPO_NOTIFICATION_CHANNEL_ID,
            "内容与营销",
            "OPPO 推送通道",
            NotificationManager.IMPORTANCE_DEFAULT,
            true
        );
    }

    private void ensureNotificationChannel(
        NotificationManager manager,
        String channelId,
        String name,
        String description,
        int importance,
        boolean playSound
    ) {
        // Skips existing channels, so later changes to these arguments do not affect installs
        // where the channel already exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager.getNotificationChannel(channelId) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        channel.enableVibration(true);
        if (playSound) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
        } else {
            channel.setSound(null, null);
        }
        channel.setShowBadge(true);
        // Private visibility hides the notification's content on a secure lock screen.
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    private void startMobPushAfterPrivacyGrant() {
        // The grant is saved before anything else, so the next onCreate starts push even if a
        // later step throws.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_PRIVACY_GRANTED, true)
            .apply();
        postNotificationPermissionState();
        // One-time setup. The receiver is added before the SDK grant, so command callbacks during
        // start-up have a listener. Each SDK call is wrapped so that one failing step does not
        // skip the rest.
        if (!mobPushStarted) {
            mobPushStarted = true;
            registerMobPushReceiver();
            try {
                MobSDK.submitPolicyGrantResult(true);
                Log.i(TAG, "MobSDK privacy grant submitted");
            } catch (Throwable error) {
                Log.w(TAG, "MobSDK privacy grant failed", error);
            }
            try {
                // Handles a vendor push message carried by the intent that launched the activity.
                MobPush.parseManufacturerMessage(getIntent());
            } catch (Throwable error) {
                Log.w(TAG, "MobPush parse manufacturer message failed", error);
            }
            try {
                MobPush.startNotificationMonitor();
            } catch (Throwable ignored) {}
            scheduleMobPushSyncRetries();
        }
        // Runs on every call, including when push had already started.
        syncMobPushRegistrationToWeb();
    }

    private void requestNotificationPermissionIfNeeded() {
        // Below Android 13 there is no runtime notification permission, so only the current state
        // is posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            postNotificationPermissionState();
            return;
        }
        boolean granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            postNotificationPermissionState();
            return;
        }
        // The result arrives in onRequestPermissionsResult. If the system suppresses the dialog,
        // the callback still arrives and reports the state.
        ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.POST_NOTIFICATIONS },
            NOTIFICATION_PERMISSION_REQUEST
        );
    }

    private boolean hasNotificationPermission() {
        // True on any release below Android 13. On newer ones it reflects the POST_NOTIFICATIONS
        // grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED;
    }

    private void postNotificationPermissionState() {
        // Sets window.HomeWireNotificationPermission and dispatches
        // homewire:notification-permission with the current boolean.
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        boolean granted = hasNotificationPermission();
        WebView webView = bridge.getWebView();
        String script =
            "(function(){" +
            "var granted=" + (granted ? "true" : "false") + ";" +
            "window.HomeWireNotificationPermission=granted;" +
            "var event;" +
            "try{event=new CustomEvent('homewire:notification-permission',{detail:{granted:granted}});}" +
            "catch(e){event=document.createEvent('CustomEvent');event.initCustomEvent('homewire:notification-permission',false,false,{granted:granted});}" +
            "window.dispatchEvent(event);" +
            "})();";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void registerMobPushReceiver() {
        // Only one receiver per activity. onDestroy clears the field.
        if (mobPushReceiver != null) {
            return;
        }
        mobPushReceiver = new PushReceiver() {
            @Override
            public void onNotifyMessageReceive(Context context, MobPushNotifyMessage message) {
                syncMobPushRegistrationToWeb();
            }

            @Override
            public void onCustomMessageReceive(Context context, MobPushCustomMessage message) {}

            @Override
            public void onNotifyMessageOpenedReceive(Context context, MobPushNotifyMessage message) {
                syncMobPushRegistrationToWeb();
            }

            @Override
            public void onTagsCallback(Context context, String[] tags, int operation, int errorCode) {}

            @Override
            public void onAliasCallback(Context context, String alias, int operation, int errorCode) {}

            // Records tokens from command callbacks. A vendor channel name is kept even when its
            // token is rejected, while a MobPush-channel token becomes the registration ID.
            @Override
            public void onCommandReceive(int type, Map<String, Object> data) {
                String channel = valueFromMap(data, "Channel");
                String token = valueFromMap(data, "Token");
                String message = valueFromMap(data, "Message");
                String normalizedChannel = normalizePushChannel(channel);
                Log.i(TAG, "MobPush command type=" + type + ", channel=" + normalizedChannel +
                    ", token=" + shortValue(token) +
                    (message.isEmpty() ? "" : ", message=" + message));

                // Types 1 and 2 carry channel tokens; type 3 reports a vendor channel failure.
                if (type == 1 || type == 2) {
                    if (isVendorPushChannel(normalizedChannel)) {
                        mobPushManufacturerChannel = normalizedChannel;
                        // A token equal to the known registration ID is not taken as a vendor
                        // token.
                        if (isUsableManufacturerToken(token)) {
                            mobPushDeviceToken = token.trim();
                            Log.i(TAG, "Manufacturer token accepted, channel=" + mobPushManufacturerChannel +
                                ", token=" + shortValue(mobPushDeviceToken));
                        }
                    } else if (isMobPushChannel(normalizedChannel) && !token.isEmpty()) {
                        mobPushRegistrationId = token.trim();
                        Log.i(TAG, "MobPush RID callback received, rid=" + shortValue(mobPushRegistrationId));
                    }
                } else if (type == 3) {
                    Log.w(TAG, "MobPush vendor channel init failed: " + message);
                }
                // Only types 1 to 3 restart the retries and push an update to the page.
                if (type != 1 && type != 2 && type != 3) {
                    return;
                }
                scheduleMobPushSyncRetries();
                syncMobPushRegistrationToWeb();
            }
        };
        MobPush.addPushReceiver(mobPushReceiver);
        Log.i(TAG, "MobPush receiver registered");
    }

    private void syncMobPushRegistrationToWeb() {
        // Fetches the device token and then the registration ID. Each callback posts the whole
        // registration, so one sync can update the page twice, and the first update may still hold
        // the previous registration ID.
        if (!mobPushStarted) {
            return;
        }
        syncMobPushDeviceToken();
        try {
            MobPush.getRegistrationId(new MobPushCallback<String>() {
                @Override
                public void onCallback(String registrationId) {
                    if (registrationId != null && !registrationId.trim().isEmpty()) {
                        mobPushRegistrationId = registrationId.trim();
                        Log.i(TAG, "MobPush RID fetched: " + shortValue(mobPushRegistrationId));
                    }
                    postMobPushRegistration();
                }
            });
        } catch (Throwable error) {
            Log.w(TAG, "MobPush getRegistrationId failed", error);
            // When the fetch call throws, the current values are still posted.
            postMobPushRegistration();
        }
    }

    private void syncMobPushDeviceToken() {
        // Non-vendor tokens are logged and dropped, but the current values are still posted.
        try {
            MobPush.getDeviceToken(new MobPushCallback<String>() {
                @Override
                public void onCallback(String deviceToken) {
                    if (isUsableFetchedManufacturerToken(deviceToken)) {
                        mobPushDeviceToken = deviceToken.trim();
                        // Infers the channel from the device when no command has named one.
                        if (mobPushManufacturerChannel.isEmpty()) {
                            mobPushManufacturerChannel = inferredManufacturerChannel();
                        }
                        Log.i(TAG, "Manufacturer token fetched: channel=" + mobPushManufacturerChannel +
                            ", token=" + shortValue(mobPushDeviceToken));
                    } else if (deviceToken != null && !deviceToken.trim().isEmpty()) {
                        Log.i(TAG, "Ignored non-manufacturer token from getDeviceToken: " +
                            shortValue(deviceToken));
                    }
                    postMobPushRegistration();
                }
            });
        } catch (Throwable error) {
            Log.w(TAG, "MobPush getDeviceToken failed", error);
        }
    }

    private void scheduleMobPushSyncRetries() {
        // Example: calls at 0 s and 5 s create batches 1 and 2. Batch 1's retries at 1.5 s and 4 s
        // run, its 10, 30 and 60 s retries see the newer batch and return, and batch 2 runs at
        // 6.5, 9, 15, 35 and 65 s.
        if (!mobPushStarted) {
            return;
        }
        final int batch = ++mobPushRetryBatch;
        for (long delay : MOBPUSH_SYNC_RETRY_DELAYS_MS) {
            mainHandler.postDelayed(() -> {
                if (!mobPushStarted || batch != mobPushRetryBatch) {
                    return;
                }
                syncMobPushRegistrationToWeb();
            }, delay);
        }
    }

    private void postMobPushRegistration() {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        String payload = mobPushRegistrationJson();
        // Each hook is called only if the page has defined it. The registration ID is passed alone
        // to the first hook and inside the JSON to the second.
        String script =
            "window.HomeWireMobPushRegistrationId && window.HomeWireMobPushRegistrationId(" +
            jsonString(mobPushRegistrationId) +
            ");" +
            "window.HomeWireMobPushRegistration && window.HomeWireMobPushRegistration(" +
            payload +
            ");";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private String mobPushRegistrationJson() {
        // Produces, for example, {"registrationId":"abc","deviceToken":"","manufacturer":"oppo"},
        // with every value escaped by jsonString.
        StringBuilder json = new StringBuilder();
        json.append("{\"registrationId\":")
            .append(jsonString(mobPushRegistrationId))
            .append(",\"deviceToken\":")
            .append(jsonString(mobPushDeviceToken))
            .append(",\"manufacturer\":")
            .append(jsonString(mobPushManufacturerChannel))
            .append("}");
        return json.toString();
    }

    private String valueFromMap(Map<String, Object> data, String key) {
        // Missing keys or null values give an empty string. Other values are converted with
        // String.valueOf and trimmed.
        if (data == null || key == null) {
            return "";
        }
        Object value = data.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    private String normalizePushChannel(String channel) {
        return channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);
    }

    private boolean isMobPushChannel(String channel) {
        return "mobpush".equals(channel) || "mob".equals(channel);
    }

    private boolean isVendorPushChannel(String channel) {
        return "oppo".equals(channel) ||
            "huawei".equals(channel) ||
            "honor".equals(channel) ||
            "xiaomi".equals(channel) ||
            "vivo".equals(channel) ||
            "meizu".equals(channel) ||
            "fcm".equals(channel);
    }

    private boolean isUsableManufacturerToken(String token) {
        // The token must be non-blank and, when a registration ID is known, differ from it.
        if (token == null) {
            return false;
        }
        String trimmed = token.trim();
        return !trimmed.isEmpty() &&
            (mobPushRegistrationId.isEmpty() || !trimmed.equals(mobPushRegistrationId));
    }

    private boolean isUsableFetchedManufacturerToken(String token) {
        // Fetched tokens face an extra rule when no channel is known: the device must map to a
        // vendor and the token must be at least 24 characters. For example, a 20-character token
        // on such a device is rejected.
        if (!isUsableManufacturerToken(token)) {
            return false;
        }
        if (!mobPushManufacturerChannel.isEmpty()) {
            return true;
        }
        String trimmed = token.trim();
        String inferredChannel = inferredManufacturerChannel();
        return !inferredChannel.isEmpty() && trimmed.length() >= 24;
    }

    private String inferredManufacturerChannel() {
        // Maps manufacturer and brand substrings to a channel name. Checks run in this order and
        // the first match wins. No match returns an empty string, and fcm is never inferred here.
        String manufacturer = normalizePushChannel(Build.MANUFACTURER);
        String brand = normalizePushChannel(Build.BRAND);
        String identity = manufacturer + " " + brand;
        if (identity.contains("oppo") ||
            identity.contains("oneplus") ||
            identity.contains("realme")) {
            return "oppo";
        }
        if (identity.contains("huawei")) {
            return "huawei";
        }
        if (identity.contains("honor")) {
            return "honor";
        }
        if (identity.contains("xiaomi") ||
            identity.contains("redmi") ||
            identity.contains("poco")) {
            return "xiaomi";
        }
        if (identity.contains("vivo")) {
            return "vivo";
        }
        if (identity.contains("meizu")) {
            return "meizu";
        }
        return "";
    }

    private String shortValue(String value) {
        // Shortens values for logs. For example, "abcdefghijklmnop" (16 chars) becomes
        // "abcdef...mnop(16)". Values of 10 characters or fewer are returned whole, and blank ones
        // give an empty string.
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() <= 10) {
            return trimmed;
        }
        return trimmed.substring(0, 6) + "..." + trimmed.substring(trimmed.length() - 4) +
            "(" + trimmed.length() + ")";
    }

    private String jsonString(String value) {
        StringBuilder builder = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index += 1) {
            char character = value.charAt(index);
            switch (character) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        builder.append(String.format("\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
            }
        }
        builder.append("\"");
        return builder.toString();
    }

    private void dispatchHomeWireBack(OnBackPressedCallback callback) {
        // Asks the page's back hook first, and the hook's errors count as not handled. The
        // evaluateJavascript result is JSON text, so a true result arrives as "true". When not
        // handled, this callback is disabled for one re-dispatch so the next callback or the
        // default action runs, then re-enabled; without that, onBackPressed would call this
        // callback again.
        if (bridge == null || bridge.getWebView() == null) {
            // With no WebView, the callback is left disabled after the re-dispatch.
            callback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        String script =
            "(function(){" +
            "try{return !!(window.HomeWireHandleNativeBack && window.HomeWireHandleNativeBack());}" +
            "catch(e){return false;}" +
            "})();";

        bridge.getWebView().evaluateJavascript(script, result -> {
            if ("true".equals(result)) {
                return;
            }
            callback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            callback.setEnabled(true);
        });
    }
}
