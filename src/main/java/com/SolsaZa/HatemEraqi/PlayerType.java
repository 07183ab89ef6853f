/*
 * The single player kind; PodcastPreferences.getPlayerType always returns it.
 */
package com.SolsaZa.HatemEraqi;

enum PlayerType {
    STREAM
}
