package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The album screens' action bar and default options menu.
 */
final class ActivityHelper {

    /**
     * The screens share one look, so every screen gets theme 0.
     */
    static int getThemeIndex(Context context) {
        return 0;
    }

    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int themeStyle) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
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
}
