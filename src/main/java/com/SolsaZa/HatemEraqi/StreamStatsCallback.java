/*
 * Binds one item of Audio136653 to a StreamMetadataTask: delivered statistics go to the static
 * postTrackInfo, and failures leave the stream URL in lastBadHtml.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Hands a live stream's statistics to Audio136653; codes -1 and -3 mark the stream's URL as one
 * whose statistics are not asked for again.
 */
final class StreamStatsCallback implements AudioEventListener {
    final Audio136653 activity;
    final AudioItem item;

    StreamStatsCallback(Audio136653 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio136653.postTrackInfo(activity, item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // These equal StreamMetadataTask.ERROR_CONNECTION and ERROR_BAD_PAGE; other codes are
        // dropped.
        if (errorCode == -1 || errorCode == -3) {
            activity.lastBadHtml = url;
        }
    }
}
