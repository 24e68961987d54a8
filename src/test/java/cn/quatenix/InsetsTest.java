/*
 * Checks how MainActivity turns window insets into page events. Each step dispatches a built
 * WindowInsetsCompat to the decor view and idles the main looper. The numbers are then parsed out
 * of the scripts the recording WebView captured. The xxhdpi qualifier gives density 3, so pixel
 * insets are divided by 3 into CSS pixels, and a value is sent only when it changes.
 */
package cn.quatenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-xxhdpi")
public class InsetsTest {
    @Test
    public void keyboardAndSafeAreaReachThePageInCssPixelsOnlyOnChange() {
        MainActivity activity = Host.launch();
        // The keyboard bottom is 1000 px over a 126 px navigation bar, so the page gets (1000 −
        // 126) / 3 = 291.33, sent as 291. The bottom safe area is 126 / 3 = 42.
        apply(activity, insets(true, 1000, 126, 72));
        // Repeating the same insets sends nothing, so neither list gains an entry.
        apply(activity, insets(true, 1000, 126, 72));
        // An IME inset of 100 is below the 126 px navigation bar, so the keyboard value falls to
        // 0.
        apply(activity, insets(true, 100, 126, 72));

        // The leading 0 in each list is the value sent at launch, before any insets arrive.
        assertEquals(List.of(0, 291, 0), values(activity, "homewire:native-keyboard", "bottom"));
        assertEquals(List.of(0, 42), values(activity, "homewire:native-safe-area", "bottom"));
        // Top keeps its launch value here: the 72 px status bar is not forwarded, so no change is
        // sent.
        assertEquals(List.of(0), values(activity, "homewire:native-safe-area", "top"));
    }

    @Test
    public void topSafeAreaIsSentOnHuaweiTablets() {
        // ShadowBuild values are reset between tests, so this manufacturer holds only for this
        // test.
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity activity = Host.launch();
        apply(activity, insets(false, 0, 126, 72));

        // With this manufacturer, the 72 px status bar reaches the page as 72 / 3 = 24.
        assertEquals(List.of(0, 24), values(activity, "homewire:native-safe-area", "top"));
    }

    /**
     * IME visibility is set apart from its bottom inset, so a hidden keyboard can still carry a
     * size.
     */
    private static WindowInsetsCompat insets(boolean keyboard, int imeBottom, int navigationBottom, int statusTop) {
        return new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeBottom))
            .setVisible(WindowInsetsCompat.Type.ime(), keyboard)
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, navigationBottom))
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, statusTop, 0, 0))
            .build();
    }

    private static void apply(MainActivity activity, WindowInsetsCompat insets) {
        // Sends the insets through the view tree as the system would, and idling runs the posted
        // work that evaluates page scripts.
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values the page received for one event detail, in order. */
    private static List<Integer> values(MainActivity activity, String event, String name) {
        // Matches declarations such as 'var bottom=291;', the form in which the events carry their
        // detail values.
        Pattern value = Pattern.compile("var " + name + "=(\\d+);");
        return Host.webView(activity).scripts.stream()
            .filter(script -> script.contains(event))
            .map(value::matcher)
            .filter(Matcher::find)
            .map(matcher -> Integer.parseInt(matcher.group(1)))
            .collect(Collectors.toList());
    }
}
