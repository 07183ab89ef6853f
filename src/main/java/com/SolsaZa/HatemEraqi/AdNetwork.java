/*
 * Base type for an ad network. Subclasses report availability and priority and show an ad in a
 * view or a group. The controller and fallback flag are package fields left for the managing code
 * to set.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network that FallbackNetworkManager can try. The lifecycle hooks do nothing unless a
 * network needs them.
 */
public abstract class AdNetwork {
    FallbackController fallbackController;
    boolean isFallback;

    protected abstract boolean isAvailable();

    protected abstract boolean tryShow(Activity activity, View container);

    protected abstract int getPriority();

    public abstract boolean tryShowInGroup(Activity activity, ViewGroup group, AdRequest request);

    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
