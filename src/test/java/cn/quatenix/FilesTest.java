/*
 * Exercises the page bridge's file calls under Robolectric: media downloads, text saves and update
 * installs. Downloads come from a loopback HTTP server started in setUp, and the app's background
 * job is waited on with Host.await until it starts a view activity or removes a file. Tests check
 * file locations under the external files folder, content URIs, MIME types and how duplicate names
 * are made unique. For updates, the installed and archive signers are planted on the shadow
 * package manager before the download.
 */
package cn.quatenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every activity the app starts, and awaitOpened polls it.
     */
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * A fresh server per test, bound in setUp and stopped in tearDown.
     */
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, while the host gives every
        // test its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it, and it is static, hence get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Port 0 lets the OS pick a free port, which url() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path answers 200 with a body naming the raw path, query excluded, so a file's
            // content shows which URL filled it: /media/clip.mp4 gives 'body of /media/clip.mp4'.
            byte[] body = ("body of " + exchange.getRequestURI().getRawPath()).getBytes(StandardCharsets.UTF_8);
            // Passing the exact length sends a Content-Length header instead of a chunked body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        // Launched after the server is up, so the activity exists before any bridge call.
        activity = Host.launch();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once and frees the port between tests.
        server.stop(0);
    }

    @Test
    public void mediaDownloadsGetUniqueNamesAreScannedAndOpened() throws Exception {
        // A null name falls back to the URL's last segment, clip.mp4.
        Host.page(activity).downloadMedia(url("/media/clip.mp4"), null);
        Intent first = awaitOpened();
        // The same name again keeps the existing clip.mp4, and the new file gets the -1 suffix, as
        // the second content URI shows.
        Host.page(activity).downloadMedia(url("/media/clip.mp4?second"), "clip.mp4");
        Intent second = awaitOpened();

        File directory = new File(app.getExternalFilesDir(null), "HomeWire");
        assertEquals("body of /media/clip.mp4", read(new File(directory, "clip.mp4")));
        assertEquals("content://cn.quatenix.fileprovider/media/clip.mp4", first.getDataString());
        assertEquals("content://cn.quatenix.fileprovider/media/clip-1.mp4", second.getDataString());
        assertEquals("video/mp4", second.getType());
        // The opened intent must grant read access on the content URI so the viewer can read it.
        assertTrue((second.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(directory, "clip-1.mp4").getAbsolutePath()));

        // A blank URL leaves no file under the requested name.
        Host.page(activity).downloadMedia(" ", "blank.mp4");
        assertFalse(new File(directory, "blank.mp4").exists());
    }

    @Test
    public void downloadNamesAreCleanedTakenFromTheUrlAndTypedByExtension() throws Exception {
        // Trace of the name: trimmed to 'a/b: c \t d.PNG', then the slash and colon become
        // underscores and the space-tab-space run becomes one space, giving 'a_b_ c d.PNG' with
        // spaces encoded as %20. The extension keeps its case.
        Host.page(activity).downloadMedia(url("/x"), " a/b: c \t d.PNG ");
        assertEquals("content://cn.quatenix.fileprovider/media/a_b_%20c%20d.PNG", awaitOpened().getDataString());

        // A blank name is taken from the URL and decoded from my%20song.lrc to 'my song.lrc'. The
        // .lrc extension is typed text/plain.
        Host.page(activity).downloadMedia(url("/lyrics/my%20song.lrc"), "  ");
        Intent fromUrl = awaitOpened();
        assertEquals("content://cn.quatenix.fileprovider/media/my%20song.lrc", fromUrl.getDataString());
        assertEquals("text/plain", fromUrl.getType());

        // A URL ending in a slash has no last segment, so the name is the HomeWire- prefix plus
        // digits with no extension, and the type falls back to image/jpeg.
        Host.page(activity).downloadMedia(url("/folder/"), null);
        Intent stamped = awaitOpened();
        assertTrue(stamped.getData().getLastPathSegment().matches("HomeWire-\\d+"));
        assertEquals("image/jpeg", stamped.getType());
    }

    @Test
    public void textFilesAreSavedUnderUniqueNamesAndOpened() throws Exception {
        // Text saves go to a QuateNix folder, not HomeWire, and are opened like downloads.
        Host.page(activity).saveTextFile("song.lrc", "[00:01.00]第一句");
        Intent first = awaitOpened();
        // The repeated name becomes song-1.lrc, and the first file keeps its own content.
        Host.page(activity).saveTextFile("song.lrc", "[00:02.00]第二句");
        awaitOpened();
        // A null name becomes QuateNix-lyrics- plus digits with a .json extension, typed
        // application/json.
        Host.page(activity).saveTextFile(null, "{\"lines\":[]}");
        Intent unnamed = awaitOpened();
        // Empty content writes no file, so no opened intent is awaited after this call.
        Host.page(activity).saveTextFile("empty.json", "");

        File directory = new File(app.getExternalFilesDir(null), "QuateNix");
        assertEquals("[00:01.00]第一句", read(new File(directory, "song.lrc")));
        assertEquals("[00:02.00]第二句", read(new File(directory, "song-1.lrc")));
        assertEquals("text/plain", first.getType());
        assertTrue(unnamed.getData().getLastPathSegment().matches("QuateNix-lyrics-\\d+\\.json"));
        assertEquals("application/json", unnamed.getType());
        assertFalse(new File(directory, "empty.json").exists());
    }

    @Test
    public void updateFromThisAppsSignerIsInstalledThroughTheFileProvider() throws Exception {
        // The fixed path the update download is written to: updates/QuateNix-update.apk under
        // external files.
        File apk = updateFile();
        // The installed package and the archive share one signer, which is the case that passes.
        installedSigner(new Signature("0a0b0c"));
        // Archive info is keyed by path, so it describes whatever the download writes to that
        // file.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive("cn.quatenix", new Signature("0a0b0c")));

        Host.page(activity).downloadAndInstallApk(url("/releases/QuateNix.apk"));
        Intent install = awaitOpened();

        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install URI comes from the provider's updates root.
        assertEquals("content://cn.quatenix.fileprovider/updates/QuateNix-update.apk", install.getDataString());
        // The file stays in place after the install starts and holds the served body.
        assertEquals("body of /releases/QuateNix.apk", read(apk));
    }

    @Test
    public void updateOfAnotherPackageOrSignerOrUnsignedIsDeletedNotInstalled() throws Exception {
        File apk = updateFile();
        installedSigner(new Signature("0a0b0c"));
        // Each archive fails one check: a different package name, a signer unlike the installed
        // one, or no signer at all.
        PackageInfo[] rejected = {
            archive("com.example.other", new Signature("0a0b0c")),
            archive("cn.quatenix", new Signature("0d0e0f")),
            archive("cn.quatenix")
        };
        for (PackageInfo archive : rejected) {
            // Each round starts with the file present, so the wait below passes only once the app
            // has deleted it, not before the download has run.
            apk.getParentFile().mkdirs();
            Files.write(apk.toPath(), new byte[] {1});
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
            Host.page(activity).downloadAndInstallApk(url("/releases/QuateNix.apk"));
            Host.await(() -> !apk.exists());
            // Deleting the file is not enough: no install or view activity may have been started
            // either.
            assertNull(shadowApp.getNextStartedActivity());
        }
    }

    /**
     * Uses the server's chosen port, so it is only valid between setUp and tearDown.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent awaitOpened() throws InterruptedException {
        // A one-element array lets the lambda store the intent it found.
        Intent[] opened = new Intent[1];
        // Each poll takes the next started activity, so an intent is consumed once and later calls
        // see only newer ones.
        Host.await(() -> (opened[0] = shadowApp.getNextStartedActivity()) != null);
        // Opened files and the install prompt both go out as ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        return opened[0];
    }

    private File updateFile() {
        return new File(new File(app.getExternalFilesDir(null), "updates"), "QuateNix-update.apk");
    }

    private void installedSigner(Signature signer) {
        // Edits the shadow's stored info for the app's own package, which the app reads as its
        // installed signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("cn.quatenix").signingInfo = signing(signer);
    }

    /**
     * With no signers passed, the archive is unsigned.
     */
    private static PackageInfo archive(String packageName, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = signing(signers);
        return info;
    }

    private static SigningInfo signing(Signature... signers) {
        SigningInfo info = new SigningInfo();
        // SigningInfo has no public setter, so the shadow plants the signatures.
        shadowOf(info).setSignatures(signers);
        return info;
    }

    private static String read(File file) throws Exception {
        // Files are compared as UTF-8, which the saved non-ASCII lyrics need.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
