package com.SolsaZa.HatemEraqi;

import android.app.Activity;

/**
 * The screens' lifecycle hooks, and the gate that ActivityLauncher passes before it navigates.
 */
final class LifecycleHelper {

    /**
     * Called right before post; nothing has to be made ready before a launch.
     */
    static void prepare() {
    }

    /**
     * Runs the launch action at once, on the caller's thread.
     */
    static void post(Activity activity, Runnable action) {
        action.run();
    }
}
