package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.widget.LinearLayout;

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

    static void onActivityCreate(Activity activity, LinearLayout contentLayout) {
    }

    static void onActivityStart(Activity activity) {
    }

    static void onActivityResume(Activity activity) {
    }

    static void onActivityPause(Activity activity) {
    }

    static void onActivityStop(Activity activity) {
    }

    static void onActivityDestroy(Activity activity) {
    }

    static void onActivityRestart() {
    }

    static void onActivityBackPressed(Activity activity) {
    }
}
