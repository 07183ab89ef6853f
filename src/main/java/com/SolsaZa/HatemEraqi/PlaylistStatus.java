/*
 * Stages of loading, expanding and saving, each with an error outcome, and a cancelled outcome for
 * the first two.
 */
package com.SolsaZa.HatemEraqi;

/**
 * The status of a playlist manager's playlist; kept in preferences and sent by name().
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
