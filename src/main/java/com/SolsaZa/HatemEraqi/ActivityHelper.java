/*
 * Static helpers the album screens use for their action bar and menus. A fixed theme index is
 * passed to setupActionBar, applyTheme and updateActionBar, and the title comes from the
 * activity's own label. The About item is routed to a dialog, and cache actions are added to a
 * row's context menu.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The album screens' action bar, default options menu and cache context menu entries.
 */
final class ActivityHelper {

    /**
     * The screens share one look, so every screen gets theme 0.
     */
    static int getThemeIndex(Context context) {
        return 0;
    }

    /**
     * Only the home-as-up flag is applied; themeStyle is not read.
     */
    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int themeStyle) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
        // The title comes from getTitle, so themeIndex has no effect on it.
        actionBar.setTitle(getTitle(activity, themeIndex));
    }

    /**
     * Shows the title again on every start; a screen without an action bar is left alone.
     */
    static void updateActionBar(ActionBar actionBar, int themeIndex) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * The screen's own label.
     */
    static String getTitle(Activity activity, int themeIndex) {
        return activity.getTitle().toString();
    }

    /**
     * Handles the default options menu: About shows dialog 0. False for any other item.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }

    /**
     * Adds the cache entries, groups 11 (download and play) to 19 (delete), with the row's
     * position as their id, for a cacheable track that is not a live stream.
     */
    static void addCacheEntries(Context context, ContextMenu menu, AudioItem item, int position) {
        // The null check comes first, so isCacheable and getType are never called on a null item.
        if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
            String[] entries = context.getResources().getStringArray(R.array.audio_context_menu_cache);
            for (int i = 0; i < entries.length; i++) {
                // Group ids follow array order, so a three-entry array gives groups 11, 12 and 13.
                // The chosen menu item then carries the action in its group and the row in its id.
                menu.add(11 + i, position, 0, entries[i]);
            }
        }
    }
}
