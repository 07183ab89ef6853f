/*
 * Turns any broadcast it receives into a cache sync on the Audio136653 screen.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the cache service's LOADED broadcast: a newly loaded cache map gets
 * the screen's cache sync pass.
 */
public class Audio136653_AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * No constructor sets this field, so it is assigned from outside the class before any
     * broadcast arrives.
     */
    Audio136653 activity;

    /**
     * The intent contents are never read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        activity.startCacheSync();
    }
}
