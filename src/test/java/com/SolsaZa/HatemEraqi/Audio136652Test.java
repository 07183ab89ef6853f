/*
 * Drives the Audio136652 screen through its playlist manager and through a local HTTP server. The
 * first test lets Host deliver the manager's requests, then checks the list, the saved status and
 * the playlist file. It then asks for Refresh, and stops and restarts the activity to see that the
 * playlist survives. The second test serves stream info on a fixed local port and opens a track's
 * info from the context menu.
 */
package com.SolsaZa.HatemEraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Album 5 has a live stream, so its playlist is expanded by its playlist manager and kept in a
 * file, and its screen offers Refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio136652Test {

    @Test
    public void playlistIsExpandedSavedAndRefreshed() throws Exception {
        Host host = new Host();
        ActivityController<Audio136652> controller = Robolectric.buildActivity(Audio136652.class).setup();
        Audio136652 screen = controller.get();
        // Delivers the services the screen started during setup and drains the main looper, so the
        // list is filled before it is counted.
        host.run();
        assertEquals(5, screen.getListAdapter().getCount());
        assertEquals(PlaylistStatus.SAVED, Audio136652_PlaylistManager.readStatus(screen));
        assertTrue(new java.io.File(screen.getFilesDir(), "Audio136652_playlist.json").exists());
        assertTrue(screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, R.id.refresh, 0, 0, "")));
        // peekNextStartedService leaves the intent queued, so the next host.run still delivers it.
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio136652_PlaylistManager.readStatus(screen));
        assertEquals(5, screen.getListAdapter().getCount());
        // A stop and restart must keep exactly five rows; each host.run delivers whatever the
        // lifecycle calls started.
        controller.pause().stop();
        host.run();
        controller.restart().start();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio136652_PlaylistManager.readStatus(screen));
        assertEquals(5, screen.getListAdapter().getCount());
    }

    @Test
    public void liveStreamInfoComesFromItsServer() throws Exception {
        // The screen is expected to fetch from localhost:8000, so the address is fixed; create
        // throws if that port is already taken.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,7,20,2,96,Morning news</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Host host = new Host();
            Audio136652 screen = Robolectric.buildActivity(Audio136652.class).setup().get();
            host.run();
            RoboMenuItem item = new RoboMenuItem(3);
            item.setGroupId(6);
            screen.onContextItemSelected(item);
            // Polls up to 300 times at 10 ms each, about 3 s. Sleeping gives work off the main
            // thread time to run, and host.run lets any result it posted reach the screen.
            for (int i = 0; i < 300 && !screen.showingTrackInfo; i++) {
                Thread.sleep(10);
                host.run();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            String separator = System.getProperty("line.separator");
            assertEquals("Morning radio" + separator + separator + "Morning news",
                ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
            // The sixth comma-separated field served, 96, must appear as the bitrate.
            assertTrue(((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains("Bitrate: 96 kbps"));
        } finally {
            // Stopping the server in finally frees the port for other tests even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
