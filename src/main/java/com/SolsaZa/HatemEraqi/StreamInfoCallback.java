/*
 * Binds one item of Audio136652 to a StreamMetadataTask: delivered statistics go to
 * postTrackInfoFor together with the captured item, and failures leave the stream URL in
 * lastTrackInfoHtml.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Hands a live stream's statistics to Audio136652; codes -1 and -3 mark the stream's URL as one
 * whose statistics are not asked for again.
 */
final class StreamInfoCallback implements AudioEventListener {
    final Audio136652 activity;
    final AudioItem item;

    StreamInfoCallback(Audio136652 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio136652.postTrackInfoFor(activity, item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // These two codes are StreamMetadataTask's ERROR_CONNECTION and ERROR_BAD_PAGE; any other
        // code is dropped.
        if (errorCode == -1 || errorCode == -3) {
            activity.lastTrackInfoHtml = url;
        }
    }
}
