/*
 * Starts the Audio136648 activity's cache sync whenever any broadcast reaches it, without checking
 * the action.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver linked to an Audio136648 activity through its activity field, registered
 * for the cache service's LOADED broadcast: a newly loaded cache map gets the cache sync pass.
 */
public class Audio136648_AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio136648 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // activity is set from outside, not by a constructor, so it must be assigned before the
        // first delivery.
        activity.startCacheSync();
    }
}
