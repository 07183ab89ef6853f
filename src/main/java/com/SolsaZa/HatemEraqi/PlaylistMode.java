/*
 * SEQUENTIAL is the default; SHUFFLE only takes effect once Playlist.shuffle() has drawn an order.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Play order of a playlist; saved by name() under PLAYLIST_MODE.
 */
enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
