/*
 * Hands every caller one style id; neither the context nor the name is read.
 */
package com.SolsaZa.HatemEraqi;

import android.content.Context;

/**
 * Maps a theme name to its style; every name gets the app's Sherlock theme.
 */
final class ThemeProvider {

    int getTheme(Context context, String name) {
        return R.style.Theme_Sherlock;
    }
}
