/*
 * Reads an asset file's tags on the AsyncTask background thread and hands them to a
 * MetadataReceiver on the main thread. doInBackground passes the descriptors to loadMetadata,
 * which uses only the first one. onPostExecute delivers the result unless the task was cancelled
 * or the receiver was cleared. onCancelled drops the receiver.
 */
package com.SolsaZa.HatemEraqi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask extends AsyncTask implements TrackInfoTask {

    public MetadataLoadTask(MetadataReceiver listener) {
        super();
        this.listener = listener;
    }

    private MetadataReceiver listener;

    /**
     * Returns MediaMetadata.empty() when the first descriptor is null or reading throws a runtime
     * exception; otherwise it returns the built metadata.
     */
    private static final MediaMetadata loadMetadata(AssetFileDescriptor... param) {
        if (param[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor assetFileDescriptor = param[0];
                // The start offset and length confine reading to the asset's own byte range within
                // the file the descriptor refers to.
                retriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());

                MediaMetadataBuilder metadataBuilder = new MediaMetadataBuilder();

                // extractMetadata returns null for an absent key. Artist falls back to the album
                // artist when the artist tag is null. Every other tag goes to the builder as
                // returned, null included.
                return metadataBuilder.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST): retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs on success too, after the return value has been built, so the retriever
                    // is released on every path.
                    retriever.release();
                } catch (java.io.IOException ignore) {
                }
            }
        }

        return MediaMetadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadMetadata((AssetFileDescriptor[])params);
    }

    @Override
    protected final void onCancelled() {
        // With the receiver cleared, any later onPostExecute finds null and delivers nothing.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        MediaMetadata metadata = (MediaMetadata)obj;
        // Both tests are needed: isCancelled covers a task cancelled before this point, and the
        // null test covers a receiver dropped by onCancelled.
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }
}
