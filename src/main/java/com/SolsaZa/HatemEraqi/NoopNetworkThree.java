/*
 * An AdNetwork that never shows anything. It reports itself unavailable, both show methods return
 * false without touching the given views, and its priority is 0.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoopNetworkThree extends AdNetwork {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean tryShow(Activity owningActivity, View bannerContainer) {
        return false;
    }

    @Override
    public final boolean tryShowInGroup(final Activity activity, ViewGroup bannerGroup, final AdRequest adRequest) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
