/*
 * Receives the tag lookup result for one Audio136652 item and fills the info dialog with title,
 * artist, album, year and description. The shoutcast field is always emptied on this path.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Shows a track's tags in Audio136652's track-info dialog.
 */
final class TrackInfoListener implements MetadataReceiver {
    final Audio136652 activity;
    final AudioItem item;

    TrackInfoListener(Audio136652 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        activity.removeDialog(3);
        Audio136652.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null metadata blanks all three tag fields instead of dereferencing null.
        activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
        activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
        activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio136652.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The task reference is dropped only after the fields are written and just before the
        // dialog opens.
        Audio136652.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
