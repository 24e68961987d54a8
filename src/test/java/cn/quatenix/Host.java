package cn.quatenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app as its users do under Robolectric: launches MainActivity, finds the page's "Android"
 * object and reads what the WebView evaluated. Its shadows give what the host lacks from a device:
 * an installed WebView and its service worker controller, for Capacitor's bridge; a WebView that
 * records every script it evaluates, not only the last; a MediaSession that keeps what it was given.
 */
public class Host {
    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /** The object MainActivity added to its WebView as the page's "Android". */
    static MainActivity.HomeWireBridge page(MainActivity activity) {
        return (MainActivity.HomeWireBridge) webView(activity).getJavascriptInterface("Android");
    }

    static RecordingWebView webView(MainActivity activity) {
        return Shadow.extract(activity.getBridge().getWebView());
    }

    static boolean evaluated(MainActivity activity, String part) {
        return webView(activity).scripts.stream().anyMatch(script -> script.contains(part));
    }

    /** Runs the main looper until a job started on another thread is done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        boolean finished = false;
        for (int tries = 0; tries < 400 && !finished; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            finished = done.getAsBoolean();
        }
        assertTrue(finished);
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "130.0.6723.58";
            return info;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(MediaSession.class)
    public static class RecordingMediaSession extends ShadowMediaSession {
        public MediaSession.Callback callback;
        public MediaMetadata metadata;
        public PlaybackState state;

        @Implementation
        protected void setCallback(MediaSession.Callback callback) {
            this.callback = callback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
