/*
 * Immutable once built. Two items count as the same track when their URI and type match, which is
 * what matches and isSame compare. It crosses process boundaries as four strings in a parcel.
 */
package com.SolsaZa.HatemEraqi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI (an asset path or a URL), title, description and type.
 */
final class AudioItem implements Parcelable {
    /**
     * Every caller of empty() shares this one instance, and its final fields keep it unchanged.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A shared item that matches no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both stand for the same track.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        // Examples: (null, null) gives true, (null, item) gives false, and (item, null) gives
        // false through matches.
        return a == null ? b == null : a.matches(b);
    }

    boolean matches(AudioItem other) {
        // Title and description are ignored, so the same URI with another title counts as the same
        // track. The same URI as ASSET and as FILE does not.
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    /**
     * Tracks built from the resource arrays carry no artist, album, year or composer.
     */
    String getArtist() {
        return "";
    }

    String getAlbum() {
        return "";
    }

    String getYear() {
        return "";
    }

    String getComposer() {
        return "";
    }

    /**
     * A live stream's address is part of what is shared about it.
     */
    boolean showsUri() {
        return type.isLiveStream();
    }

    TrackType getType() {
        return type;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only files reached by URL can be downloaded into the cache.
     */
    boolean isCacheable() {
        return type == TrackType.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written as its constant name and read back through valueOf, so renaming a
        // TrackType constant breaks items already written.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, which matches the write order: uri,
            // title, description, type.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
