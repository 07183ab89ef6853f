/*
 * Writes straight into one Playlist made at construction, so build() returns that same object, and
 * setters called after build() still change it. state goes from PENDING to RUNNING on the first
 * addTracks and to FINISHED in build(). cancel() sets CANCELLED at any time. state is volatile, so
 * a cancel from another thread is seen by the addTracks loop between tracks. Setters return this
 * for chaining.
 */
package com.SolsaZa.HatemEraqi;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

/**
 * Builds a Playlist. The screens build theirs from their four resource arrays; the playlist
 * managers expand a shell playlist with tracks from the same arrays, on a worker thread, and may
 * cancel that from the main thread.
 */
final class PlaylistBuilder {
    private final Playlist playlist = new Playlist();
    private volatile TaskState state = TaskState.PENDING;

    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String id, String title) {
        playlist.id = id;
        playlist.title = title;
    }

    PlaylistBuilder setId(String id) {
        playlist.id = id;
        return this;
    }

    /**
     * Adds track i as (files[i], titles[i], descriptions[i], types[i]) from the given arrays.
     */
    PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId) {
        Resources resources = context.getResources();
        // The four arrays are read in the order files, titles, descriptions, types; a missing
        // resource id throws Resources.NotFoundException.
        return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
            resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }

    PlaylistBuilder setTracks(List<AudioItem> tracks) {
        // Adds the whole list at once, with no state change and no check for cancellation.
        playlist.tracks.addAll(tracks);
        return this;
    }

    /**
     * Appends one track per file; a title, description or type that is missing is left empty.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Only the first call leaves PENDING; a cancelled or finished builder keeps its state.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        // The files array sets the track count, and cancellation is checked before each track, so
        // a cancel part-way keeps the tracks already added. Example: 3 files and 2 titles give a
        // third track with the title "".
        for (int i = 0; i < files.length && state != TaskState.CANCELLED; i++) {
            playlist.tracks.add(new AudioItem(files[i],
                i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "",
                TrackType.parse(i < types.length ? types[i] : "")));
        }
        return this;
    }

    PlaylistBuilder setSource(PlaylistSource source) {
        playlist.source = source;
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        playlist.setPlaylistMode(mode);
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        playlist.setRepeatMode(mode);
        return this;
    }

    /**
     * The class name of the screen that owns the playlist.
     */
    PlaylistBuilder setOwner(String owner) {
        playlist.owner = owner;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        playlist.description = description;
        return this;
    }

    PlaylistBuilder setType(String type) {
        playlist.type = type;
        return this;
    }

    PlaylistBuilder setTimestamp(long timestamp) {
        playlist.timestamp = timestamp;
        return this;
    }

    PlaylistBuilder setImageUrl(String imageUrl) {
        playlist.imageUrl = imageUrl;
        return this;
    }

    PlaylistBuilder setLink(String link) {
        playlist.link = link;
        return this;
    }

    PlaylistBuilder setAuthor(String author) {
        playlist.author = author;
        return this;
    }

    PlaylistBuilder setCategory(String category) {
        playlist.category = category;
        return this;
    }

    /**
     * The playlist, stamped with the time it was built unless it carries its own time; null once
     * cancelled.
     */
    Playlist build() {
        // Callers must handle null; whatever tracks were added stay unreachable.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        // 0 is read as "no time", so even an explicit setTimestamp(0) is replaced by the current
        // time.
        if (playlist.timestamp == 0) {
            playlist.timestamp = System.currentTimeMillis();
        }
        state = TaskState.FINISHED;
        return playlist;
    }

    void cancel() {
        state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
