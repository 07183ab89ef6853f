/*
 * Each screen passes its lifecycle callbacks here. Create stores the application context in
 * NetworkChecker, and the hooks that do work pass the event on to every ad network through
 * FallbackNetworkManager. The start, stop, restart and back hooks do nothing.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' lifecycle hooks, which hand the screen's context to NetworkChecker and its
 * lifecycle to the ad networks, and the gate that ActivityLauncher passes before it navigates.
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
        // Storing the application context keeps the static field from holding on to the activity.
        NetworkChecker.init(activity.getApplicationContext());
        FallbackNetworkManager.onCreateAll(activity);
    }

    static void onActivityStart(Activity activity) {
    }

    static void onActivityResume(Activity activity) {
        FallbackNetworkManager.onResumeAll(activity);
    }

    static void onActivityPause(Activity activity) {
        FallbackNetworkManager.onPauseAll(activity);
    }

    static void onActivityStop(Activity activity) {
    }

    static void onActivityDestroy(Activity activity) {
        // onDestroyAll receives no activity, unlike onCreateAll, onResumeAll and onPauseAll.
        FallbackNetworkManager.onDestroyAll();
    }

    static void onActivityRestart() {
    }

    static void onActivityBackPressed(Activity activity) {
    }
}
