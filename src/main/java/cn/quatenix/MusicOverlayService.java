/*
 * Runs a foreground service that mirrors the playback state reported by the app's web layer into a
 * media notification, a MediaSession and an optional floating lyric window. Callers use the static
 * helpers, which start the service with an action and a JSON payload. onStartCommand routes each
 * action: payloads are merged into latestPayload and PlaybackData, which then feed the
 * notification, the session and the overlay's WebView through syncPayload. Notification buttons
 * and session callbacks change local state and send a package-scoped broadcast back to the web
 * layer. The overlay is a WindowManager window hosting a WebView. While unlocked, a long press
 * drags it and its bottom-right corner resizes it, and its position, size and lock flag are saved
 * in SharedPreferences.
 */
package cn.quatenix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.Iterator;

import org.json.JSONObject;

public class MusicOverlayService extends Service {

    /**
     * Broadcast action sent by dispatchWebControl; EXTRA_WEB_ACTION carries "play", "pause" or
     * "next" at the shown call sites.
     */
    public static final String ACTION_WEB_CONTROL = "cn.quatenix.action.MUSIC_WEB_CONTROL";
    public static final String EXTRA_WEB_ACTION = "web_action";

    /**
     * Android fixes a channel's settings once it is created, and ensureNotificationChannel never
     * recreates an existing channel, so changing its importance or sound takes a new id.
     */
    private static final String CHANNEL_ID = "music_playback_v1";
    /**
     * The same id is used for startForeground and for every later notify, so each update replaces
     * the one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 27031;
    /**
     * Preference file for the overlay's geometry and lock flag. The sizes and offsets stored under
     * these keys are raw pixels, not dp.
     */
    private static final String PREFS = "quatenix-music-overlay";
    private static final String PREF_X = "overlay_x";
    private static final String PREF_Y = "overlay_y";
    private static final String PREF_WIDTH = "overlay_width";
    private static final String PREF_HEIGHT = "overlay_height";
    private static final String PREF_LOCKED = "overlay_locked";
    private static final String OVERLAY_URL = "file:///android_asset/public/lyric-overlay.html";

    /**
     * SYNC and SHOW_OVERLAY come from the static helpers. TOGGLE_PLAY, NEXT, TOGGLE_LOCK and STOP
     * come from the notification's PendingIntents. HIDE_OVERLAY comes from hideOverlay.
     */
    private static final String ACTION_SYNC = "cn.quatenix.music.SYNC";
    private static final String ACTION_SHOW_OVERLAY = "cn.quatenix.music.SHOW_OVERLAY";
    private static final String ACTION_HIDE_OVERLAY = "cn.quatenix.music.HIDE_OVERLAY";
    private static final String ACTION_STOP = "cn.quatenix.music.STOP";
    private static final String ACTION_TOGGLE_PLAY = "cn.quatenix.music.TOGGLE_PLAY";
    private static final String ACTION_NEXT = "cn.quatenix.music.NEXT";
    private static final String ACTION_TOGGLE_LOCK = "cn.quatenix.music.TOGGLE_LOCK";
    private static final String EXTRA_PAYLOAD = "payload";

    /**
     * Static and volatile so the static helpers can read it without a service instance. It becomes
     * true only after addView succeeds and false whenever the overlay is removed or fails to
     * attach.
     */
    private static volatile boolean overlayVisible = false;

    private final PlaybackData playback = new PlaybackData();

    private NotificationManager notificationManager;
    private SharedPreferences preferences;
    private MediaSession mediaSession;
    private WindowManager windowManager;
    private LyricOverlayContainer overlayView;
    private WindowManager.LayoutParams overlayParams;
    /**
     * Accumulated payload forwarded verbatim to the overlay page. Keys from successive payloads
     * are merged into it, and it is cleared only when the track key changes.
     */
    private JSONObject latestPayload = new JSONObject();
    /**
     * Ensures startForeground runs once per service run; later notification updates go through
     * NotificationManager.notify.
     */
    private boolean foregroundStarted = false;
    private boolean overlayLocked = false;

