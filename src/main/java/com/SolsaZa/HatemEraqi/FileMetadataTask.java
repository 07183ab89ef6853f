/*
 * Opens a MediaMetadataRetriever on the given source, copies six tags into a MediaMetadata through
 * the builder, and releases the retriever on every path. The result goes to the MetadataReceiver
 * in onPostExecute on the main thread.
 */
package com.SolsaZa.HatemEraqi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a track given by path or http URL, off the main thread. A track whose tags
 * cannot be read gives MediaMetadata.empty(). Nothing is delivered after cancel.
 */
public final class FileMetadataTask extends AsyncTask implements TrackInfoTask {
    private final MetadataReceiver listener;

    public FileMetadataTask(MetadataReceiver listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The source is the first execute argument and must be a String.
        String uri = (String)params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https sources use the overload that takes a header map, here empty;
            // anything else is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new MediaMetadataBuilder()
                .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .setArtist(artist != null ? artist
                    : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
        } catch (RuntimeException e) {
            // The retriever reports an unreadable source with runtime exceptions such as
            // IllegalArgumentException, and all of them map to the shared empty metadata.
            return MediaMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException ignore) {
            }
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A lookup cancelled after it finished still delivers nothing.
        if (!isCancelled()) {
            listener.onMetadataLoaded((MediaMetadata)result);
        }
    }
}
