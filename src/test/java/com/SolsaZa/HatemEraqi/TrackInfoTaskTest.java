/*
 * Drives the two background metadata tasks against local fakes and checks what reaches their
 * listeners. A loopback HTTP server plays the statistics page for StreamMetadataTask, and
 * Robolectric's media metadata shadow plays the file tags for FileMetadataTask. Every callback is
 * appended to heard in the order it arrives, and the helpers pump the main looper until the
 * expected result lands, so each assertion reads heard by position.
 */
package com.SolsaZa.HatemEraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private final List<Object> heard = new ArrayList<Object>();

    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html answers, yet the URL handed out ends in /live, so a parsed result shows
        // that the task reached the statistics page from the stream address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private void fetch(String url) throws Exception {
        new StreamMetadataTask(new AudioEventListener() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                heard.add(info);
            }

            @Override
            public void onError(String errorUrl, int errorCode) {
                heard.add(errorUrl + " " + errorCode);
            }
        }).execute(url);
        // Waits at most 500 × 10 ms = 5 s. An error string alone does not end the wait, because a
        // bad page is followed by an empty StreamInfo.
        for (int i = 0; i < 500 && (heard.isEmpty() || !(heard.get(heard.size() - 1) instanceof StreamInfo)); i++) {
            Thread.sleep(10);
            // Idling the main looper delivers the callbacks that the task has posted there.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stop() {
        // Null when no server was started, or when the test has already stopped its own.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void readsTheStatisticsPage() throws Exception {
        fetch(serve("<html><body>12,1,30,100,9,128,Song, with a comma</body></html>"));
        StreamInfo info = (StreamInfo)heard.get(0);
        assertEquals(12, info.getCurrentListeners());
        assertEquals(1, info.getStatus());
        assertEquals(30, info.getPeakListeners());
        assertEquals(100, info.getMaxListeners());
        assertEquals(9, info.getUniqueListeners());
        assertEquals(128, info.getBitrate());
        // The title keeps its comma, so only the first six fields may be split off.
        assertEquals("Song, with a comma", info.getSongTitle());
    }

    @Test
    public void badPageReportsTheStreamUrlThenNoStatistics() throws Exception {
        String url = serve("<html><body>Not here</body></html>");
        fetch(url);
        assertEquals(url + " " + StreamMetadataTask.ERROR_BAD_PAGE, heard.get(0));
        assertSame(StreamInfo.empty(), heard.get(1));
    }

    @Test
    public void unreachableServerIsAConnectionError() throws Exception {
        String url = serve("");
        server.stop(0);
        // Cleared so that stop() does not stop the server twice; the freed port now refuses
        // connections.
        server = null;
        fetch(url);
        assertEquals(url + " " + StreamMetadataTask.ERROR_CONNECTION, heard.get(0));
    }

    private Object readTags(String path) throws Exception {
        new FileMetadataTask(metadata -> heard.add(metadata)).execute(path);
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removing the result leaves heard empty for the next call in the same test.
        return heard.remove(0);
    }

    @Test
    public void fileTagsAreReadOrEmpty() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        MediaMetadata tags = (MediaMetadata)readTags("/sdcard/a.mp3");
        assertEquals("Band", tags.getArtist());
        assertEquals("1999", tags.getYear());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
            new IllegalArgumentException());
        // addException makes the shadow throw for that path, and the failure must come back as the
        // shared empty instance rather than null.
        assertSame(MediaMetadata.empty(), readTags("/sdcard/bad.mp3"));
    }
}
