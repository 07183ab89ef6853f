/*
 * The constant names are the broadcast format, so renaming one changes what receivers get.
 */
package com.SolsaZa.HatemEraqi;

/**
 * The state of a cached track: its download, and its playing as the list shows it. Sent by
 * name().
 */
enum CacheItemStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
