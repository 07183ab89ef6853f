/*
 * Wraps one startActivity call as a Runnable, so an intent that no app can handle throws
 * ActivityNotFoundException from run.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts its intent from its activity when run; ActivityLauncher hands it to LifecycleHelper.post.
 */
final class LaunchIntentAction implements Runnable {
    final Activity activity;
    final Intent intent;

    LaunchIntentAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        activity.startActivity(intent);
    }
}
