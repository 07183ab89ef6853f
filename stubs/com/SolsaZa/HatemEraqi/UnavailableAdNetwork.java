package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * What every ad SDK stand-in here answers: no ad, ever.
 */
abstract class UnavailableAdNetwork extends AdNetwork {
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
