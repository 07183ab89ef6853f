/*
 * Used when Audio136652 cannot open a track's file. It clears the pending item and task through
 * static helpers, writes title and description with the tags blank, rewinds, and opens the info
 * dialog.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Shows Audio136652's track-info dialog with the title and description alone, when the track's
 * file cannot be opened.
 */
final class TrackInfoTitleRunnable implements Runnable {
    final Audio136652 activity;
    final AudioItem item;

    TrackInfoTitleRunnable(Audio136652 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio136652.clearPendingTrackInfoItem(activity);
        Audio136652.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        // The tags are blanked, so nothing from an earlier track shows beside this title.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio136652.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
