/*
 * Starts from the launcher and, when an entry is named, builds whatever activity that click
 * started, using the same intent. Host then delivers that activity's services before anything is
 * read. Rows and the info dialog are printed through texts, which flattens a view tree into one
 * line. Drawing uses native graphics so the PNG holds real pixels.
 */
package com.SolsaZa.HatemEraqi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example, not a test: runs the app under Robolectric, with Host as the services'
 * host. It creates the
 * launcher, opens the entry named by -Dentry (if any), prints the screen's title and list rows,
 * and the track info of the row named by -Dinfo (if any), and writes a PNG of the screen to -Dpng
 * (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity screen = Robolectric.buildActivity(Launcher.class).setup().get();
        String entry = System.getProperty("entry", "");
        if (entry.length() > 0) {
            // An unknown entry name gives position -1.
            int position = Arrays.asList(Launcher.ENTRIES).indexOf(entry);
            ((ListView)screen.findViewById(android.R.id.list)).performItemClick(null, position, position);
            Intent started = shadowOf(screen).getNextStartedActivity();
            System.out.println("Started: " + started);
            // An intent with no component, such as a market link, leaves the launcher as the
            // screen.
            if (started != null && started.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(
                    started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            }
        }
        host.run();
        System.out.println("Title: " + screen.getTitle());
        // The screen must have a view with id android.R.id.list, or list.getAdapter() throws; only
        // a null adapter is tolerated.
        ListView list = (ListView)screen.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            System.out.println("Row " + i + ": " + texts(adapter.getView(i, null, list)));
        }
        String info = System.getProperty("info", "");
        if (info.length() > 0) {
            // -Dinfo must be a whole number; it is used as the menu item id, in group 6 as in
            // Audio136652Test.
            RoboMenuItem item = new RoboMenuItem(Integer.parseInt(info));
            item.setGroupId(6);
            screen.onContextItemSelected(item);
            Dialog dialog = null;
            // Waits up to 300 times at 10 ms each, about 3 s, until the newest dialog has its
            // title view. Host runs on each pass so results posted to the main looper arrive.
            for (int i = 0; i < 300 && (dialog == null || dialog.findViewById(R.id.title_text) == null); i++) {
                Thread.sleep(10);
                host.run();
                dialog = ShadowDialog.getLatestDialog();
            }
            System.out.println("Track info: " + (dialog == null ? "none" : texts(dialog.getWindow().getDecorView())));
        }
        View root = screen.getWindow().getDecorView();
        // The views are measured at exactly 480 by 800 and laid out before drawing, since an
        // unmeasured view has zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        // The directory of the path must already exist; try-with-resources closes the stream even
        // if compress fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png);
    }

    /**
     * Invisible and gone views give an empty string, and their children are skipped. A TextView,
     * including subclasses such as Button, gives its text. A group joins its children's non-empty
     * texts with " | ", so a row holding TextViews A and B gives "A | B".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView)view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                String child = texts(((ViewGroup)view).getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
