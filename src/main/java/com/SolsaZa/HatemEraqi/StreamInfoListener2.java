/*
 * Binds one item of Audio136648 to a StreamMetadataTask: every delivery is passed to postTrackInfo
 * with the item fixed at construction, and a failure leaves only the stream URL behind.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Receives a live stream's statistics for one item of Audio136648.
 */
final class StreamInfoListener2 implements AudioEventListener {
    final Audio136648 activity;
    final AudioItem item;
    
    StreamInfoListener2(Audio136648 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // This also runs after a failure, with StreamInfo.empty(), because the task sends that
        // right after onError.
        activity.postTrackInfo(item, streamInfo);
    }
    
    @Override
    public final void onError(String url, int error) {
        // Errors -3 and -1 record the failing url in lastBad7Html. All other codes are ignored.
        switch (error) {
            case -3:
            	// fall through
            case -1:
                activity.lastBad7Html = url;
                return;
                
            default:
                return;
        }
    }
}
