/*
 * resetFallbackIndex starts the order over, and getNextFallbackNetwork moves on for the given
 * activity and parent view.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.view.View;

/**
 * Picks the next ad network to try when one has no ad.
 */
interface FallbackController {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View parent);
}
