/*
 * Posted once a stream lookup ends: fills Audio136652's track-info fields from the statistics
 * through fillStreamTrackInfo, rewinds the scroll, then opens the info dialog.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Replaces Audio136652's progress dialog with the track-info dialog for a stream.
 */
final class StreamInfoRunnable implements Runnable {
    final Audio136652 activity;
    final AudioItem item;
    final StreamInfo streamInfo;

    StreamInfoRunnable(Audio136652 activity, AudioItem item, StreamInfo streamInfo) {
        this.activity = activity;
        this.item = item;
        this.streamInfo = streamInfo;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio136652.fillStreamTrackInfo(activity, item, streamInfo);
        Audio136652.resetTrackInfoScroll(activity);
        // The flag is set before showDialog, so anything that reads it while the dialog is built
        // already sees it set.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
