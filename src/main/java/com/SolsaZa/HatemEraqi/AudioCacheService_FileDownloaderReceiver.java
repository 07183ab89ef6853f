/*
 * Runs on the main thread. Each FileDownloader action updates the matching item in
 * service.cacheMap, and the map's listener hears every status change. Most actions then forward a
 * matching AudioCacheService broadcast. Only URIs already in the map are touched, because the
 * hasItem guard keeps the setters from creating entries.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache item statuses and sends them on as AudioCache
 * broadcasts. URIs not in the map are ignored.
 */
public class AudioCacheService_FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        action = intent.getAction();
        // A download that starts marks the item DOWNLOADING, and clients get the source URI and
        // the target path.
        if ("com.SolsaZa.HatemEraqi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromURI = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI");
            // cacheMap is read without a null check; onDestroy unregisters this receiver before
            // clearing it.
            if(fromURI != null && fromURI.length() > 0 && service.cacheMap.hasItem(fromURI)) {
                // TO_PATH is only forwarded; the file path stored in the map is left unchanged.
                String toPath = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.TO_PATH");
                service.cacheMap.setStatus(fromURI, CacheItemStatus.DOWNLOADING);
                service.broadcastDownloading(fromURI,toPath);
            }
        }
        // A plain if, not else-if; an action that matched DOWNLOADING cannot match here, so the
        // chain still runs only one branch.
        if ("com.SolsaZa.HatemEraqi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromURI = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI");
            // Same guard as above: a null or empty URI, or one not in the map, is dropped.
            if(fromURI != null && fromURI.length() > 0 && service.cacheMap.hasItem(fromURI)) {
                String toPath = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.TO_PATH");
                // Both the flag and the status are set; requestDownload tests the flag, not the
                // status.
                service.cacheMap.setDownloaded(fromURI, true);
                // The listener hears this change only once, because a repeated DOWNLOADED for the
                // same URI leaves the status unchanged and setStatus then stays silent.
                service.cacheMap.setStatus(fromURI, CacheItemStatus.DOWNLOADED);
                // AUTOPLAY defaults to false when the downloader leaves it out, and it is only
                // passed on.
                boolean autoplay = intent.getBooleanExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromURI, toPath, autoplay);
            }
        } else if ("com.SolsaZa.HatemEraqi.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromURI = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI");
            if(fromURI != null && fromURI.length() > 0 && service.cacheMap.hasItem(fromURI)) {
                // Only the status changes. The downloaded flag stays as it was, and no AudioCache
                // broadcast is sent.
                service.cacheMap.setStatus(fromURI, CacheItemStatus.CANCELLED);
            }
        } else if ("com.SolsaZa.HatemEraqi.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromURI = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI");
            if(fromURI != null && fromURI.length() > 0 && service.cacheMap.hasItem(fromURI)) {
                // The status is set before any broadcast goes out.
                service.cacheMap.setStatus(fromURI, CacheItemStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.ERROR_MESSAGE");
                // With a message the error goes out through broadcastErrorForFile; otherwise the
                // generic error with an empty FILE is sent.
                if(errorMessage != null && errorMessage.length() > 0) {
                    // Only the message is sent on; the failing URI is not part of this broadcast.
                    service.broadcastErrorForFile(errorMessage);
                } else {
                    service.broadcastError();
                }
            }
        }
    }

    public AudioCacheService_FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
}
