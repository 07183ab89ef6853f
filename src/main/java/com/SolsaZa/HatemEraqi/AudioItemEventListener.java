/*
 * Forwards stream events for one AudioItem to the Audio136646 activity. Stream info is shown for
 * that item. Error codes -3 and -1 store the url in lastHtml, and every other code is ignored.
 */
package com.SolsaZa.HatemEraqi;

final class AudioItemEventListener implements AudioEventListener {

    AudioItemEventListener(Audio136646 activity, AudioItem track) {
        super();
        this.audio = activity;
        this.item = track;
    }

    final Audio136646 audio;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
            this.audio.lastHtml = url;
            break;
            default:
        }
    }
}
