package cn.quatenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentBringsUpBridgeWebViewInterfaceAndChannels() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();

        WebView webView = activity.getBridge().getWebView();
        assertNotNull(webView);
        assertTrue(Shadows.shadowOf(webView).getJavascriptInterface("Android") instanceof MainActivity.HomeWireBridge);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("chat_messages_v2"));
        assertNotNull(manager.getNotificationChannel("chat_messages_silent_v2"));
        assertNotNull(manager.getNotificationChannel("push_oplus_category_content"));
    }
}
