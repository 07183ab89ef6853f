package com.SolsaZa.HatemEraqi;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same reconciliation pass as CacheSyncTask, but against Audio136648 and its audioCacheService. It
 * returns true when any selection or state was changed.
 */
final class CacheSyncTask2 extends AsyncTask {
    Audio136648 activity;
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean keepForced;
        boolean wifiConnected;
        boolean mobileConnected;
        boolean isInPlaylist;
        AudioItem currentTrack;
        int count;
        boolean selectionChanged = false;
        
        // Without a playlist or cache service, the task returns false and nothing is touched.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Wi-Fi and mobile state are sampled once for the whole loop.
            wifiConnected = NetworkChecker.isWifiConnected();
            mobileConnected = NetworkChecker.isMobileConnected();
            if (activity.audioService != null) {
                // Play states are applied only when the service's playlist is this one. Otherwise
                // the empty item matches no track.
                isInPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (isInPlaylist) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    currentTrack = AudioItem.empty();
                }
                count = activity.playlist.size();
                // Checks for cancellation on each item. Entries updated before the cancel keep
                // their new values.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.get(i);
                    if (track != null) {
                        String targetKey = track.getKey();
                        boolean isCurrent = track.matches(currentTrack);
                        if (activity.audioCacheService.hasItem(targetKey)) {
                            CacheItem entry = activity.audioCacheService.getItem(targetKey);
                            if (entry.isSelected()) {
                                // A selection is kept only on Wi-Fi and only when isCacheKept is
                                // true. Otherwise it is cleared.
                                if (!wifiConnected || !activity.isCacheKept(targetKey)) {
                                    keepForced = false;
                                } else {
                                    keepForced = true;
                                }
                                if (!keepForced) {
                                    activity.audioCacheService.setSelected(targetKey, false);
                                    selectionChanged = true;
                                }
                            }
                            CacheState state = entry.getState();
                            // On mobile, a QUEUED entry of a cacheable, non-local track is
                            // unqueued. No change flag is set for this.
                            if (!mobileConnected || state != CacheState.QUEUED) {
                                if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // is set back to STOPPED.
                                    if (!isInPlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(targetKey, CacheState.STOPPED);
                                        selectionChanged = true;
                                    }
                                }
                            } else if (track.isCacheable() && !track.getSource().isLocal()) {
                                activity.audioCacheService.setQueued(track.getKey(), false, false);
                            }
                        }
                        // Only the current track takes the service state: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (isInPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(targetKey, CacheState.STREAMING);
                                    selectionChanged = true;
                                } else {
                                    activity.audioCacheService.setState(targetKey, CacheState.PLAYING);
                                    selectionChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(targetKey, CacheState.PAUSED);
                                selectionChanged = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, only the selection-clearing rule is applied.
                count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.get(i);
                    if (track != null) {
                        String targetKey = track.getKey();
                        if (activity.audioCacheService.hasItem(targetKey)) {
                            CacheItem entry = activity.audioCacheService.getItem(targetKey);
                            if (entry.isSelected()) {
                                if (!wifiConnected || !activity.isCacheKept(targetKey)) {
                                    keepForced = false;
                                } else {
                                    keepForced = true;
                                }
                                if (!keepForced) {
                                    activity.audioCacheService.setSelected(targetKey, false);
                                    selectionChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
        }
        return (new Boolean(selectionChanged));
    }
    
    @Override
    protected final void onPostExecute(Object param) {
        Boolean changed = (Boolean) param;
        // The list is redrawn only when the pass reported a change.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
