/*
 * Two constants that tell playlist code why playback moved on.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Why a playlist moves on: the user asked (MANUAL), or the track came to its end (COMPLETED).
 */
enum AdvanceReason {
    MANUAL, COMPLETED
}
