/*
 * Walks the activity's playlist on a background thread and reconciles each track's cache entry
 * with the network and the audio service. If any entry changed, it refreshes the list on the UI
 * thread. A track with no cache entry skips the cache checks but can still have its status written
 * when it is the current track. The boolean from doInBackground reaches onPostExecute boxed, and
 * only true triggers notifyDataSetChanged.
 */
package com.SolsaZa.HatemEraqi;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {
    /**
     * Has to be set before execute, since the background pass reads it unchecked.
     */
    Audio136648 activity;
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean online;
        boolean unmetered;
        boolean isInPlaylist;
        AudioItem currentTrack;
        int count;
        boolean selectionChanged = false;
        
        // Both a playlist and the cache service are required. Without either, the result is false
        // and the list is not touched.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Online and unmetered state are sampled once for the whole loop.
            online = NetworkChecker.isOnline();
            unmetered = NetworkChecker.isUnmetered();
            // Status rewrites depend on the audio service. If it is missing, the else branch only
            // checks downloaded flags.
            if (activity.audioService != null) {
                isInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // If the service is playing some other playlist, currentTrack becomes an empty
                // item and isInPlaylist stays false, so nothing here counts as current.
                if (isInPlaylist) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    currentTrack = AudioItem.empty();
                }
                count = activity.playlist.size();
                // The cancel check runs per track, so cancelling part way leaves later tracks as
                // they were.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String targetKey = track.getUri();
                        boolean isCurrent = track.matches(currentTrack);
                        if (activity.audioCacheService.hasItem(targetKey)) {
                            CacheItem entry = activity.audioCacheService.getItem(targetKey);
                            if (entry.isDownloaded()) {
                                // A downloaded flag is kept only online and only when the file is
                                // cached. Otherwise it is cleared.
                                if (!online || !activity.isCached(targetKey)) {
                                    activity.audioCacheService.setDownloaded(targetKey, false);
                                    selectionChanged = true;
                                }
                            }
                            CacheItemStatus state = entry.getStatus();
                            // When unmetered, a QUEUED entry of a cacheable, non-local track
                            // starts downloading. No change flag is set for this.
                            if (!unmetered || state != CacheItemStatus.QUEUED) {
                                if (state == CacheItemStatus.PLAYING || state == CacheItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item is reset. For example, if the service moved
                                    // from track 2 to track 4, track 2's stale PLAYING becomes
                                    // STOPPED.
                                    if (!isInPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(targetKey, CacheItemStatus.STOPPED);
                                        selectionChanged = true;
                                    }
                                }
                            } else if (track.isCacheable() && !track.getType().isLocal()) {
                                activity.audioCacheService.requestDownload(track.getUri(), false, false);
                            }
                        }
                        // Every pass while the service is playing or paused rewrites the current
                        // track's status and sets selectionChanged, even when nothing differs. As
                        // a result, the list redraws on every run during playback.
                        if (isInPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(targetKey, CacheItemStatus.STREAMING);
                                    selectionChanged = true;
                                } else {
                                    activity.audioCacheService.setStatus(targetKey, CacheItemStatus.PLAYING);
                                    selectionChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(targetKey, CacheItemStatus.PAUSED);
                                selectionChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service, statuses stay as they are and only stale downloaded
                // flags are cleared.
                count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String targetKey = track.getUri();
                        if (activity.audioCacheService.hasItem(targetKey)) {
                            CacheItem entry = activity.audioCacheService.getItem(targetKey);
                            if (entry.isDownloaded()) {
                                if (!online || !activity.isCached(targetKey)) {
                                    activity.audioCacheService.setDownloaded(targetKey, false);
                                    selectionChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return selectionChanged;
    }
    
    @Override
    protected final void onPostExecute(Object param) {
        Boolean changed = (Boolean) param;
        // Cancellation takes precedence over the result: a cancelled task leaves the adapter
        // alone.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
