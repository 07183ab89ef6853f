/*
 * An immutable set of six tag strings built by MediaMetadataBuilder. The fields are final and
 * package-visible, and the getters cover only artist, album and year.
 */
package com.SolsaZa.HatemEraqi;

/**
 * The tags read from a track; a value is null when the track has no such tag.
 */
final class MediaMetadata {
    /**
     * Built with no setter called, so every field is null; every unreadable track shares this one
     * instance.
     */
    private static final MediaMetadata EMPTY = new MediaMetadataBuilder().build();

    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    MediaMetadata(String title, String artist, String album, String year, String duration,
            String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /**
     * The shared metadata of a track whose tags could not be read.
     */
    static MediaMetadata empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
