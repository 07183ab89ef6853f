package com.SolsaZa.HatemEraqi;

final class PlayTrackRunnable implements Runnable {

    PlayTrackRunnable(Audio136646 activity, AudioItem track, StreamInfo streamInfo) {
        super();
        this.audio = activity;
        this.item = track;
        this.callback = streamInfo;
    }

    final Audio136646 audio;
    final AudioItem item;
    final StreamInfo callback;

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo becomes true before
        // dialog 2 is requested.
        this.audio.removeDialog(3);
        Audio136646.access$3200(this.audio, this.item, this.callback);
        Audio136646.access$4600(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Audio136646.access$4100(this.audio, this.item.getTitle());
    }
}
