package com.SolsaZa.HatemEraqi;

import android.view.View;

final class BlinkRunnable implements Runnable {

    BlinkRunnable(Audio136646 activity) {
        super();
        this.audio = activity;
    }

    final Audio136646 audio;

    /**
     * Each run applies the current flag and then flips it, so successive runs alternate the time
     * label between visible and invisible. Nothing happens while timeCurrent is null.
     */
    @Override
    public final void run() {
        if (this.audio.timeCurrent != null) {
            if (this.audio.miscEnabled) {
                this.audio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.audio.timeCurrent.setVisibility(View.INVISIBLE);
            }

            Audio136646 owner = this.audio;
            boolean nextVisible;
            if (!this.audio.miscEnabled) {
                nextVisible = true;
            } else {
                nextVisible = false;
            }

            owner.miscEnabled = nextVisible;
        }
    }
}
