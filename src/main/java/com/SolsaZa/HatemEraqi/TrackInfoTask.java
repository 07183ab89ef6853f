/*
 * Screens hold a lookup by this type alone in order to cancel it.
 */
package com.SolsaZa.HatemEraqi;

/**
 * A running track-info lookup, which the screens cancel; AsyncTask's cancel fulfils it.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
