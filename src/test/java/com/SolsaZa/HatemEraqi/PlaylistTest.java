/*
 * Checks Playlist's stepping rules, its shuffle order and its same-playlist test on small
 * playlists built without Android.
 */
package com.SolsaZa.HatemEraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlaylistTest {

    /**
     * Builds tracks named t0.wav, t1.wav and so on, used alike as files, titles and descriptions,
     * with a one-element types array for any size; the playlist starts at index 0.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        Playlist playlist = new PlaylistBuilder("id", "title")
            .addTracks(files, files, files, new String[] {"asset"}).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void endOfListStopsWrapsOrRepeatsByMode() {
        Playlist playlist = playlist(2);
        // With two tracks in the default mode, a completed track moves from 0 to 1 and then stops
        // at 1. A manual step wraps 1 back to 0, and previous wraps 0 back to 1.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertFalse(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS lets a completed last track wrap from 1 to 0.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 0 on completion but still reports true, while a manual step moves
        // on.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceWithoutMovingThem() {
        Playlist playlist = playlist(8);
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.shuffle();
        // Index -1 makes the first next land on the first shuffled track. Eight steps must reach
        // eight different indexes, and the ninth returns false.
        playlist.setCurrentIndex(-1);
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 8; i++) {
            assertTrue(playlist.next(AdvanceReason.COMPLETED));
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(8, seen.size());
        assertFalse(playlist.next(AdvanceReason.COMPLETED));
        // Shuffling changes only the play order: item 3 is still t3.wav.
        assertEquals("t3.wav", playlist.getItem(3).getUri());
    }

    @Test
    public void samePlaylistNeedsSameIdAndTracks() {
        // Two builds with id "id" and three equal tracks count as the same; a different track
        // count or null does not.
        assertTrue(playlist(3).isSamePlaylist(playlist(3)));
        assertFalse(playlist(3).isSamePlaylist(playlist(2)));
        assertFalse(playlist(3).isSamePlaylist(null));
    }
}
