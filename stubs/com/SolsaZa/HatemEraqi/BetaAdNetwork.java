package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for a third-party ad SDK that is not part of this app: it has no ad, ever.
 */
public final class BetaAdNetwork extends AdNetwork {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean tryShow(Activity activity, View container) {
        return false;
    }

    @Override
    public final boolean tryShowInGroup(Activity activity, ViewGroup group, AdRequest request) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
