/*
 * Forwards each status change to broadcastStatusChange and adds nothing, so the broadcast carries
 * exactly the URI and status it was given.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Announces each status change of the service's cache map as a STATUS_CHANGE broadcast.
 */
final class CacheMapListener implements CacheListener {
    private final AudioCacheService service;

    CacheMapListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheItemStatus status) {
        service.broadcastStatusChange(uri, status);
    }
}
