/*
 * OFF is Playlist's default; ONE_TRACK replays a completed track, and ALL_TRACKS wraps to the
 * first.
 */
package com.SolsaZa.HatemEraqi;

/**
 * What happens at a track's end; saved by name() under REPEAT_MODE.
 */
enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
