/*
 * Robolectric tests of the launch screen, started from the launcher intent. Each test launches
 * through Phone.launch and waits with nextScreen until the launcher finishes. It then checks the
 * permission request, the status label, the preload folder or the intent started. The version URL
 * is answered by a VersionServer, by an inline HttpServer, or by no server of the test's own. The
 * last test calls StringUtil directly.
 */
package com.zenrelio.wjtx.aligames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ProgressBar;

import cn.uc.gamesdk.UCGameSdk;
import com.sun.net.httpserver.HttpServer;
import com.zenrelio.wjtx.aligames.util.StringUtil;
import gameserver.VersionServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends Phone {
    @Test
    public void startShowsLayoutAsksPermissionAndInitsSdk() throws Exception {
        LaunchActivity launcher = launch();
        assertTrue(app() instanceof JCApplication);
        assertTrue(launcher.findViewById(R.id.progressBar) instanceof ProgressBar);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        // the SDK's init event reached the receiver: the version check began
        assertEquals(launcher.getString(R.string.launch_version), label(launcher));
        // nextScreen fails unless the launcher finishes within waitUntil's 500 rounds, and it
        // returns the intent the launcher started.
        assertNotNull(nextScreen(launcher));
    }

    @Test
    public void initFailureToastsAndInitsAgain() throws Exception {
        LaunchActivity launcher = launch();
        // nextScreen takes the first started intent off the queue, so the peek below only sees an
        // activity started after the failure event.
        assertNotNull(nextScreen(launcher));
        UCGameSdk.defaultSdk().post(2, "init failed");
        waitUntil(() -> "init failed".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
    }

    @Test
    public void preloadOlderThanBaseIsEmptied() throws Exception {
        write(new File(preloadGameDir(), "version.json"), "{\"version\": \"0.9.9\"}");
        write(new File(preloadGameDir(), "index.html"), "old");
        nextScreen(launch());
        // The preload root itself ends with no entries, so the whole tree beneath it is gone, not
        // just the game folder.
        assertEquals(0, new File(app().getFilesDir(), "preload").list().length);
    }

    @Test
    public void newerRemoteDownloadsAndUnzipsThenOpensGame() throws Exception {
        // The server offers version 1.0.10 with two files, one of them in a subfolder, so the
        // unzip must also create the js folder.
        VersionServer server = server(gameDir("1.0.10", "index.html", "js/main.js"));
        try {
            Intent intent = nextScreen(launch());
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            // preloadPath is the preload root, not the game folder below it.
            assertEquals(new File(app().getFilesDir(), "preload").getPath(), intent.getStringExtra("preloadPath"));
            // The text follows gameDir's "content of" pattern, which shows the file came through
            // the download and the unzip.
            assertEquals("content of js/main.js",
                    new String(Files.readAllBytes(new File(preloadGameDir(), "js/main.js").toPath())));
            assertTrue(new File(preloadGameDir(), "index.html").exists());

            // the unzipped version.json is the next start's local version: no second download
            new File(preloadGameDir(), "index.html").delete();
            LaunchActivity again = launch();
            assertNotNull(nextScreen(again));
            assertEquals(again.getString(R.string.launch_version), label(again));
            assertFalse(new File(preloadGameDir(), "index.html").exists());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            server.stop();
        }
    }

    @Test
    public void unreachableServerOrBlankPathGoesStraightToGame() throws Exception {
        // First run with no server started by this test, so the version request fails.
        assertStraightToGame();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/version", exchange -> {
            // Version 9.0 is newer, but the path is a single space, which StringUtil.isBlank
            // counts as blank.
            byte[] body = "{\"version\": \"9.0\", \"path\": \" \"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertStraightToGame();
        } finally {
            server.stop(0);
        }
    }

    /**
     * Both halves expect the same outcome: the launcher finishes and its label is left at
     * launch_version.
     */
    private static void assertStraightToGame() throws Exception {
        LaunchActivity launcher = launch();
        assertNotNull(nextScreen(launcher));
        assertEquals(launcher.getString(R.string.launch_version), label(launcher));
    }

    @Test
    public void compareAppVersionComparesPartsAsNumbers() {
        // 1.0.10 beats 1.0.9 because 10 is greater than 9 in the third part; "0" loses to 1.0.0 at
        // the first part; 1.0 equals 1.0.0 because the missing third part counts as 0.
        assertTrue(StringUtil.compareAppVersion("1.0.10", "1.0.9") > 0);
        assertTrue(StringUtil.compareAppVersion("0", "1.0.0") < 0);
        assertEquals(0, StringUtil.compareAppVersion("1.0", "1.0.0"));
        assertTrue(StringUtil.isBlank(" ") && StringUtil.isBlank(null) && !StringUtil.isBlank("a"));
    }
}
