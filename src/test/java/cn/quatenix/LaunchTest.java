/*
 * Launches MainActivity from the launcher intent and checks what setup leaves in place: the page
 * bridge object, the decor background colour, three notification channels and an enabled back
 * callback.
 */
package cn.quatenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentBringsUpBridgeWebViewInterfaceAndChannels() {
        MainActivity activity = Host.launch();

        assertNotNull(Host.page(activity));
        assertEquals(Color.rgb(234, 219, 197), ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("chat_messages_v2"));
        assertNotNull(manager.getNotificationChannel("chat_messages_silent_v2"));
        assertNotNull(manager.getNotificationChannel("push_oplus_category_content"));
        // An enabled callback means back presses reach the app's handler instead of finishing the
        // activity directly.
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }
}
