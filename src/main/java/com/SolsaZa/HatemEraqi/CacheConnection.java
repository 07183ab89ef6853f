/*
 * Binds Audio136652 to the cache service. On connect it stores the service, marks it bound,
 * requests this screen's cache file and starts the sync; on disconnect it clears the flag and any
 * pending sync.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio136652's handle on AudioCacheService; it loads the screen's own cache file.
 */
final class CacheConnection implements ServiceConnection {
    final Audio136652 activity;

    CacheConnection(Audio136652 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder; any other type fails this cast.
        activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        activity.cacheService.requestLoad("Audio136652_cache.dat");
        activity.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
        Audio136652.clearPendingCacheSyncTask(activity);
    }
}
