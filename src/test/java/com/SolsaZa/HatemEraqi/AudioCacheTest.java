/*
 * Runs the cache service's download, delete, save and load jobs against a local HTTP server. Each
 * job is checked both by the broadcast it ends with and by the service's own state afterwards.
 * Each test gets a new Host, so the service instance it inspects is the same one that received the
 * intents.
 */
package com.SolsaZa.HatemEraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cache jobs, asked of AudioCacheService with the intents that the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every request action; send appends the job name, giving for example
     * com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD.
     */
    private static final String ACTION = "com.SolsaZa.HatemEraqi.AudioCache.action.";
    private static final String EXTRA = "com.SolsaZa.HatemEraqi.extra.";
    private final Host host = new Host();
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void serve() throws Exception {
        // Port 0 asks for any free port, which url reads back, so runs do not clash over a fixed
        // port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get an HTML page typed text/html; all others get a short body
            // typed audio/mpeg, which gives the refusal test a page to reject.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = (page ? "<html>login</html>" : "ID3 audio bytes").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This is the instance Host hands intents to, because Host keeps one service per class.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the job, runs it to the end through Host, and returns the action of the newest
     * broadcast. At least one broadcast must have been sent, or get(-1) throws.
     */
    private String send(String action, String extra, String value) throws Exception {
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        host.app.startService(intent);
        host.run();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void downloadsAndDeletesACachedTrack() throws Exception {
        String track = url("/track.mp3");
        assertTrue(send("DOWNLOAD", "FROM_URI", track).endsWith("AudioCache.broadcast.DOWNLOADED"));
        File file = new File(cache.getFilePath(track));
        assertEquals("ID3 audio bytes", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(CacheItemStatus.DOWNLOADED, cache.getStatus(track));
        send("DELETE", "FROM_URI", track);
        // Polls up to 200 times at 10 ms each for the file to disappear, idling the main looper so
        // posted work can finish.
        for (int i = 0; i < 200 && file.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(track));
        assertEquals(CacheItemStatus.NONE, cache.getStatus(track));
    }

    @Test
    public void refusesAPageInsteadOfAudio() throws Exception {
        String page = url("/portal.html");
        assertTrue(send("DOWNLOAD", "FROM_URI", page).endsWith("AudioCache.broadcast.ERROR"));
        assertEquals(CacheItemStatus.ERROR, cache.getStatus(page));
        // A refused download must leave no file behind at its path.
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void savesAndLoadsTheCacheMap() throws Exception {
        // Loading a name that was never saved still broadcasts LOADED, and the map is empty.
        assertTrue(send("LOAD_CACHE", "FILENAME", "Album_cache.dat").endsWith("AudioCache.broadcast.LOADED"));
        assertFalse(cache.hasItem("a"));
        cache.setProgressStatus("a", 1234, CacheItemStatus.PAUSED);
        assertTrue(send("SAVE_CACHE", "FILENAME", "Album_cache.dat").endsWith("AudioCache.broadcast.SAVED"));
        // An empty map replaces the one in memory, so the next LOAD must restore the PAUSED status
        // and progress 1234 from the file.
        cache.cacheMap = new AudioCacheMap();
        send("LOAD_CACHE", "FILENAME", "Album_cache.dat");
        assertEquals(CacheItemStatus.PAUSED, cache.getStatus("a"));
        assertEquals(1234, cache.getItem("a").progress);
    }
}
