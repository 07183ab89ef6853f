/*
 * A single stateless lookup; the parent view passes straight through.
 */
package com.SolsaZa.HatemEraqi;

import android.view.View;

final class ViewFinder {

    /**
     * The view that an ad of the given priority goes into: the parent itself, whatever the
     * priority.
     */
    static View findAdContainer(View parent, int priority) {
        return parent;
    }
}
