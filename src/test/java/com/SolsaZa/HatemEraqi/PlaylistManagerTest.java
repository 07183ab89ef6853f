/*
 * Sends LOAD and EXPAND requests to two screens' playlist managers, then checks the broadcast each
 * one answers with and the status each keeps in shared preferences.
 */
package com.SolsaZa.HatemEraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A screen's requests to its playlist manager, as the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share one prefix for all managers, while actions and broadcasts carry each
     * screen's number.
     */
    private static final String EXTRA = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.";
    private final Host host = new Host();

    /**
     * For number 136652 and LOAD, the action is
     * com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.action.LOAD and the file is
     * Audio136652_playlist.json. Both managers are given the same Audio136646 resource arrays.
     */
    private Intent request(String number, Class<?> manager, String action, long maxAge) throws Exception {
        String prefix = "com.SolsaZa.HatemEraqi.Audio" + number + ".PlaylistManager.";
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        intent.putExtra(EXTRA + "FILENAME", "Audio" + number + "_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio136646_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio136646_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio136646_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio136646_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(intent);
        host.run();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // The newest broadcast must come from this manager and not another; the failure message
        // names the action seen.
        assertTrue(last.getAction(), last.getAction().startsWith(prefix + "broadcast."));
        return last;
    }

    /**
     * The status lives in shared preferences named after the manager, under the key STATUS, and is
     * null before any request.
     */
    private String status(String number) {
        return host.app.getSharedPreferences("com.SolsaZa.HatemEraqi.Audio" + number + ".PlaylistManager",
            Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * With a one-day max age of 86400000 ms, a first LOAD finds no file, EXPAND saves one, and a
     * second LOAD reads it as FRESH. After a 5 ms sleep, a 1 ms max age makes the same file STALE.
     */
    private void loadExpandSaveAndLoad(String number, Class<?> manager) throws Exception {
        assertEquals("NOT_FOUND", request(number, manager, "LOAD", 86400000L).getStringExtra(EXTRA + "STATUS"));
        request(number, manager, "EXPAND", 0);
        assertEquals("SAVED", status(number));
        assertTrue(request(number, manager, "LOAD", 86400000L).getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals("FRESH", status(number));
        Thread.sleep(5);
        assertEquals("STALE", request(number, manager, "LOAD", 1L).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void managerExpandsSavesAndLoadsThePlaylist() throws Exception {
        // Setting a playlist with an id first lets the test see that loading keeps that id. The
        // arrays then give four tracks, the third titled Track C.
        Audio136652_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(host.app).setId("Audio136652/p").build());
        loadExpandSaveAndLoad("136652", Audio136652_PlaylistManager.class);
        Playlist loaded = Audio136652_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio136652/p", loaded.getId());
        assertEquals(4, loaded.size());
        assertEquals("Track C", loaded.getItem(2).getTitle());
    }

    @Test
    public void secondManagerAnswersTheScreensNames() throws Exception {
        Audio136648_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(host.app).setId("Audio136648/p").build());
        loadExpandSaveAndLoad("136648", Audio136648_PlaylistManager.class);
    }
}
