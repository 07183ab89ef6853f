/*
 * Looks up a drawable by resource id and sets it on the view, replacing the image it showed
 * before.
 */
package com.SolsaZa.HatemEraqi;

import android.content.res.Resources;
import android.widget.ImageView;

final class ImageLoader {

    static void setImage(ImageView view, Resources resources, int drawableId) {
        view.setImageDrawable(resources.getDrawable(drawableId));
    }
}
