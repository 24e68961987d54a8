package cn.quatenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.PushReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String POSTED = "window.HomeWireMobPushRegistration(";

    @Test
    public void grantedPushPostsTheRegistrationIdAndStartsAgainFromTheStoredGrant() throws Exception {
        ActivityController<MainActivity> launched = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity activity = launched.get();
        Host.page(activity).submitPrivacyGrantResult(true);
        shadowOf(Looper.getMainLooper()).idle();

        String id = registrationId();
        assertFalse(id.isEmpty());
        assertTrue(Host.evaluated(activity, "window.HomeWireMobPushRegistrationId(\"" + id + "\");"));
        assertTrue(Host.evaluated(activity, POSTED + "{\"registrationId\":\"" + id + "\",\"deviceToken\":\"\",\"manufacturer\":\"\"});"));
        assertTrue(activity.getSharedPreferences("homewire-native", Context.MODE_PRIVATE).getBoolean("privacy_granted", false));

        long posts = posts(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(posts + 10, posts(activity));

        PushReceiver first = receiver(activity);
        launched.destroy();
        MainActivity relaunched = Host.launch();
        assertTrue(Host.evaluated(relaunched, "window.HomeWireMobPushRegistrationId(\"" + id + "\");"));
        Field receivers = MobPush.class.getDeclaredField("receivers");
        receivers.setAccessible(true);
        List<?> registered = (List<?>) receivers.get(null);
        assertFalse(registered.contains(first));
        assertTrue(registered.contains(receiver(relaunched)));
    }

    @Test
    public void refusedPushStoresAndStartsNothing() {
        MainActivity activity = Host.launch();
        Host.page(activity).submitPrivacyGrantResult(false);
        Host.page(activity).syncMobPushRegistrationId();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, posts(activity));
        assertFalse(activity.getSharedPreferences("homewire-native", Context.MODE_PRIVATE).contains("privacy_granted"));
    }

    @Test
    public void commandsKeepVendorTokensAndMobIdsAndIgnoreTheRest() throws Exception {
        MainActivity activity = granted();
        PushReceiver receiver = receiver(activity);
        String id = registrationId();

        receiver.onCommandReceive(2, Map.of("Channel", " Xiaomi ", "Token", "mi-token-1"));
        receiver.onCommandReceive(1, Map.of("Channel", "huawei", "Token", id));
        receiver.onCommandReceive(1, Map.of("Channel", "mob", "Token", "mob-id-2"));
        receiver.onCommandReceive(3, Map.of("Channel", "oppo", "Token", "oppo-token"));
        shadowOf(Looper.getMainLooper()).idle();
        long posts = posts(activity);
        receiver.onCommandReceive(7, Map.of("Channel", "vivo", "Token", "vivo-token"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Host.evaluated(activity, "\"deviceToken\":\"mi-token-1\",\"manufacturer\":\"xiaomi\""));
        assertTrue(Host.evaluated(activity, "\"deviceToken\":\"mi-token-1\",\"manufacturer\":\"huawei\""));
        assertTrue(Host.evaluated(activity, "window.HomeWireMobPushRegistrationId(\"mob-id-2\");"));
        assertFalse(Host.evaluated(activity, "oppo"));
        assertEquals(posts, posts(activity));

        receiver.onCommandReceive(1, Map.of("Channel", "meizu", "Token", "a\"b\\c\nd\u0001e"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.evaluated(activity, "\"deviceToken\":\"a\\\"b\\\\c\\nd\\u0001e\",\"manufacturer\":\"meizu\""));
    }

    @Test
    public void fetchedTokenCountsWithAKnownChannelOrALongTokenOnAListedBrand() throws Exception {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("Redmi");
        MainActivity activity = granted();
        Method usable = MainActivity.class.getDeclaredMethod("isUsableFetchedManufacturerToken", String.class);
        usable.setAccessible(true);
        String shortToken = "12345678901234567890123";

        assertFalse((Boolean) usable.invoke(activity, shortToken));
        assertTrue((Boolean) usable.invoke(activity, shortToken + "4"));
        assertFalse((Boolean) usable.invoke(activity, "   "));
        ShadowBuild.setBrand("Pixel");
        assertFalse((Boolean) usable.invoke(activity, shortToken + "4"));

        receiver(activity).onCommandReceive(1, Map.of("Channel", "fcm", "Token", ""));
        assertTrue((Boolean) usable.invoke(activity, "short"));
    }

    private static MainActivity granted() {
        MainActivity activity = Host.launch();
        Host.page(activity).submitPrivacyGrantResult(true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The receiver MainActivity registered with the push SDK. */
    private static PushReceiver receiver(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("mobPushReceiver");
        field.setAccessible(true);
        return (PushReceiver) field.get(activity);
    }

    private static String registrationId() {
        String[] id = {""};
        MobPush.getRegistrationId(value -> id[0] = value);
        return id[0];
    }

    private static long posts(MainActivity activity) {
        return Host.webView(activity).scripts.stream().filter(script -> script.contains(POSTED)).count();
    }
}
