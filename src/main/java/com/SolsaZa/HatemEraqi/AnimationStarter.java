/*
 * Starts an animation on a view when run. The view is held weakly so a queued task does not keep
 * it alive. Run does nothing if the view was collected, the animation is null or the view is GONE.
 */
package com.SolsaZa.HatemEraqi;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation anim) {
        super();
        viewRef = new WeakReference<View>(view);
        animation = anim;
    }

    @Override
    public final void run() {
        View view = viewRef.get();

        if (view != null && animation != null) {
            if (view.getVisibility() != View.GONE) {
                view.startAnimation(animation);
            }
        }
    }
}
