/*
 * Holds an album's track list, its metadata and a playback cursor. currentIndex points into
 * tracks, and an optional shuffle order maps play positions to track indices. previous() and
 * next() walk the play order through positionOf and indexAt. Those two fall back to plain indices
 * unless the mode is SHUFFLE and the order still has one entry per track. Metadata fields are
 * package-visible, so PlaylistBuilder and PlaylistFileStore write them directly; the modes and the
 * player state go through setters. No method is synchronized, so one playlist must not be changed
 * from two threads at once without outside locking.
 */
package com.SolsaZa.HatemEraqi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An album's tracks with the current index, the play and repeat modes and the player state.
 * Built by PlaylistBuilder; saved and loaded by PlaylistFileStore.
 */
final class Playlist {
    String id;
    String title;
    String description;
    String type;
    String imageUrl;
    String link;
    String author;
    String category;
    String owner;
    String folder;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    /**
     * Stays 0 until PlaylistBuilder.build() stamps it or a caller sets it.
     */
    long timestamp;
    /**
     * getTracks() hands out this list itself, so whatever a caller adds or removes shows up here.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * -1 means no current track. setCurrentIndex does no range check, so getCurrentItem returns
     * null for any index outside the list.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * The shuffled play order, as track indices; null until shuffle() is called.
     */
    private int[] order;

    /**
     * True when the album has tracks that are not in the app's assets. Such an album is expanded
     * by its playlist manager in the background and kept in a file, instead of being built on the
     * spot.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Stops at the first type that does not parse to ASSET; an empty types array gives false.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (TrackType.parse(type) != TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the screens compare their playlist with the service's; the comparisons keep
     * no state, so there is nothing to prepare.
     */
    static void beginComparison() {
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        // Every lookup goes through this check, so getItem and getTrack return null for -1 or a
        // too-large index instead of throwing.
        return index >= 0 && index < tracks.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * The URI of the track at index, or null.
     */
    String getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index).getUri() : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // An unset cursor (-1) never counts as current, so PlaylistAdapter bolds no row while
        // nothing is selected.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Compares with matches(), not equals(), and the earliest match wins when an item
            // appears twice.
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Exact string comparison; the first track with that URI wins, and -1 means the URI is
            // absent.
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only for this very object.
     */
    boolean isIdentical(Object other) {
        return other == this;
    }

    /**
     * True when other has this id and the same tracks, even as another object (a copy loaded from
     * its file). False for null.
     */
    boolean isSamePlaylist(Playlist other) {
        // String.valueOf turns a null id into "null", so two playlists with null ids pass this
        // check.
        if (other == null || !String.valueOf(id).equals(String.valueOf(other.id))
                || other.tracks.size() != tracks.size()) {
            return false;
        }
        // Tracks are compared position by position, so the same tracks in another order make a
        // different playlist.
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        // Two playlists that were never shuffled both have a null order, and Arrays.equals counts
        // them as equal.
        return other == this || (other != null && Arrays.equals(order, other.order));
    }

    /**
     * Draws a new play order for SHUFFLE mode. The tracks keep their positions.
     */
    void shuffle() {
        // Example with 3 tracks: indices [0,1,2] might come out as order [2,0,1]. If tracks are
        // added or removed later, shuffle() has to run again, because isShuffled() rejects an
        // order of the wrong length.
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    private boolean isShuffled() {
        // With SHUFFLE set but no fitting order, navigation quietly falls back to sequential order
        // instead of reading past the array.
        return playlistMode == PlaylistMode.SHUFFLE && order != null && order.length == tracks.size();
    }

    private int positionOf(int index) {
        if (isShuffled()) {
            // Linear search through the order; an index that is not in it, such as -1, gives
            // position -1.
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    void previous() {
        if (!tracks.isEmpty()) {
            // Example with 4 tracks, unshuffled, index 0: position -1 wraps to 3. With no current
            // track, positionOf(-1) - 1 is -2, which also wraps, so the first press lands on the
            // last track.
            int position = positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? tracks.size() - 1 : position);
        }
    }

    /**
     * Moves to the next track in play order. A track that completed under ONE_TRACK is played
     * again; at the end of the order only ALL_TRACKS or a MANUAL move starts over. Returns false,
     * leaving the index as it was, when there is no next track.
     */
    boolean next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Returns true without moving the index, so the caller plays the same track again. Any
        // reason other than COMPLETED skips this branch, so a user's skip still advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with 3 tracks, unshuffled, index 2: position 3 is past the end. COMPLETED with
        // OFF or ONE_TRACK returns false; ALL_TRACKS or any other reason wraps to 0. From index -1
        // the position is 0, so playback starts at the first track in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= tracks.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /**
     * Setting SHUFFLE does not draw an order; until shuffle() runs, play stays sequential.
     */
    void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState state) {
        // A plain value carried with the playlist; it has no effect on navigation.
        playerState = state;
    }

    /**
     * The assets folder that asset URIs are relative to; null for the assets' root.
     */
    String getFolder() {
        return folder;
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getType() {
        return type;
    }

    long getTimestamp() {
        return timestamp;
    }

    List<AudioItem> getTracks() {
        return tracks;
    }

    String getImageUrl() {
        return imageUrl;
    }

    String getLink() {
        return link;
    }

    String getAuthor() {
        return author;
    }

    String getCategory() {
        return category;
    }
}
