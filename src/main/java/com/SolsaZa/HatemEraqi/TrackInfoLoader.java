/*
 * Receives the tag lookup result for one Audio136653 item and fills the info dialog with title,
 * artist, album, year and description. The shoutcast field is always emptied here.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Shows a track's tags in Audio136653's track-info dialog.
 */
final class TrackInfoLoader implements MetadataReceiver {
    final Audio136653 activity;
    final AudioItem item;

    TrackInfoLoader(Audio136653 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        activity.removeDialog(3);
        Audio136653.clearGettingTrackInfo(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null metadata blanks artist, album and year instead of dereferencing null.
        activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
        activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
        activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio136653.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The task reference is dropped only after all fields are written, just before showDialog.
        Audio136653.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
