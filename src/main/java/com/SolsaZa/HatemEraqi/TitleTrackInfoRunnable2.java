/*
 * Used when Audio136648's track details come from the item alone. It clears the pending item and
 * task, stores only title and description, and opens the info dialog scrolled to the top.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Opens dialog 2 for Audio136648 with only the title and description filled in.
 */
final class TitleTrackInfoRunnable2 implements Runnable {
    final Audio136648 audioActivity;
    final AudioItem track;
    
    TitleTrackInfoRunnable2(Audio136648 activity, AudioItem item) {
        audioActivity = activity;
        track = item;
    }
    
    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        // The old info is reset and the display cleared before the new values are written, so no
        // stale fields remain.
        audioActivity.gettingTrackInfo = null;
        audioActivity.infoTask = null;
        audioActivity.trackInfoTitle = track.getTitle();
        // Each remaining field is set to an empty string, so the dialog cannot show tags from a
        // previous track.
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = track.getDescription();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
