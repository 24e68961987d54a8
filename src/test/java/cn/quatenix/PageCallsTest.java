/*
 * Covers the other bridge calls the page makes: device identity, opening links and app settings,
 * shared text, the notification permission and the back key. Each test launches the activity
 * through Host, then calls the bridge or drives the activity controller. It checks the intents the
 * shadow application recorded or the scripts the recording WebView evaluated.
 */
package cn.quatenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdentityIsTrimmedAndroidIdOrEmpty() {
        MainActivity activity = Host.launch();
        // The spaces and newline around the id are trimmed off.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "  a1b2c3d4e5f6 \n");
        assertEquals("a1b2c3d4e5f6", Host.page(activity).getDeviceIdentity());
        // getImei returns the same value as getDeviceIdentity.
        assertEquals("a1b2c3d4e5f6", Host.page(activity).getImei());

        // A missing id yields an empty string, not null.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", Host.page(activity).getDeviceIdentity());
    }

    @Test
    public void externalLinkGoesToTheSiteAppWhenItResolvesElseAnyViewer() {
        MainActivity activity = Host.launch();
        String video = "https://www.bilibili.com/video/BV1xx411c7mD";
        ResolveInfo bilibili = new ResolveInfo();
        bilibili.activityInfo = new ActivityInfo();
        bilibili.activityInfo.packageName = "tv.danmaku.bili";
        bilibili.activityInfo.name = "tv.danmaku.bili.MainActivityV2";
        // Resolve info is registered only for the intent aimed at the site's app package, so only
        // this URL finds a handler there.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse(video)).setPackage("tv.danmaku.bili"), bilibili);

        ShadowApplication shadowApp = shadowOf(app);
        // The URL is trimmed first, and because it resolves to the registered package, the intent
        // targets that package.
        Host.page(activity).openExternalUrl("  " + video + " ");
        Intent app = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(video, app.getDataString());
        assertEquals("tv.danmaku.bili", app.getPackage());

        // No package resolves this URL, so a plain VIEW intent leaves it to any viewer.
        Host.page(activity).openExternalUrl("https://v.douyin.com/iRNBho6u/");
        Intent viewer = shadowApp.getNextStartedActivity();
        assertEquals("https://v.douyin.com/iRNBho6u/", viewer.getDataString());
        assertNull(viewer.getPackage());

        // A blank URL starts nothing.
        Host.page(activity).openExternalUrl("   ");
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void sharedLinksReachThePageOnCreateAndOnNewIntent() {
        ActivityController<MainActivity> controller = Host.launch(share("看看 https://b23.tv/abc123"));
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The share from the launch intent is announced to the page with an external-share event.
        assertTrue(Host.evaluated(activity, "homewire:external-share"));
        assertEquals("看看 https://b23.tv/abc123", Host.page(activity).consumeExternalShareText());

        // Two shares in a row: the video link is kept and the later non-video link does not
        // replace it.
        controller.newIntent(share("https://www.douyin.com/video/7300000000000000000"));
        controller.newIntent(share("https://example.com/not-a-video"));
        assertEquals("https://www.douyin.com/video/7300000000000000000", Host.page(activity).consumeExternalShareText());
        // Taking the text clears it, so a second call gets an empty string.
        assertEquals("", Host.page(activity).consumeExternalShareText());
    }

    @Test
    public void sharedTextIsCappedKeptAcrossARestartAndHandedOutOnce() {
        StringBuilder longText = new StringBuilder("https://m.bilibili.com/video/BV1 ");
        // Appends two characters at a time until the text reaches at least 5000, past the cap.
        while (longText.length() < 5000) {
            longText.append("弹幕");
        }
        // The activity is fully destroyed, so the next launch can only get the text from stored
        // state.
        Host.launch(share(longText.toString())).pause().stop().destroy();

        MainActivity restarted = Host.launch();
        String text = Host.page(restarted).consumeExternalShareText();
        // Only the first 4000 characters are kept.
        assertEquals(longText.substring(0, 4000), text);
        assertEquals("", Host.page(restarted).consumeExternalShareText());
        // The text is handed out once across launches: neither the same activity nor a new one
        // gets it again.
        assertEquals("", Host.page(Host.launch()).consumeExternalShareText());
    }

    @Test
    public void appSettingsOpenForThisPackage() {
        MainActivity activity = Host.launch();
        Host.page(activity).openAppSettings();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's package.
        assertEquals("package:cn.quatenix", intent.getDataString());
    }

    @Test
    public void notificationPermissionIsAskedAndItsResultPostedToThePage() {
        MainActivity activity = Host.launch();
        // No runtime permission is granted yet, so this starts false.
        assertFalse(Host.page(activity).hasNotificationPermission());

        Host.page(activity).requestNotificationPermission();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // 0 is PackageManager.PERMISSION_GRANTED, and the result is fed in as the system would
        // after the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.page(activity).hasNotificationPermission());
        // The page learns the outcome through a script declaring granted=true.
        assertTrue(Host.evaluated(activity, "var granted=true;"));
    }

    @Test
    public void backIsLeftToThePageHookWhenItReturnsTrue() {
        MainActivity activity = Host.launch();
        // Back is first offered to the page's HomeWireHandleNativeBack hook.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Host.webView(activity).getLastEvaluatedJavascript().contains("HomeWireHandleNativeBack"));
        // A script result of 'true' means the page handled back, so the activity stays open.
        Host.webView(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // 'false' leaves back to the activity, which finishes.
        Host.webView(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    private static Intent share(String text) {
        // A plain-text ACTION_SEND, the form in which other apps share links.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
}
