/*
 * Turns loaded metadata for one track into the activity's track info state. It removes managed
 * dialog 3 and clears the pending item and loader. It takes title and description from the track
 * and artist, album and year from the result, or uses empty strings when the result is null. It
 * then resets scroll to the top and shows managed dialog 2.
 */
package com.SolsaZa.HatemEraqi;

final class TrackInfoCallback implements MetadataReceiver {
    final Audio136646 audioActivity;
    final AudioItem track;
    
    TrackInfoCallback(Audio136646 activity, AudioItem item) {
        audioActivity = activity;
        track = item;
    }
    
    @Override
    public final void onMetadataLoaded(MediaMetadata result) {
        audioActivity.removeDialog(3);
        audioActivity.pendingItem = null;
        audioActivity.trackTitle = track.getTitle();
        if (result != null) {
            audioActivity.trackArtist = result.getArtist();
            audioActivity.trackAlbum = result.getAlbum();
            audioActivity.trackYear = result.getYear();
        } else {
            audioActivity.trackArtist = "";
            audioActivity.trackAlbum = "";
            audioActivity.trackYear = "";
        }
        audioActivity.trackShoutcast = "";
        audioActivity.trackDescription = track.getDescription();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.infoLoader = null;
        audioActivity.showDialog(2);
    }
}
