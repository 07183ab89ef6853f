/*
 * FileMetadataTask's listener. It never receives null, because an unreadable track gives
 * MediaMetadata.empty().
 */
package com.SolsaZa.HatemEraqi;

/**
 * Receives the tags read from a track, on the main thread.
 */
interface MetadataReceiver {
    void onMetadataLoaded(MediaMetadata metadata);
}
