/*
 * Decides how store links open. Both store switches are constant false, so callers always get the
 * Google Play path, and openLink tries the store URI, then the http fallback, then a toast.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store selection for the Market entries. This build targets Google Play, so neither the Amazon
 * store nor an alternate store is chosen.
 */
final class MarketHelper {
    private static final boolean USE_AMAZON = false;
    private static final boolean USE_ALTERNATE_STORE = false;

    static boolean shouldUseAmazon() {
        return USE_AMAZON;
    }

    static boolean shouldUseAlternateStore() {
        return USE_ALTERNATE_STORE;
    }

    /**
     * The id=... value of a details? link, or "" when the link names no app.
     */
    static String getAmazonAppId(String subLink) {
        Uri uri = Uri.parse("market://" + subLink);
        String id = subLink.startsWith("details?") ? uri.getQueryParameter("id") : null;
        return id != null ? id : "";
    }

    /**
     * No alternate store is configured, so there is no URL for it.
     */
    static String getAlternateStoreUrl(Context context, String subLink) {
        return null;
    }

    /**
     * Opens uri; when no app handles it, opens fallbackHttpUrl, and when that fails too, says so.
     */
    static void openLink(Context context, String uri, String fallbackHttpUrl) {
        // Only ActivityNotFoundException leads to the fallback; any other exception passes through
        // to the caller.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackHttpUrl)));
            } catch (ActivityNotFoundException e2) {
                // Reached only when neither link has an app to handle it.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
