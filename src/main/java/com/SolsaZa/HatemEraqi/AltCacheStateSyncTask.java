/*
 * Runs off the main thread over the owning screen's playlist, cache service and player service,
 * visiting each playlist item once. Downloaded flags are dropped when a file can't be confirmed,
 * queued downloads are requested, leftover PLAYING or STREAMING marks become STOPPED, and the
 * current item's status copies the player. The boolean result goes to onPostExecute on the main
 * thread, which redraws the list only when something changed and the task was not cancelled.
 */
package com.SolsaZa.HatemEraqi;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles cache entries with the playlist and player state; returns true
 * when any entry changed so the list is redrawn.
 */
final class AltCacheStateSyncTask extends AsyncTask {
   /**
    * No constructor sets this field; it must be assigned before execute, because doInBackground
    * dereferences it at once.
    */
   Audio136651 owner;

   protected final Object doInBackground(Object ... params) {
      boolean needs_list_refresh;
      // With no playlist or no cache service there is nothing to reconcile, so the result is
      // false.
      if(this.owner.playlist != null && this.owner.audioCacheService != null) {
         // Network state is read once per pass, so every item in this run is judged against the
         // same snapshot.
         boolean net_ok = NetworkChecker.isOnline();
         boolean net_ok_unlimited = NetworkChecker.isUnmetered();
         if(this.owner.audioService != null) {
            // The service's current item is the match target only when this playlist is the one
            // the service plays; otherwise an empty item is used.
            boolean is_current_playlist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
            AudioItem item_to_match = is_current_playlist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
            // The size is read once, so the pass covers only the items present when it began; null
            // entries are skipped below.
            int num_items = this.owner.playlist.size();
            needs_list_refresh = false;

            // Stops early on cancel; onPostExecute then discards the result.
            for(int i = 0; i < num_items && !this.isCancelled(); ++i) {
               AudioItem item = this.owner.playlist.getItem(i);
               if(item != null) {
                  String stream_url = item.getUri();
                  boolean is_current_item = item.matches(item_to_match);
                  if(this.owner.audioCacheService.hasItem(stream_url)) {
                     // When offline, net_ok is false, so every downloaded entry is unmarked
                     // without isCached being called.
                     CacheItem cacheItem = this.owner.audioCacheService.getItem(stream_url);
                     // a cached entry whose file can no longer be confirmed is marked as not downloaded
                     if(cacheItem.isDownloaded() && !(net_ok && this.owner.isCached(stream_url))) {
                        this.owner.audioCacheService.setDownloaded(stream_url, false);
                        needs_list_refresh = true;
                     }

                     CacheItemStatus item_status = cacheItem.getStatus();
                     // Queued downloads start only on an unmetered network, for downloadable items
                     // that are not local.
                     if(net_ok_unlimited && item_status == CacheItemStatus.QUEUED) {
                        if(item.isCacheable() && !item.getType().isLocal()) {
                           this.owner.audioCacheService.requestDownload(item.getUri(), false, false);
                        }
                     } else if((item_status == CacheItemStatus.PLAYING || item_status == CacheItemStatus.STREAMING) && (!is_current_playlist || !is_current_item)) {
                        this.owner.audioCacheService.setStatus(stream_url, CacheItemStatus.STOPPED);
                        needs_list_refresh = true;
                     }
                  }

                  // The current item's status is then set from the live player state; the refresh
                  // flag is set even if the status did not change.
                  if(is_current_playlist && is_current_item) {
                     if(this.owner.audioService.isPlaying()) {
                        if(this.owner.audioService.isStreaming()) {
                           this.owner.audioCacheService.setStatus(stream_url, CacheItemStatus.STREAMING);
                           needs_list_refresh = true;
                        } else {
                           this.owner.audioCacheService.setStatus(stream_url, CacheItemStatus.PLAYING);
                           needs_list_refresh = true;
                        }
                     } else if(this.owner.audioService.isPaused()) {
                        this.owner.audioCacheService.setStatus(stream_url, CacheItemStatus.PAUSED);
                        needs_list_refresh = true;
                     }
                  }
               }
            }
         } else {
            // Without the player service only the downloaded check runs; statuses stay as they
            // are.
            int num_items = this.owner.playlist.size();
            needs_list_refresh = false;

            for(int i = 0; i < num_items && !this.isCancelled(); ++i) {
               AudioItem item = this.owner.playlist.getItem(i);
               if(item != null) {
                  String stream_url = item.getUri();
                  // This is the same downloaded check as above in one condition; hasItem is tested
                  // first so getItem is only called for a known URL.
                  if(this.owner.audioCacheService.hasItem(stream_url) && this.owner.audioCacheService.getItem(stream_url).isDownloaded() && !(net_ok && this.owner.isCached(stream_url))) {
                     this.owner.audioCacheService.setDownloaded(stream_url, false);
                     needs_list_refresh = true;
                  }
               }
            }
         }
      } else {
         needs_list_refresh = false;
      }

      // The result is autoboxed to Boolean, and onPostExecute casts it back.
      return needs_list_refresh;
   }

   protected final void onCancelled() {
   }

   protected final void onPostExecute(Object needs_list_refresh) {
      Boolean b_needs_list_refresh = (Boolean)needs_list_refresh;
      // A cancelled task never touches the adapter, even if it found changes.
      if(!this.isCancelled() && b_needs_list_refresh) {
         // The redraw is skipped when the owner has no list adapter.
         BaseAdapter adapter = (BaseAdapter)this.owner.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
