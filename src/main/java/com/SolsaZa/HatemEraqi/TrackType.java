/*
 * Turns the strings of a track_types array into three kinds, and answers whether a kind is a live
 * stream or shipped inside the app.
 */
package com.SolsaZa.HatemEraqi;

/**
 * The kind of a track, named in the Audio1366xx_track_types arrays: "asset" is a file in the
 * app's assets, "file" one reached by its URL, and "live" a live stream.
 */
enum TrackType {
    ASSET, FILE, LIVE;

    /**
     * The type for a name in a track_types array; an unknown name counts as a file.
     */
    static TrackType parse(String name) {
        if ("asset".equals(name)) {
            return ASSET;
        }
        // Anything other than exactly "asset" or "live", null included, becomes FILE. The match is
        // case-sensitive, so "Live" is a file.
        return "live".equals(name) ? LIVE : FILE;
    }

    boolean isLiveStream() {
        return this == LIVE;
    }

    boolean isLocal() {
        return this == ASSET;
    }
}
