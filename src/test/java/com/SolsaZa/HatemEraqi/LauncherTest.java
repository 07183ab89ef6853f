/*
 * Checks the launcher's list and its store links. Each entry is clicked by name and the activity
 * intent it starts is read back, first with any intent accepted, then with only an http browser
 * able to open one.
 */
package com.SolsaZa.HatemEraqi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Launcher start() {
        return Robolectric.buildActivity(Launcher.class).setup().get();
    }

    /**
     * indexOf gives -1 for an unknown name. getNextStartedActivity removes the intent it returns,
     * so each click is read once.
     */
    private Intent choose(Launcher launcher, String entry) {
        int position = java.util.Arrays.asList(Launcher.ENTRIES).indexOf(entry);
        launcher.getListView().performItemClick(null, position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void storeLinkOpensMarketIntent() {
        Launcher launcher = start();
        assertEquals(8, launcher.getListAdapter().getCount());
        assertEquals("market://details?id=com.SolsaZa.HatemEraqi",
            choose(launcher, "Market99340").getData().toString());
        // The space in the search term is sent as %20.
        assertEquals("market://search?q=Hatem%20Eraqi",
            choose(launcher, "Market99341").getData().toString());
    }

    @Test
    public void storeLinkFallsBackToHttpWithoutAStoreApp() {
        Launcher launcher = start();
        ShadowApplication app = shadowOf(launcher.getApplication());
        // With activity checks on, the market: intent finds no handler, and only the http store
        // link registered below resolves.
        app.checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
            "http://play.google.com/store/apps/details?id=com.SolsaZa.HatemEraqi"));
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(web, browser);
        // The launcher must fall back to exactly this http link.
        assertEquals(web.getData(), choose(launcher, "Market99340").getData());
    }
}
