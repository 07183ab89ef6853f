/*
 * Turns loaded metadata for one track into the activity's track info fields. It removes managed
 * dialog 3 and clears gettingTrackInfo and infoTask. It copies title and description from the
 * track, and artist, album and year from the result or empty strings when it is null. It resets
 * the saved scroll to zero, marks the info as showing and opens managed dialog 2.
 */
package com.SolsaZa.HatemEraqi;

final class TrackInfoCallback2 implements MetadataReceiver {
    final Audio136648 audioActivity;
    final AudioItem track;
    
    TrackInfoCallback2(Audio136648 activity, AudioItem item) {
        audioActivity = activity;
        track = item;
    }
    
    @Override
    public final void onMetadataLoaded(MediaMetadata result) {
        audioActivity.removeDialog(3);
        audioActivity.gettingTrackInfo = null;
        audioActivity.trackInfoTitle = track.getTitle();
        if (result != null) {
            audioActivity.trackInfoArtist = result.getArtist();
            audioActivity.trackInfoAlbum = result.getAlbum();
            audioActivity.trackInfoYear = result.getYear();
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = track.getDescription();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.infoTask = null;
        audioActivity.showDialog(2);
    }
}
