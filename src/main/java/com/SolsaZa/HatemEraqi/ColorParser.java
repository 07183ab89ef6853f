/*
 * A thin wrapper over Color.parseColor that returns the packed colour int.
 */
package com.SolsaZa.HatemEraqi;

import android.graphics.Color;

final class ColorParser {

    /**
     * "#rrggbb" or "#aarrggbb" as a colour; IllegalArgumentException for anything else.
     */
    static int parse(String color) {
        return Color.parseColor(color);
    }
}
