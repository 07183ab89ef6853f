/*
 * Links Audio136650 to the audio cache service. When bound, it keeps the service, requests this
 * screen's cache file and starts the cache sync. Disconnecting clears needsRebind and the sync
 * task reference.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
   final Audio136650 owner;

   CacheServiceConnection3(Audio136650 owner) {
      this.owner = owner;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.owner.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.owner.needsRebind = true;
      this.owner.audioCacheService.requestLoad("Audio136650_cache.dat");
      this.owner.startCacheSync();
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.owner.needsRebind = false;
      this.owner.cacheSyncTask = null;
   }
}
