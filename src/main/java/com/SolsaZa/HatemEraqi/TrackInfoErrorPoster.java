/*
 * Runs on Audio136653 after a failed file lookup. It drops the progress dialog and clears the
 * pending item and task through the activity's static helpers. Then it fills only title and
 * description, rewinds, and reopens the info dialog.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Shows Audio136653's track-info dialog with the title and description alone, when the track's
 * file cannot be opened.
 */
final class TrackInfoErrorPoster implements Runnable {
    final Audio136653 activity;
    final AudioItem item;

    TrackInfoErrorPoster(Audio136653 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio136653.clearGettingTrackInfo(activity);
        Audio136653.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        // The tags are blanked, so an earlier track's artist, album or year never appears beside
        // this title.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio136653.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
