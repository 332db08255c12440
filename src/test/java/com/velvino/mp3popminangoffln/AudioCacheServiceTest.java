/*
 * Runs AudioCacheService the way Android would, through Host, against an HttpServer on a local
 * ephemeral port. The server answers ".html" paths with a small HTML page and every other path
 * with 100000 audio bytes. Each test sends action intents and checks the last segment of the local
 * broadcasts, the files on disk and the service's map. Host keeps the started service alive, so
 * successive intents reach one instance until it is closed.
 */
package com.velvino.mp3popminangoffln;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.velvino.mp3popminangoffln.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are these prefixes plus the last segment, for example CACHE +
     * "action.DOWNLOAD".
     */
    private static final String CACHE = "com.velvino.mp3popminangoffln.AudioCache.";
    private static final String EXTRA = "com.velvino.mp3popminangoffln.extra.";
    private static final byte[] SONG = new byte[100000];

    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    private String song;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system choose a free port, and url() reads the real port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The Content-Type lets the tests check that an HTML page is refused while audio is
            // stored.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        song = url("song.mp3");
        startService();
    }

    private void startService() throws Exception {
        // Only these seven broadcast actions are recorded, in the order they arrive.
        host = new Host(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.LOADED");
        // START brings the service up so that host.service can hand it back before any download.
        host.start(action("START"));
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent action(String name) {
        return new Intent(CACHE + "action." + name, null, host.app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    private Intent file(String action, String filename) {
        return action(action).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void downloadStoresTheBytesAndPlays() throws Exception {
        // The service is expected to send this intent after downloading, and the test finds it as
        // the first broadcast sent on the application.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(song).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), host.actions());
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachePath(song)).toPath()));
        assertTrue(cache.isCached(song));
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadRefusesHtmlSkipsCachedAndNeedsNetwork() throws Exception {
        String page = url("page.html");
        host.start(download(page));
        assertEquals(asList("DOWNLOADING", "ERROR"), host.actions());
        assertEquals(CacheStatus.ERROR, cache.getCacheItem(page).status);
        // A refused download must leave neither the final file nor its ".part" file behind.
        assertFalse(new File(cache.getCachePath(page)).exists());
        assertFalse(new File(cache.getCachePath(page) + ".part").exists());

        host.start(download(song));
        // Clearing the recorded broadcasts makes the second download's only broadcast easy to
        // check.
        host.broadcasts.clear();
        host.start(download(song));
        assertEquals(asList("ALREADY_IN_CACHE"), host.actions());

        // With no active network, downloadFile returns false and the service leaves the
        // foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(url("other.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        host.start(download(song));
        String path = cache.getCachePath(song);

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", song));

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(song));
        assertEquals(CacheStatus.READY, cache.getCacheItem(song).status);
        // Index 2 follows the DOWNLOADING and DOWNLOADED broadcasts of the first download.
        assertEquals("DELETED", host.actions().get(2));
    }

    @Test
    public void saveThenLoadInANewService() throws Exception {
        host.start(download(song));
        host.start(file("SAVE_CACHE", "saved.json"));
        assertEquals("SAVED", host.actions().get(2));
        assertTrue(host.app.getFileStreamPath("saved.json").exists());

        host.close();
        AudioCacheService.registerCacheMap("saved.json", null); // a new process has no maps yet
        // The new Host records only broadcasts sent after this point, which is why the two LOADED
        // entries are counted from zero.
        startService();
        host.start(file("LOAD_CACHE", "saved.json"));
        assertEquals("saved.json", cache.currentFilename);
        assertTrue(cache.isCached(song));
        host.start(file("LOAD_CACHE", "saved.json"));
        assertEquals(asList("LOADED", "LOADED"), host.actions());

        // A file that is not there gives ERROR as the third broadcast.
        host.start(file("LOAD_CACHE", "missing.json"));
        assertEquals("ERROR", host.actions().get(2));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        host.start(file("LOAD_CACHE", "first.json"));
        // This intent is only recorded here, and the next start runs it before the second LOAD.
        // The download therefore belongs to first.json even though second.json becomes current
        // before the test checks.
        host.app.startService(download(song));
        host.start(file("LOAD_CACHE", "second.json"));

        assertEquals("second.json", cache.currentFilename);
        assertFalse(cache.hasEntry(song));
        // The service wrote first.json to disk, so a separate map reads it back to show the
        // download was stored there.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.readFrom(host.app.getFileStreamPath("first.json"));
        assertTrue(first.isCached(song));
        assertTrue(new File(first.getCachePath(song)).exists());
        assertTrue(host.actions().contains("DOWNLOADED"));
    }

    @Test
    public void loadedWithMergeAndDeleteAbsorbsTheFile() throws Exception {
        host.start(download(song));
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("http://127.0.0.1/old.mp3", true);
        File file = host.app.getFileStreamPath("other.json");
        other.writeTo(file);

        // AudioCacheLoader merges other.json into the current map and then deletes the file,
        // keeping both the old and the new entries.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertTrue(cache.isCached("http://127.0.0.1/old.mp3"));
        assertTrue(cache.isCached(song));
        assertFalse(file.exists());
        assertEquals("LOADED", host.actions().get(2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerQueriesTheService() throws Exception {
        host.start(download(song));

        // onBind hands back a ServiceBinder whose getService is the service itself, seen as an
        // AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) cache.onBind(new Intent())).getService();

        assertSame(cache, api);
        assertTrue(api.isCached(song));
        assertEquals(CacheStatus.DOWNLOADED, api.getCacheItem(song).status);
        // Files are stored under the app's files directory in "audio", named after the URL's last
        // path segment.
        assertEquals(new File(host.app.getFilesDir(), "audio/song.mp3").getPath(), api.getCachePath(song));
    }
}
