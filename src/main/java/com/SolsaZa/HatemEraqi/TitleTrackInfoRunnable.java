/*
 * Used when Audio136646's track details can come from the item alone. It ends the pending lookup
 * state, writes only the title and description, and opens the info dialog at its top.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Opens dialog 2 with only the title and description, leaving every other track field blank.
 */
final class TitleTrackInfoRunnable implements Runnable {
    final Audio136646 audioActivity;
    final AudioItem track;
    
    TitleTrackInfoRunnable(Audio136646 activity, AudioItem item) {
        audioActivity = activity;
        track = item;
    }
    
    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        // The old info is reset and the display cleared before the new fields are assigned.
        audioActivity.pendingItem = null;
        audioActivity.infoLoader = null;
        audioActivity.trackTitle = track.getTitle();
        // Every tag field is overwritten with an empty string, so nothing from an earlier track
        // survives in the dialog.
        audioActivity.trackArtist = "";
        audioActivity.trackAlbum = "";
        audioActivity.trackYear = "";
        audioActivity.trackShoutcast = "";
        audioActivity.trackDescription = track.getDescription();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
