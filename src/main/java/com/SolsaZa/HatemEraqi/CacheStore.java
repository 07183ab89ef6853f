/*
 * Every method takes the track URI as its key. Each setter changes one field of one entry,
 * setProgressStatus changes two at once, and setCacheListener installs the listener told of status
 * changes.
 */
package com.SolsaZa.HatemEraqi;

/**
 * The cache entries, by track URI: status, file, playing progress and the downloaded flag.
 */
interface CacheStore {
    void setCacheListener(CacheListener listener);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    String getFilePath(String uri);

    String getPartialPath(String uri);

    String createFilePath(String uri);

    String getCacheDirectory();

    CacheItemStatus getStatus(String uri);

    void setStatus(String uri, CacheItemStatus status);

    void setProgress(String uri, int progress);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    void setProgressStatus(String uri, int progress, CacheItemStatus status);

    /**
     * Returns the whole entry, so a caller can read the status and the downloaded flag from one
     * lookup.
     */
    CacheItem getItem(String uri);
}
