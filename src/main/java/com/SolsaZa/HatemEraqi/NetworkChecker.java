/*
 * Holds one static context, set by init, and asks ConnectivityManager on every call, so each
 * answer follows the current network state.
 */
package com.SolsaZa.HatemEraqi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state for the cache. Until init hands it a context it reports a connected,
 * unmetered network.
 */
final class NetworkChecker {
    private static Context context;

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    private static ConnectivityManager manager() {
        return context != null
            ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    static boolean isOnline() {
        ConnectivityManager manager = manager();
        if (manager == null) {
            return true;
        }
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return network != null && network.isConnected();
    }

    /**
     * True on a connection that is not metered, such as Wi-Fi.
     */
    static boolean isUnmetered() {
        ConnectivityManager manager = manager();
        // Online is checked first, so being offline gives false whatever the metering answer would
        // be.
        return manager == null || (isOnline() && !manager.isActiveNetworkMetered());
    }
}
