/*
 * Runs on Audio136646 once stream statistics arrive: it drops the progress dialog, has
 * setTrackInfo copy the item and statistics into the activity's fields, and opens the info dialog.
 */
package com.SolsaZa.HatemEraqi;

final class StreamTrackInfoRunnable implements Runnable {

    StreamTrackInfoRunnable(Audio136646 activity, AudioItem track, StreamInfo streamInfo) {
        super();
        this.audio = activity;
        this.item = track;
        this.streamInfo = streamInfo;
    }

    final Audio136646 audio;
    final AudioItem item;
    final StreamInfo streamInfo;

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo becomes true before
        // dialog 2 is requested.
        this.audio.removeDialog(3);
        this.audio.setTrackInfo(this.item, this.streamInfo);
        // Each new info view starts at its top, not where the last one was scrolled to.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
