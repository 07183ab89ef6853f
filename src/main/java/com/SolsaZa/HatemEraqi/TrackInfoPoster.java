/*
 * Posted once a stream lookup for Audio136653 completes. applyStreamInfo copies the item and
 * statistics into the activity's fields before the dialog that shows them opens.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Replaces Audio136653's progress dialog with the track-info dialog for a stream.
 */
final class TrackInfoPoster implements Runnable {
    final Audio136653 activity;
    final AudioItem item;
    final StreamInfo streamInfo;

    TrackInfoPoster(Audio136653 activity, AudioItem item, StreamInfo streamInfo) {
        this.activity = activity;
        this.item = item;
        this.streamInfo = streamInfo;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio136653.applyStreamInfo(activity, item, streamInfo);
        // The new text starts at its top.
        Audio136653.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
