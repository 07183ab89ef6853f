package com.SolsaZa.HatemEraqi;

/**
 * Shows dialog 2 for an item using known stream info, then starts a full lookup by key.
 */
final class PlayItemRunnable implements Runnable {
    final Audio136648 activity;
    final AudioItem item;
    final StreamInfo streamInfo;
    
    PlayItemRunnable(Audio136648 activity, AudioItem item, StreamInfo streamInfo) {
        this.activity = activity;
        this.item = item;
        this.streamInfo = streamInfo;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.fillTrackInfo(item, streamInfo);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The lookup runs after the dialog is shown, so the dialog appears first with partial
        // info.
        activity.isNewMetadata(item.getUri());
    }
}
