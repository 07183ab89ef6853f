/*
 * Two callbacks: one carries statistics, the other an error code with its URL.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Receives a live stream's statistics, or the error for the stream's URL.
 */
interface AudioEventListener {
    void onStreamInfo(StreamInfo info);

    void onError(String url, int errorCode);
}
