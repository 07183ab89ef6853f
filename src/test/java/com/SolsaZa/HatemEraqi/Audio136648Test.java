/*
 * Checks that a live item's stream info, posted to the Audio136648 screen, is shown once in a
 * dialog and leaves no task repeating on the main looper.
 */
package com.SolsaZa.HatemEraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio136648Test {

    @Test
    public void streamInfoIsShownOnceWithoutReposting() throws Exception {
        Host host = new Host();
        // Host is made first, so the services the screen binds during setup already have their
        // binders.
        Audio136648 screen = Robolectric.buildActivity(Audio136648.class).setup().get();
        host.run();
        AudioItem live = new AudioItem("http://radio/live", "Radio", "", TrackType.LIVE);
        screen.postTrackInfo(live, new StreamInfo(5, 1, 9, 50, 4, 64, "Now on air"));
        // Runs at most 100 main-looper tasks. A task that kept posting itself would use them all
        // and then fail the idle check below.
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Now on air",
            ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
