/*
 * Four states; Stopped is the state a new Playlist starts in.
 */
package com.SolsaZa.HatemEraqi;

/**
 * AudioService's player states. Sent in broadcasts and saved by name(), so the names keep their
 * case.
 */
enum PlayerState {
    Preparing, Playing, Paused, Stopped
}
