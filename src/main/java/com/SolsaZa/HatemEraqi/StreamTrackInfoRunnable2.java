/*
 * Posted for Audio136648 after a stream lookup. fillTrackInfo writes the item and statistics into
 * the activity's fields before the dialog that reads them is opened.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Replaces dialog 3 with dialog 2 showing an item's stream info.
 */
final class StreamTrackInfoRunnable2 implements Runnable {
    final Audio136648 activity;
    final AudioItem item;
    final StreamInfo streamInfo;
    
    StreamTrackInfoRunnable2(Audio136648 activity, AudioItem item, StreamInfo streamInfo) {
        this.activity = activity;
        this.item = item;
        this.streamInfo = streamInfo;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.fillTrackInfo(item, streamInfo);
        // Zero puts the new text at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
