/*
 * Holds the URI and path of a file that DeleteFileTask removes. On success it marks the entry not
 * downloaded with status NONE and then broadcasts the deletion; on failure it broadcasts an error
 * naming the path.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Updates the cache entry of a deleted file and announces the result.
 */
final class DeleteFileCallback {
    private final AudioCacheService service;
    private final String fromURI;
    private final String path;

    DeleteFileCallback(AudioCacheService service, String fromURI, String path) {
        this.service = service;
        this.fromURI = fromURI;
        this.path = path;
    }

    void onFileDeleted(boolean deleted) {
        if (deleted) {
            service.setDownloaded(fromURI, false);
            service.setStatus(fromURI, CacheItemStatus.NONE);
            service.broadcastDeleted(fromURI, path);
        } else {
            service.broadcastErrorMessage(fromURI, "Unable to delete " + path);
        }
    }
}
