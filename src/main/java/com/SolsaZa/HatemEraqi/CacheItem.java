/*
 * A mutable cache entry whose fields are set directly, with the shared EMPTY standing for any URI
 * that has no entry.
 */
package com.SolsaZa.HatemEraqi;

/**
 * One cache entry. progress is the saved playing position in milliseconds.
 */
final class CacheItem {
    /**
     * Every caller of empty() gets this one object, so writing to it would change the entry seen
     * for every absent URI.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheItemStatus status = CacheItemStatus.NONE;
    String filePath = "";
    int progress;
    boolean downloaded;

    /**
     * The shared entry of a URI that is not in the cache.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    boolean isDownloaded() {
        return downloaded;
    }

    CacheItemStatus getStatus() {
        return status;
    }
}
