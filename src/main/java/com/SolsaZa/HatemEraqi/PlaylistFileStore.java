/*
 * Turns one Playlist into JSON text in a private app file and back. load and save each pass
 * through start(), which refuses once the store is CANCELLED and otherwise marks it RUNNING.
 * finish() and fail() only move on from RUNNING, so a cancel that lands mid-operation is never
 * overwritten. Errors set FAILED and then reach the caller as IOException. Only the fields written
 * by toJson survive a round trip: a loaded playlist starts at index -1, unshuffled and Stopped.
 */
package com.SolsaZa.HatemEraqi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A playlist kept as JSON in a file of the app's storage. timestamp is the playlist's own time.
 * state may be set to CANCELLED from another thread; a cancelled store reads or writes nothing
 * more.
 */
final class PlaylistFileStore {
    /**
     * volatile so another thread's cancel is seen. The synchronized helpers keep each transition a
     * single step.
     */
    volatile TaskState state = TaskState.PENDING;
    /**
     * Copied from the playlist at construction and again after a successful load.
     */
    long timestamp;
    private Playlist playlist;

    PlaylistFileStore() {
    }

    PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
        this.timestamp = playlist.getTimestamp();
    }

    /**
     * Reads the file; FileNotFoundException when there is none.
     */
    void load(Context context, String filename) throws IOException {
        if (start()) {
            // try-with-resources closes the stream on every path, including an early stop for
            // cancellation.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked between 8 KiB chunks. A cancel leaves playlist as it was
                // and throws nothing.
                for (int n; (n = in.read(buffer)) != -1 && state != TaskState.CANCELLED; ) {
                    text.write(buffer, 0, n);
                }
                if (state != TaskState.CANCELLED) {
                    // Decoded as UTF-8, matching the bytes save writes.
                    playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                    timestamp = playlist.timestamp;
                    finish();
                }
            } catch (JSONException e) {
                fail();
                // JSON errors are wrapped so callers only need to catch IOException.
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }
    }

    void save(Context context, String filename) throws IOException {
        if (start()) {
            // MODE_PRIVATE replaces any existing file of that name rather than appending.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                // If cancel came during the write, finish() leaves CANCELLED in place, although
                // the file is already written.
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }
    }

    Playlist getPlaylist(Context context) {
        // Null for a store made without a playlist until a load finishes.
        return playlist;
    }

    private synchronized boolean start() {
        // Nothing ever resets CANCELLED, so a cancelled store stays unusable.
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = TaskState.RUNNING;
        return true;
    }

    private synchronized void finish() {
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
    }

    private synchronized void fail() {
        if (state == TaskState.RUNNING) {
            state = TaskState.FAILED;
        }
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean hasFailed() {
        return state == TaskState.FAILED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.tracks) {
            // Enum names are stored, so renaming a TrackType constant makes older files fail to
            // load.
            tracks.put(new JSONObject()
                .put("uri", item.getUri())
                .put("title", item.getTitle())
                .put("description", item.getDescription())
                .put("type", item.getType().name()));
        }
        // org.json's put drops the key when the value is null, so null fields are left out and
        // fromJson's optString(..., null) restores them as null.
        return new JSONObject()
            .put("id", playlist.id)
            .put("title", playlist.title)
            .put("description", playlist.description)
            .put("type", playlist.type)
            .put("imageUrl", playlist.imageUrl)
            .put("link", playlist.link)
            .put("author", playlist.author)
            .put("category", playlist.category)
            .put("owner", playlist.owner)
            .put("folder", playlist.folder)
            .put("source", playlist.source.name())
            .put("timestamp", playlist.timestamp)
            .put("playlistMode", playlist.getPlaylistMode().name())
            .put("repeatMode", playlist.getRepeatMode().name())
            .put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.type = json.optString("type", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.link = json.optString("link", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.owner = json.optString("owner", null);
        playlist.folder = json.optString("folder", null);
        // These keys are required: a missing one throws JSONException, while an unknown enum name
        // makes valueOf throw IllegalArgumentException, which load passes on unchanged.
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.timestamp = json.getLong("timestamp");
        playlist.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
        playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // Track titles and descriptions come back as "" when absent, unlike the playlist
            // fields, which come back as null.
            playlist.tracks.add(new AudioItem(track.getString("uri"), track.optString("title"),
                track.optString("description"), TrackType.valueOf(track.getString("type"))));
        }
        return playlist;
    }
}