    public static boolean isOverlayVisible() {
        return overlayVisible;
    }

    public static void sync(Context context, String payloadJson) {
        startForegroundAction(context, ACTION_SYNC, payloadJson);
    }

    public static void showOverlay(Context context, String payloadJson) {
        startForegroundAction(context, ACTION_SHOW_OVERLAY, payloadJson);
    }

    /**
     * Returns early when no overlay is shown, which avoids starting the service only to hide
     * nothing. It uses plain startService because the hide branch never calls startForeground.
     */
    public static void hideOverlay(Context context) {
        if (!overlayVisible) return;
        context.startService(new Intent(context, MusicOverlayService.class).setAction(ACTION_HIDE_OVERLAY));
    }

    /**
     * Stopping the service reaches onDestroy, which removes the overlay and releases the media
     * session.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, MusicOverlayService.class));
    }

    /**
     * startForegroundService obliges the service to call startForeground soon after. The SYNC and
     * SHOW_OVERLAY actions sent from here reach ensureForeground in onStartCommand. A null payload
     * adds no extra, and applyPayload then ignores it.
     */
    private static void startForegroundAction(Context context, String action, String payloadJson) {
        Intent intent = new Intent(context, MusicOverlayService.class).setAction(action);
        if (payloadJson != null) intent.putExtra(EXTRA_PAYLOAD, payloadJson);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The preferences must be loaded before the lock flag is read, and the channel must exist
     * before any notification is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = getSystemService(NotificationManager.class);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        overlayLocked = preferences.getBoolean(PREF_LOCKED, false);
        ensureNotificationChannel();
        createMediaSession();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a sync with no payload, so only the foreground notification
        // is posted again.
        String action = intent == null ? ACTION_SYNC : intent.getAction();

        // These control branches return before ensureForeground. They come from the notification
        // or from hideOverlay, which expect the service to be running already.
        if (ACTION_STOP.equals(action)) {
            stopPlaybackService();
            return START_NOT_STICKY;
        }

        if (ACTION_HIDE_OVERLAY.equals(action)) {
            removeOverlay();
            refreshNotification();
            return START_NOT_STICKY;
        }

        if (ACTION_TOGGLE_PLAY.equals(action)) {
            setPlaying(!playback.playing, true);
            return START_NOT_STICKY;
        }

        if (ACTION_NEXT.equals(action)) {
            dispatchWebControl("next");
            return START_NOT_STICKY;
        }

        if (ACTION_TOGGLE_LOCK.equals(action)) {
            setOverlayLocked(!overlayLocked);
            return START_NOT_STICKY;
        }

        // SYNC, SHOW_OVERLAY and any unrecognised action reach this point. The payload is applied
        // before the notification is built, so the notification shows the new title and state. The
        // overlay is shown only after the service is in the foreground.
        applyPayload(intent == null ? null : intent.getStringExtra(EXTRA_PAYLOAD));
        ensureForeground();
        if (ACTION_SHOW_OVERLAY.equals(action)) showOverlayInternal();
        return START_NOT_STICKY;
    }

    /**
     * Rotation or a display change alters the screen metrics. Rebuilding the overlay re-runs the
     * clamping in showOverlayInternal, so the saved size and position are fitted to the new
     * screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!overlayVisible) return;
        removeOverlay();
        showOverlayInternal();
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        foregroundStarted = false;
        super.onDestroy();
    }

    /**
     * Swiping the app away from recents tears down the notification and the overlay together.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopPlaybackService();
        super.onTaskRemoved(rootIntent);
    }

    private void ensureNotificationChannel() {
        // Channels exist only from Android O onward. Older versions build the notification without
        // a channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null) return;
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "音乐播放",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("音乐播放控制与悬浮歌词");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Hardware media buttons and system media controls reach these callbacks. Play and pause go
     * through setPlaying, which also tells the web layer. Skip is passed straight to the web
     * layer, because the next track is chosen there.
     */
    private void createMediaSession() {
        mediaSession = new MediaSession(this, "QuateNixMusic");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                setPlaying(true, true);
            }

