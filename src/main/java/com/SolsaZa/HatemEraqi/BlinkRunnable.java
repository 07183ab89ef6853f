/*
 * Each run shows or hides timeCurrent according to the activity's blinkVisible flag, then inverts
 * the flag, so repeated runs alternate the view.
 */
package com.SolsaZa.HatemEraqi;

import android.view.View;

final class BlinkRunnable implements Runnable {

    BlinkRunnable(Audio136646 activity) {
        super();
        this.audio = activity;
    }

    final Audio136646 audio;

    @Override
    public final void run() {
        if (this.audio.timeCurrent != null) {
            if (this.audio.blinkVisible) {
                this.audio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.audio.timeCurrent.setVisibility(View.INVISIBLE);
            }

            // With a null timeCurrent this line is not reached, so the flag keeps its value.
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
