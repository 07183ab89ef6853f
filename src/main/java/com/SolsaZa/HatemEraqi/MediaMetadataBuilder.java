/*
 * Collects tag strings through chained setters that each return this, and build copies the current
 * values into a new MediaMetadata. Unset fields stay null, and one builder can build more than
 * once.
 */
package com.SolsaZa.HatemEraqi;

final class MediaMetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    MediaMetadataBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    MediaMetadataBuilder setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    MediaMetadataBuilder setAlbum(String album) {
        this.album = album;
        return this;
    }

    MediaMetadataBuilder setYear(String year) {
        this.year = year;
        return this;
    }

    /**
     * The length in milliseconds, as MediaMetadataRetriever gives it.
     */
    MediaMetadataBuilder setDuration(String duration) {
        // The value is kept as the retriever's string and not parsed, so a missing tag stays null
        // rather than becoming 0.
        this.duration = duration;
        return this;
    }

    MediaMetadataBuilder setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    MediaMetadata build() {
        return new MediaMetadata(title, artist, album, year, duration, genre);
    }
}
