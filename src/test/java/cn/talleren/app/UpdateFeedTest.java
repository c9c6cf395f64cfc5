/*
 * Tests UpdateManager against a local HTTPS feed server that each test starts as a child JVM.
 * Setup writes the feed file, starts the server on a free port and takes the feed address from the
 * first line the server prints. It then points this JVM's trust store at the store the server
 * generated in the same temporary directory. The test rewrites the feed between checks and pumps
 * the main looper until each asynchronous check reports a result.
 */
package cn.talleren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

/** UpdateManager against the HTTPS feed stand-in (stubs/update-feed) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFeedTest {
    /**
     * versionCode fills both the code and the minor part of versionName, so code 2 gives "1.2", as
     * the first assertion expects.
     */
    private static final String FEED = "{\"packageName\":\"cn.talleren.app\",\"versionCode\":%d,"
            + "\"versionName\":\"1.%d\",\"apkUrl\":\"%s\",\"sha256\":\"%s\",\"notes\":\"修复连接\"}";
    /**
     * 32 repeats of "ab" give 64 hex characters, the length of a SHA-256 digest in hex.
     */
    private static final String HASH = "ab".repeat(32);
    private final Application app = RuntimeEnvironment.getApplication();
    private Process server;
    private Path feed;
    private String address;

    @Before public void startFeedServer() throws Exception {
        Path dir = Files.createTempDirectory("update-feed");
        feed = dir.resolve("update.json");
        // The server reads this file anew for each request, so each later write changes the next
        // response.
        write(2, "https://localhost/gps-share.apk");
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/update-feed/UpdateFeedServer.java", feed.toString(), "0", dir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // This blocks until the server prints its address, which it does only after creating its
        // stores and starting to listen; null means the process ended first.
        address = out.readLine();
        assertNotNull("the feed server did not start", address);
        // The trust store exists by now, because the server writes it before printing the address.
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @After public void stopFeedServer() {
        server.destroy();
    }

    private void write(int versionCode, String apkUrl) throws Exception {
        Files.writeString(feed, String.format(FEED, versionCode, versionCode, apkUrl, HASH));
    }

    private static UpdateManager.Result check(UpdateManager updates, boolean manual) throws Exception {
        AtomicReference<UpdateManager.Result> result = new AtomicReference<>();
        updates.check(manual, result::set);
        // Up to 2,000 rounds of 10 ms, about 20 seconds, idling the main looper each round so that
        // a result posted there is delivered.
        for (int i = 0; i < 2_000 && result.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no result", result.get());
        return result.get();
    }

    @Test public void checksFollowTheFeedAndAutomaticChecksWaitADay() throws Exception {
        UpdateManager updates = new UpdateManager(app);
        updates.setFeedUrl(address);
        UpdateManager.Result available = check(updates, true);
        assertEquals(UpdateManager.Status.AVAILABLE, available.status);
        assertEquals("1.2", available.info.versionName);
        assertEquals("发现新版本 1.2", updates.statusText());

        // An older version than the installed check target gives UP_TO_DATE, and the cache takes
        // this feed's version 1.
        write(1, "https://localhost/gps-share.apk");
        assertEquals(UpdateManager.Status.UP_TO_DATE, check(updates, true).status);
        assertEquals(1, updates.cachedInfo().versionCode);

        // The apkUrl is now plain http; the check must fail and keep the version-1 cache.
        write(3, "http://localhost/gps-share.apk");
        assertEquals(UpdateManager.Status.ERROR, check(updates, true).status);
        assertEquals("检查更新失败，请检查网络或更新地址后重试", updates.statusText());
        assertEquals("an error keeps the cached result", 1, updates.cachedInfo().versionCode);

        // This automatic check, right after manual ones, must be THROTTLED, with a message equal
        // to the status text.
        UpdateManager.Result automatic = check(updates, false);
        assertEquals(UpdateManager.Status.THROTTLED, automatic.status);
        assertEquals(updates.statusText(), automatic.message);
    }
}
