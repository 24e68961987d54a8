/*
 * Drives the music feature through the page bridge, MusicOverlayService, its notification, its
 * media session and the floating lyric overlay. Robolectric only records the service intents that
 * bridge calls send, so deliver() hands them to a ServiceController. The main looper is idled
 * after each step so posted work and timers run. State is read back by inflating and clicking the
 * notification's RemoteViews, reading the media session shadow, and reading overlay bounds from
 * the overlay view's WindowManager params. The qualifier fixes a 1080 by 2400 px screen, which the
 * bound checks depend on.
 */
package cn.quatenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class MusicTest {
    /**
     * A playing track with a position and a lyric. Every test starts from it, and partial payloads
     * without a key merge into its trackKey 'a'.
     */
    private static final String TRACK_A =
        "{\"trackKey\":\"a\",\"title\":\"晴天\",\"artist\":\"周杰伦\",\"positionMs\":10000,\"durationMs\":180000,\"isPlaying\":true,\"lyric\":\"故事的小黄花\"}";
    /**
     * A paused track with a different trackKey and no position or lyric, so switching to it
     * replaces the payload instead of merging.
     */
    private static final String TRACK_B =
        "{\"trackKey\":\"b\",\"title\":\"稻香\",\"artist\":\"周杰伦\",\"durationMs\":223000,\"isPlaying\":false}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test gets its own launched activity.
     */
    private final ActivityController<MainActivity> controller =
        Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    private final MainActivity activity = controller.get();
    /**
     * Created lazily by deliver() from the first start intent; null means no controller is held.
     */
    private ServiceController<MusicOverlayService> service;

    @Test
    public void playbackShowsInTheNotificationAndMediaSession() {
        // Four payloads give three start intents, so one of them produces none. The last valid
        // one, track B, is what the notification and session show.
        Host.page(activity).syncMusicPlayback(TRACK_A);
        Host.page(activity).syncMusicPlayback(TRACK_B);
        Host.page(activity).syncMusicPlayback(" ");
        Host.page(activity).syncMusicPlayback("{broken");
        assertEquals(3, deliver());

        Notification notification = notification();
        assertEquals("稻香", notification.extras.getString(Notification.EXTRA_TITLE));
        // Applying the RemoteViews into a real view tree makes their texts and images readable.
        View views = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("周杰伦", ((TextView) views.findViewById(R.id.music_notification_status)).getText().toString());
        ImageView play = views.findViewById(R.id.music_notification_play);
        // Track B is paused, so the button shows the play icon.
        assertEquals(R.drawable.ic_music_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        MediaMetadata metadata = session().metadata;
        assertEquals("稻香", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("周杰伦", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(223000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PAUSED, session().state.getState());
        // Syncing playback also asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void notificationAndSessionControlsReachThePageLockTheOverlayAndStop() throws Exception {
        // Track A is playing, so the first play-button click sends 'pause'.
        showOverlay();
        click(R.id.music_notification_play);
        session().callback.onPlay();
        click(R.id.music_notification_next);
        shadowOf(Looper.getMainLooper()).idle();
        // The actions reach the page in order: the notification toggle, the session's onPlay, then
        // next.
        assertEquals(List.of("pause", "play", "next"), controls());

        // Locking makes the overlay window untouchable, so the touch below goes unhandled, and the
        // notification text gains the locked suffix.
        click(R.id.music_notification_lock);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertFalse(touch(MotionEvent.ACTION_DOWN, 500, 200));
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).endsWith("歌词已锁定"));

        // Dismissing the notification fires its delete intent, which stops the service; deliver()
        // then destroys the controller.
        notification().deleteIntent.send(app, 0, null);
        deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
        assertFalse(MusicOverlayService.isOverlayVisible());
    }

    @Test
    public void lyricOverlayWaitsForPermissionThenShowsOverOtherAppsUntilTheAppReturns() throws Exception {
        // Without the overlay permission, the app opens the system settings screen instead of
        // starting the service.
        Host.page(activity).enterLyricOverlayMode(TRACK_A);
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The permission is checked again on return. Still missing, so the page is told
        // granted:false and no start intent is sent.
        returnToApp();
        assertTrue(Host.evaluated(activity, "lyric-overlay-permission',{detail:{granted:false}"));
        assertEquals(0, deliver());

        Host.page(activity).enterLyricOverlayMode(TRACK_A);
        shadowOf(Looper.getMainLooper()).idle();
        // Granted while away, as if the user allowed it in settings.
        ShadowSettings.setCanDrawOverlays(true);
        returnToApp();
        assertTrue(Host.evaluated(activity, "lyric-overlay-permission',{detail:{granted:true}"));
        deliver();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay().getLayoutParams()).type);
        assertEquals("file:///android_asset/public/lyric-overlay.html", shadowOf(overlayPage()).getLastLoadedUrl());
        // Nothing is evaluated on the overlay page until it finishes loading, so the payload waits
        // for onPageFinished.
        assertNull(shadowOf(overlayPage()).getLastEvaluatedJavascript());
        finishOverlayPageLoad();
        assertEquals("晴天", overlayPayload().getString("title"));
        // After 180 ms the activity moves its task to the back, leaving the overlay over other
        // apps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Coming back hides the overlay and tells the page it is no longer visible.
        returnToApp();
        deliver();
        assertFalse(MusicOverlayService.isOverlayVisible());
        assertTrue(Host.evaluated(activity, "lyric-overlay-visibility',{detail:{visible:false}"));
    }

    @Test
    public void stopFromThePageOrTheRemovedTaskEndsServiceNotificationAndOverlay() {
        showOverlay();
        // A stop from the page ends the service, the notification and the overlay together.
        Host.page(activity).stopMusicPlayback();
        deliver();
        assertFalse(MusicOverlayService.isOverlayVisible());
        assertNull(notification());

        // deliver() destroyed the previous controller, and clearing it makes the next deliver()
        // build a fresh service instead of commanding a dead one.
        service = null;
        showOverlay();
        // Removing the task stops the service directly, without going through deliver().
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(MusicOverlayService.isOverlayVisible());
        assertNull(notification());
    }

    @Test
    public void payloadsMergePerTrackKey() throws Exception {
        showOverlay();
        // A payload without a trackKey merges into the current track: track A's title survives and
        // only positionMs changes, to 42000.
        Host.page(activity).syncMusicPlayback("{\"positionMs\":42000}");
        deliver();
        JSONObject merged = overlayPayload();
        assertEquals("晴天", merged.getString("title"));
        assertEquals(42000, merged.getInt("positionMs"));

        // A new trackKey replaces the stored payload, so track A's lyric does not carry over.
        Host.page(activity).syncMusicPlayback(TRACK_B);
        deliver();
        JSONObject next = overlayPayload();
        assertEquals("稻香", next.getString("title"));
        assertFalse(next.has("lyric"));
    }

    @Test
    public void positionIsEstimatedKeptAcrossPauseAndCappedByTheDuration() {
        // Track A starts at 10000 ms and is playing.
        Host.page(activity).syncMusicPlayback(TRACK_A);
        deliver();
        // Three seconds of looper time while playing, so the estimate is 10000 + 3000 = 13000 when
        // the click pauses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(R.id.music_notification_play);
        assertEquals(13000, session().state.getPosition());

        // Five seconds while paused add nothing, and resuming keeps 13000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        session().callback.onPlay();
        assertEquals(13000, session().state.getPosition());
        assertEquals(PlaybackState.STATE_PLAYING, session().state.getState());

        // This merges into track A, whose duration is 180000. After five seconds, 179000 + 5000 =
        // 184000, which is capped at 180000.
        Host.page(activity).syncMusicPlayback("{\"positionMs\":179000}");
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        session().callback.onPause();
        assertEquals(180000, session().state.getPosition());
    }

    @Test
    public void overlayStartsCenteredAndSavedSizeAndPlaceAreClampedToTheScreen() {
        showOverlay();
        // Centered horizontally: width 1020 leaves (1080 − 1020) / 2 = 30 px on each side.
        assertEquals(List.of(30, 696, 1020, 552), bounds());

        returnToApp();
        deliver();
        // Out-of-range saved values are clamped. Width 5000 becomes 1044, height 100 rises to 354
        // and x −50 becomes 0. y 99999 becomes 2400 − 354 = 2046, so the whole window stays on
        // screen.
        app.getSharedPreferences("quatenix-music-overlay", Context.MODE_PRIVATE).edit()
            .putInt("overlay_width", 5000).putInt("overlay_height", 100)
            .putInt("overlay_x", -50).putInt("overlay_y", 99999).commit();
        showOverlay();
        assertEquals(List.of(0, 2046, 1044, 354), bounds());
    }

    @Test
    public void overlayMovesOnlyAfterAHoldResizesFromItsCornerAndSaves() {
        showOverlay();
        // A drag without a hold first leaves the overlay where it was.
        touch(MotionEvent.ACTION_DOWN, 500, 200);
        touch(MotionEvent.ACTION_MOVE, 700, 300);
        touch(MotionEvent.ACTION_UP, 700, 300);
        assertEquals(List.of(30, 696, 1020, 552), bounds());

        touch(MotionEvent.ACTION_DOWN, 500, 200);
        // Holding for 360 ms before moving turns the gesture into a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(360));
        touch(MotionEvent.ACTION_MOVE, 510, 250);
        // y moves by 250 − 200 = 50, to 746. x would be 30 + 4500 but is clamped to 1080 − 1020 =
        // 60.
        touch(MotionEvent.ACTION_MOVE, 5000, 250);
        touch(MotionEvent.ACTION_UP, 5000, 250);
        assertEquals(List.of(60, 746, 1020, 552), bounds());

        // A press near the bottom-right corner resizes. Moving by (−200, −300) makes the width
        // 1020 − 200 = 820, while the height, 552 − 300 = 252, is raised to the 354 minimum.
        touch(MotionEvent.ACTION_DOWN, 1010, 540);
        touch(MotionEvent.ACTION_MOVE, 810, 240);
        touch(MotionEvent.ACTION_UP, 810, 240);
        assertEquals(List.of(60, 746, 820, 354), bounds());
        // The new place and size are written to the overlay's preferences when the gesture ends.
        SharedPreferences saved = app.getSharedPreferences("quatenix-music-overlay", Context.MODE_PRIVATE);
        assertEquals(746, saved.getInt("overlay_y", 0));
        assertEquals(820, saved.getInt("overlay_width", 0));
    }

    @After
    public void tearDown() {
        // Destroys the controller the test left, if any, so the service does not outlive the test.
        if (service != null) {
            service.destroy();
        }
    }

    private void returnToApp() {
        // A pause then resume plays the part of the user leaving and coming back to the app.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the lyric overlay from the page with the permission held, its page loaded. */
    private void showOverlay() {
        // A static shadow setting, so the permission stays granted for the rest of the test.
        ShadowSettings.setCanDrawOverlays(true);
        Host.page(activity).enterLyricOverlayMode(TRACK_A);
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        finishOverlayPageLoad();
    }

    private void finishOverlayPageLoad() {
        WebView page = overlayPage();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    }

    /** Hands the service the intents the app started and stopped it with, as the system does. */
    private int deliver() {
        // Start ids count up from 0 in delivery order, and the count returned is the number of
        // start intents. Only one stop record is read, and a stop destroys only a controller that
        // exists.
        int delivered = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered++) {
            if (service == null) {
                // The first intent creates the service, and later ones reuse it through
                // withIntent.
                service = Robolectric.buildService(MusicOverlayService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, delivered);
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
        }
        // Runs the work the commands posted to the main thread before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    private void click(int viewId) {
        // Inflating afresh each time uses the latest notification, whose pending intent the click
        // fires; deliver() then hands the resulting start to the service.
        notification().contentView.apply(app, new FrameLayout(app)).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    private Notification notification() {
        // Looks up the service's notification by its id; null once it is cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(27031);
    }

    private Host.RecordingMediaSession session() {
        // Reads the private mediaSession field reflectively and returns its shadow.
        return Shadow.extract(ReflectionHelpers.getField(service.get(), "mediaSession"));
    }

    /**
     * Keeps only the action word from each native-control script, such as pause from
     * action:"pause".
     */
    private List<String> controls() {
        return Host.webView(activity).scripts.stream()
            .filter(script -> script.contains("myalbum:native-control"))
            .map(script -> script.replaceAll(".*action:\"(\\w+)\".*", "$1"))
            .collect(Collectors.toList());
    }

    private View overlay() {
        // The private overlayView field; the overlay's WebView is its first child.
        return ReflectionHelpers.getField(service.get(), "overlayView");
    }

    private WebView overlayPage() {
        return (WebView) ((ViewGroup) overlay()).getChildAt(0);
    }

    /** The payload the overlay page was last handed through QuateNixLyricOverlaySync. */
    private JSONObject overlayPayload() throws Exception {
        List<String> scripts = ((Host.RecordingWebView) Shadow.extract(overlayPage())).scripts;
        String script = scripts.get(scripts.size() - 1);
        // Cuts from after the last 'Sync(' to two characters before the end, leaving the payload
        // as a quoted JSON string. Wrapping it in an array lets JSONArray unescape it, and the
        // resulting text is parsed as the payload object.
        String quoted = script.substring(script.lastIndexOf("Sync(") + 5, script.length() - 2);
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }

    private List<Integer> bounds() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay().getLayoutParams();
        // Pixels, in the order x, y, width, height.
        return List.of(params.x, params.y, params.width, params.height);
    }

    private boolean touch(int action, float x, float y) {
        // Down time and event time are both 0, and the result shows whether the overlay handled
        // the touch.
        return overlay().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
