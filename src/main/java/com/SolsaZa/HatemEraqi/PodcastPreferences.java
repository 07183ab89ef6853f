/*
 * A stateless static helper; the answer never depends on any stored preference.
 */
package com.SolsaZa.HatemEraqi;

import android.content.Context;

final class PodcastPreferences {

    /**
     * Tracks are always streamed by AudioService.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
