/*
 * Holds one static track hook whose body is empty, so calling it has no effect.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Activity;

/**
 * Where screen views would be counted; the app sends no analytics, so nothing is tracked.
 */
final class ActivityTracker {

    static void track(Activity activity) {
    }
}