            @Override
            public void onPause() {
                setPlaying(false, true);
            }

            @Override
            public void onSkipToNext() {
                dispatchWebControl("next");
            }

            @Override
            public void onStop() {
                stopPlaybackService();
            }
        });
        mediaSession.setActive(true);
    }

    /**
     * Merges a partial payload. Keys missing from it keep their earlier values. For example, if
     * the stored trackKey is "a", a payload without trackKey keeps "a" and merges into it, while a
     * payload with trackKey "b" first clears latestPayload so stale lyric fields of the old track
     * are dropped. Invalid JSON is swallowed.
     */
    private void applyPayload(String payloadJson) {
        if (payloadJson == null || payloadJson.trim().isEmpty()) return;
        try {
            JSONObject next = new JSONObject(payloadJson);
            // The first payload compares against "" because latestPayload starts empty.
            String previousTrackKey = latestPayload.optString("trackKey", "");
            String nextTrackKey = next.optString("trackKey", previousTrackKey);
            if (!nextTrackKey.equals(previousTrackKey)) {
                latestPayload = new JSONObject();
            }
            Iterator<String> keys = next.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                latestPayload.put(key, next.get(key));
            }
            playback.trackKey = nextTrackKey;
            playback.title = next.optString("title", playback.title);
            playback.artist = next.optString("artist", playback.artist);
            // Negative positions or durations are clamped to 0, and durationMs 0 later means
            // "unknown" to estimatedPositionMs.
            playback.positionMs = Math.max(0L, next.optLong("positionMs", playback.positionMs));
            playback.durationMs = Math.max(0L, next.optLong("durationMs", playback.durationMs));
            playback.playing = next.optBoolean("isPlaying", playback.playing);
            // Stamping the sync time lets estimatedPositionMs extrapolate the position from this
            // moment while playing.
            playback.syncedAtElapsed = SystemClock.elapsedRealtime();
            updateMediaSession();
            if (overlayView != null) overlayView.syncPayload();
        } catch (Exception ignored) {
            // 忽略无效的播放数据。
        }
    }

    /**
     * The first call promotes the service to the foreground. Later calls only replace the posted
     * notification.
     */
    private void ensureForeground() {
        Notification notification = buildNotification();
        if (!foregroundStarted) {
            startForeground(NOTIFICATION_ID, notification);
            foregroundStarted = true;
        } else if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * The session is always updated, but the notification is posted only after startForeground, so
     * this never posts a notification before the service is in the foreground.
     */
    private void refreshNotification() {
        updateMediaSession();
        if (!foregroundStarted || notificationManager == null) return;
        notificationManager.notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Each PendingIntent gets its own request code. FLAG_UPDATE_CURRENT refreshes an existing
     * matching intent instead of creating a new one. Dismissing the notification fires the STOP
     * action through the delete intent. The notification is ongoing while playing or while the
     * overlay shows, so it can only be swiped away when paused with no overlay.
     */
    private Notification buildNotification() {
        PendingIntent openApp = PendingIntent.getActivity(
            this,
            410,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            pendingFlags()
        );
        PendingIntent toggle = servicePendingIntent(411, ACTION_TOGGLE_PLAY);
        PendingIntent next = servicePendingIntent(412, ACTION_NEXT);
        PendingIntent lock = servicePendingIntent(413, ACTION_TOGGLE_LOCK);
        PendingIntent stop = servicePendingIntent(414, ACTION_STOP);
        Notification.MediaStyle style = new Notification.DecoratedMediaCustomViewStyle();
        style.setMediaSession(mediaSession == null ? null : mediaSession.getSessionToken());
        // For artist "A" with a locked overlay showing, the status becomes "A" plus the locked
        // suffix. With no overlay it is just the artist, which may be empty.
        String statusText = playback.artist;
        if (overlayVisible) statusText += overlayLocked ? " · 歌词已锁定" : " · 歌词可调整";
        RemoteViews content = new RemoteViews(getPackageName(), R.layout.notification_music_compact);
        content.setTextViewText(R.id.music_notification_title, playback.title.isEmpty() ? "QuateNix 音乐" : playback.title);
        content.setTextViewText(R.id.music_notification_status, statusText);
        content.setImageViewResource(R.id.music_notification_play, playback.playing ? R.drawable.ic_music_pause : R.drawable.ic_music_play);
        content.setImageViewResource(R.id.music_notification_lock, overlayLocked ? R.drawable.ic_lyric_locked : R.drawable.ic_lyric_unlocked);
        content.setOnClickPendingIntent(R.id.music_notification_play, toggle);
        content.setOnClickPendingIntent(R.id.music_notification_next, next);
        content.setOnClickPendingIntent(R.id.music_notification_lock, lock);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        builder
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(playback.title.isEmpty() ? "QuateNix 音乐" : playback.title)
            .setContentText(statusText)
            .setContentIntent(openApp)
            .setDeleteIntent(stop)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playback.playing || overlayVisible)
            .setShowWhen(false)
            .setStyle(style);
        builder.setCustomContentView(content);
        return builder.build();
    }

    /**
     * All control buttons target this service. The distinct action strings let onStartCommand tell
     * them apart.
     */
    private PendingIntent servicePendingIntent(int requestCode, String action) {
        return PendingIntent.getService(this, requestCode, new Intent(this, MusicOverlayService.class).setAction(action), pendingFlags());
    }

    /**
     * Freezes the extrapolated position before flipping the state. For example, with positionMs
     * 10000 synced 3000 ms ago while playing, a pause stores 13000 with a fresh timestamp, and
     * later estimates stay at 13000 instead of continuing to grow.
     */
    private void setPlaying(boolean playing, boolean notifyWeb) {
        playback.positionMs = estimatedPositionMs();
        playback.syncedAtElapsed = SystemClock.elapsedRealtime();
        playback.playing = playing;
        try {
            // The page reads position and play state from latestPayload, so both are written there
            // before syncPayload runs.
            latestPayload.put("positionMs", playback.positionMs);
            latestPayload.put("isPlaying", playing);
        } catch (Exception ignored) {
            // JSONObject.put 在普通键值下不会失败，这里保留容错分支。
        }
        if (overlayView != null) overlayView.syncPayload();
        if (notifyWeb) dispatchWebControl(playing ? "play" : "pause");
        refreshNotification();
    }

    /**
     * Playback speed 1 or 0 together with the current elapsed time lets the system controls
     * advance the position themselves between updates.
     */
    private void updateMediaSession() {
        if (mediaSession == null) return;
        PlaybackState state = new PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY |
                PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_PLAY_PAUSE |
                PlaybackState.ACTION_SKIP_TO_NEXT |
                PlaybackState.ACTION_STOP
            )
            .setState(
                playback.playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                estimatedPositionMs(),
                playback.playing ? 1f : 0f,
                SystemClock.elapsedRealtime()
            )
            .build();
        MediaMetadata metadata = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, playback.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, playback.artist)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, playback.durationMs)
            .build();
        mediaSession.setPlaybackState(state);
        mediaSession.setMetadata(metadata);
        mediaSession.setActive(true);
    }

    /**
     * Returns the extrapolated position, clamped to [0, duration]. For example, positionMs 5000,
     * playing, 2000 ms since the last sync and duration 6000 gives 7000, capped to 6000. With
     * duration 0 there is no upper cap.
     */
    private long estimatedPositionMs() {
        long position = playback.positionMs;
        if (playback.playing) position += Math.max(0L, SystemClock.elapsedRealtime() - playback.syncedAtElapsed);
        return Math.max(0L, playback.durationMs > 0L ? Math.min(playback.durationMs, position) : position);
    }

    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private void dispatchWebControl(String action) {
        sendBroadcast(new Intent(ACTION_WEB_CONTROL).setPackage(getPackageName()).putExtra(EXTRA_WEB_ACTION, action));
    }

    /**
     * The overlay is removed and the notification withdrawn before stopSelf. foregroundStarted is
     * reset so a later start promotes the service again.
     */
    private void stopPlaybackService() {
        removeOverlay();
        stopForeground(STOP_FOREGROUND_REMOVE);
        foregroundStarted = false;
        stopSelf();
    }

    /**
     * Without overlay permission this returns quietly and overlayVisible stays false. An existing
     * overlay is only resynced, never duplicated.
     */
    private void showOverlayInternal() {
        if (!Settings.canDrawOverlays(this)) return;
        if (overlayView != null) {
            overlayView.syncPayload();
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example, on a 1080 px wide screen at density 2.75, the default width is min(1080−55,
        // 1183) = 1025 px, and the width is then clamped to [660, 1047].
        int defaultWidth = Math.min(metrics.widthPixels - dp(20), dp(430));
        int defaultHeight = dp(184);
        int savedWidth = preferences.getInt(PREF_WIDTH, defaultWidth);
        int savedHeight = preferences.getInt(PREF_HEIGHT, defaultHeight);
        // The Math.max keeps each upper bound at or above its minimum on tiny screens, so clamp
        // always returns at least the minimum size.
        savedWidth = clamp(savedWidth, dp(240), Math.max(dp(240), metrics.widthPixels - dp(12)));
        savedHeight = clamp(savedHeight, dp(118), Math.max(dp(118), metrics.heightPixels - dp(24)));
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        overlayParams = new WindowManager.LayoutParams(
            Math.max(dp(240), savedWidth),
            savedHeight,
            type,
            overlayFlags(),
            PixelFormat.TRANSLUCENT
        );
        overlayParams.gravity = Gravity.TOP | Gravity.START;
        // By default the window is centred horizontally, with its top at 29% of the screen height
        // but no higher than 64 dp.
        int defaultX = Math.max(0, (metrics.widthPixels - overlayParams.width) / 2);
        int defaultY = Math.max(dp(64), Math.round(metrics.heightPixels * 0.29f));
        // Saved positions are clamped again so the whole window stays on screen, even if it was
        // saved on a larger display or in another orientation.
        overlayParams.x = clamp(preferences.getInt(PREF_X, defaultX), 0, Math.max(0, metrics.widthPixels - overlayParams.width));
        overlayParams.y = clamp(preferences.getInt(PREF_Y, defaultY), 0, Math.max(0, metrics.heightPixels - overlayParams.height));
        overlayView = new LyricOverlayContainer(this);
        // If addView throws, the container and its WebView are destroyed and every field is reset,
        // so the next show attempt starts over.
        try {
            windowManager.addView(overlayView, overlayParams);
            overlayVisible = true;
            refreshNotification();
        } catch (Exception error) {
            overlayView.destroy();
            overlayView = null;
            overlayParams = null;
            overlayVisible = false;
        }
    }

    /**
     * NOT_FOCUSABLE leaves keys and focus with the app underneath. When locked, NOT_TOUCHABLE also
     * lets every touch pass through the lyrics to whatever is below.
     */
    private int overlayFlags() {
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        return overlayLocked ? flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : flags;
    }

    /**
     * The flag is saved first, so a new overlay also starts locked. invalidate hides or shows the
     * edit frame, and updateViewLayout applies the new touch flags to the live window.
     */
    private void setOverlayLocked(boolean locked) {
        overlayLocked = locked;
        preferences.edit().putBoolean(PREF_LOCKED, locked).apply();
        if (overlayView != null && overlayParams != null) {
            overlayView.invalidate();
            overlayParams.flags = overlayFlags();
            try {
                windowManager.updateViewLayout(overlayView, overlayParams);
            } catch (Exception ignored) {}
        }
        refreshNotification();
    }

    /**
     * Idempotent. The WebView is destroyed even if removeView throws, and the fields are cleared
     * in every case.
     */
    private void removeOverlay() {
        if (overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception ignored) {}
            overlayView.destroy();
        }
        overlayView = null;
        overlayParams = null;
        overlayVisible = false;
    }

    /**
     * Takes deltas from the previous touch event and clamps the result so the window stays on
     * screen. The position is saved only when the layout update succeeds.
     */
    private void moveOverlay(float dx, float dy) {
        if (overlayView == null || overlayParams == null || overlayLocked) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        overlayParams.x = clamp(Math.round(overlayParams.x + dx), 0, Math.max(0, metrics.widthPixels - overlayParams.width));
        overlayParams.y = clamp(Math.round(overlayParams.y + dy), 0, Math.max(0, metrics.heightPixels - overlayParams.height));
        try {
            windowManager.updateViewLayout(overlayView, overlayParams);
        } catch (Exception ignored) {
            return;
        }
        preferences.edit().putInt(PREF_X, overlayParams.x).putInt(PREF_Y, overlayParams.y).apply();
    }

    /**
     * The maximum size depends on the current x and y, so the right and bottom edges stay at least
     * 6 dp inside the screen. For example, with x at 100 px on a 1080 px screen at density 2.75,
     * the width is capped at 1080−100−17 = 963 px.
     */
    private void resizeOverlay(int newWidth, int newHeight) {
        if (overlayView == null || overlayParams == null || overlayLocked) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = Math.max(dp(240), metrics.widthPixels - overlayParams.x - dp(6));
        int maxHeight = Math.max(dp(118), metrics.heightPixels - overlayParams.y - dp(6));
        overlayParams.width = clamp(newWidth, dp(240), maxWidth);
        overlayParams.height = clamp(newHeight, dp(118), maxHeight);
        try {
            windowManager.updateViewLayout(overlayView, overlayParams);
        } catch (Exception ignored) {
            return;
        }
        preferences.edit().putInt(PREF_WIDTH, overlayParams.width).putInt(PREF_HEIGHT, overlayParams.height).apply();
        overlayView.onOverlaySizeChanged();
    }

    /**
     * Converts dp to whole pixels by rounding, so 1.2 dp at density 2 gives 2 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int clamp(int value, int min, int max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * FLAG_IMMUTABLE states the mutability explicitly, which apps targeting Android 12 or later
     * must do.
     */
    private int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Single source for the title, the play state and the position model, where position =
     * positionMs plus the time elapsed since syncedAtElapsed while playing.
     */
    private static class PlaybackData {
        String trackKey = "";
        String title = "QuateNix 音乐";
        String artist = "";
        boolean playing = false;
        long positionMs = 0L;
        long durationMs = 0L;
        long syncedAtElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * A FrameLayout holding the lyric WebView. It takes every touch itself before the WebView can
     * see it and draws a dashed edit frame with a resize grip while unlocked.
     */
    private class LyricOverlayContainer extends FrameLayout {

        /**
         * How long a press must be held without moving past touch slop before the window can be
         * dragged.
         */
        private static final long DRAG_HOLD_MS = 360L;

        private final WebView webView;
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        private final Runnable activateDrag;
        private float downRawX;
        private float downRawY;
        private float lastRawX;
        private float lastRawY;
        private boolean dragging;
        private boolean dragArmed;
        private boolean resizing;
        private boolean pageReady;
        private int resizeStartWidth;
        private int resizeStartHeight;

        LyricOverlayContainer(Context context) {
            super(context);
            setWillNotDraw(false);
            setBackgroundColor(Color.TRANSPARENT);
            setClickable(true);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // 长按一段时间后才进入拖动状态
            activateDrag = () -> {
                if (!dragArmed || resizing) return;
                dragging = true;
                dragArmed = false;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                invalidate();
            };
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(dp(1.2f));
            framePaint.setColor(0x8FFFFFFF);
            framePaint.setPathEffect(new DashPathEffect(new float[] {dp(6), dp(5)}, 0));
            handlePaint.setStyle(Paint.Style.STROKE);
            handlePaint.setStrokeWidth(dp(2f));
            handlePaint.setStrokeCap(Paint.Cap.ROUND);
            handlePaint.setColor(0xD8FFFFFF);
            webView = new WebView(context);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            WebSettings settings = webView.getSettings();
            // JavaScript must be on for the page's sync function, and file access is needed to
            // load the bundled asset page.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(false);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setSupportZoom(false);
            settings.setMediaPlaybackRequiresUserGesture(false);
            // Payloads sent before the page finishes loading are skipped by syncPayload, so the
            // first sync happens here and delivers everything merged so far.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    pageReady = true;
                    syncPayload();
                }
            });
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            webView.loadUrl(OVERLAY_URL);
        }

        /**
         * The JSON text is quoted into a JS string literal, so the page receives a string to
         * parse. The && guard turns the call into a no-op when the page does not define the
         * function.
         */
        void syncPayload() {
            if (!pageReady) return;
            String js = "window.QuateNixLyricOverlaySync&&window.QuateNixLyricOverlaySync("
                + JSONObject.quote(latestPayload.toString())
                + ");";
            webView.evaluateJavascript(js, null);
        }

        void onOverlaySizeChanged() {
            webView.requestLayout();
            requestLayout();
            invalidate();
        }

        /**
         * Cancels any pending drag activation and clears pageReady so no script runs on the
         * destroyed WebView.
         */
        void destroy() {
            removeCallbacks(activateDrag);
            pageReady = false;
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
        }

        /**
         * super is never called, so the WebView gets no touches. When locked, returning false
         * ignores touches, and the window flags already let them pass through.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return handleOverlayTouch(event);
        }

        /**
         * A small state machine. A press in the corner starts a resize. Any other press arms a
         * drag that activates after the hold time, and moving past slop first cancels it. UP or
         * CANCEL resets everything.
         */
        private boolean handleOverlayTouch(MotionEvent event) {
            if (overlayLocked) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = lastRawX = event.getRawX();
                    downRawY = lastRawY = event.getRawY();
                    resizing = isResizeHandle(event.getX(), event.getY());
                    dragging = false;
                    dragArmed = !resizing;
                    if (resizing) {
                        // Before the window has layout params, the view's measured size is used as
                        // the starting size.
                        resizeStartWidth = overlayParams == null ? getWidth() : overlayParams.width;
                        resizeStartHeight = overlayParams == null ? getHeight() : overlayParams.height;
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    } else {
                        postDelayed(activateDrag, DRAG_HOLD_MS);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (resizing) {
                        // Uses the total offset since the press, added to the starting size, so
                        // rounding errors do not build up over many move events.
                        resizeOverlay(
                            resizeStartWidth + Math.round(event.getRawX() - downRawX),
                            resizeStartHeight + Math.round(event.getRawY() - downRawY)
                        );
                        return true;
                    }
                    if (!dragging) {
                        // A quick swipe before the hold completes disarms the drag, so the window
                        // stays still for that gesture.
                        if (Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY) > touchSlop) {
                            dragArmed = false;
                            removeCallbacks(activateDrag);
                        }
                        return true;
                    }
                    // A drag moves by the offset since the last event, which is why lastRawX and
                    // lastRawY are updated after every move.
                    moveOverlay(event.getRawX() - lastRawX, event.getRawY() - lastRawY);
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(activateDrag);
                    dragArmed = false;
                    resizing = false;
                    dragging = false;
                    invalidate();
                    return true;
                default:
                    return true;
            }
        }

        /**
         * The 48 dp square at the bottom-right corner, the area where drawEditFrame draws the
         * grip.
         */
        private boolean isResizeHandle(float x, float y) {
            int size = dp(48);
            return x >= getWidth() - size && y >= getHeight() - size;
        }

        /**
         * The frame is drawn after the children, so it sits on top of the web content.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (!overlayLocked) drawEditFrame(canvas);
        }

        /**
         * Three diagonal strokes of 19, 11 and 3 dp form the grip, 10 dp in from the corner,
         * inside the resize hit area.
         */
        private void drawEditFrame(Canvas canvas) {
            float inset = dp(4);
            canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset, dp(8), dp(8), framePaint);
            float right = getWidth() - dp(10);
            float bottom = getHeight() - dp(10);
            canvas.drawLine(right - dp(19), bottom, right, bottom - dp(19), handlePaint);
            canvas.drawLine(right - dp(11), bottom, right, bottom - dp(11), handlePaint);
            canvas.drawLine(right - dp(3), bottom, right, bottom - dp(3), handlePaint);
        }
    }
}
