/*
 * Holds one album's title, artist, album, genre and track list for an AlbumParser owner; every
 * string starts empty and the list starts empty, never null.
 */
package com.SolsaZa.HatemEraqi;

import java.util.ArrayList;
import java.util.List;

final class AlbumInfo {

    final AlbumParser owner;
    String title;
    String artist;
    String album;
    String genre;
    List tracks;

    private AlbumInfo(AlbumParser owner) {
        super();
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.tracks = new ArrayList();
    }

    AlbumInfo(AlbumParser owner, byte unused) {
        this(owner);
    }
}
