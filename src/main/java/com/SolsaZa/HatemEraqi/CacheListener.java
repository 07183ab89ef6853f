/*
 * CacheMapListener implements this to turn each status change into a broadcast.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Told when a cache entry's status changes.
 */
interface CacheListener {
    void onStatusChanged(String uri, CacheItemStatus status);
}
