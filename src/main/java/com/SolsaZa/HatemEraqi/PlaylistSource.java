/*
 * The only value, also Playlist's default and written by name() into saved files.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Where a playlist comes from: the screens build theirs automatically from resource arrays.
 */
enum PlaylistSource {
    AUTOMATIC
}
