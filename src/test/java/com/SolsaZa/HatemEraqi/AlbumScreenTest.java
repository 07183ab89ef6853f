/*
 * Runs every test once per album screen, each time opening it the way a user would: by clicking
 * its entry in Launcher and starting the intent that click produces. The shared host is pumped
 * after each action so that services and posted work settle before assertions. Resource arrays
 * prefixed with the screen's name supply the expected titles and files, so one test body fits all
 * six screens.
 */
package com.SolsaZa.HatemEraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Each album screen's jobs, through the screen as the launcher opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name must appear in Launcher.ENTRIES, be a class in this package and prefix that
        // screen's resource arrays.
        return Arrays.asList(new Object[][] {{"Audio136646"}, {"Audio136648"}, {"Audio136650"}, {"Audio136651"}, {"Audio136652"}, {"Audio136653"}});
    }

    private final String name;
    /**
     * Used for run, which lets pending work finish, for service, which returns a started service,
     * and for app.
     */
    private Host host;
    private ActivityController<? extends SherlockListActivity> controller;
    private SherlockListActivity screen;
    private String[] titles;
    private String[] files;

    public AlbumScreenTest(String name) {
        this.name = name;
    }

    /**
     * Looks up an array such as "Audio136646_track_titles". getIdentifier returns 0 for an unknown
     * name, and getStringArray then throws.
     */
    private String[] array(String suffix) {
        return screen.getResources().getStringArray(
            screen.getResources().getIdentifier(name + suffix, "array", screen.getPackageName()));
    }

    @Before
    public void openFromLauncher() throws Exception {
        // Each test gets its own host before the screen opens.
        host = new Host();
        open();
    }

    private void open() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The clicked row is the name's index in Launcher.ENTRIES, so the launcher's list order
        // must follow that array.
        int position = Arrays.asList(Launcher.ENTRIES).indexOf(name);
        launcher.getListView().performItemClick(null, position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Checks that the launcher started exactly the screen under test. The screen is then built
        // from that same intent, so any extras the launcher added reach it.
        assertEquals(getClass().getPackage().getName() + "." + name, started.getComponent().getClassName());
        controller = Robolectric.buildActivity(
            Class.forName(started.getComponent().getClassName()).asSubclass(SherlockListActivity.class), started);
        screen = controller.setup().get();
        // Lets work started during setup finish before the arrays are read and the test body runs.
        host.run();
        titles = array("_track_titles");
        files = array("_track_files");
    }

    private String mode(String key) {
        // The modes live in one preferences file shared by all screens, while playlist status
        // lives in a per-screen file.
        return screen.getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", 0).getString(key, null);
    }

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private void tap(int row) throws Exception {
        ListView list = screen.getListView();
        // The row view comes from the adapter, so the click carries a real view, as a tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.run();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private boolean select(int id) throws Exception {
        // An ActionMenuItem carrying only the id is enough for onOptionsItemSelected to choose the
        // action. The return value tells whether the screen handled it.
        boolean handled = screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
        host.run();
        return handled;
    }

    @Test
    public void listsTheAlbumTracks() {
        ListView list = screen.getListView();
        assertEquals(titles.length, list.getAdapter().getCount());
        assertEquals(titles[1], ((TextView)list.getAdapter().getView(1, null, list)).getText().toString());
        // Opening the screen must already have asked the cache service to save to
        // "<name>_cache.dat", marked the playlist SAVED and written the playlist JSON.
        assertEquals(name + "_cache.dat", host.service(AudioCacheService.class).pendingSaveFile);
        assertEquals("SAVED", screen.getSharedPreferences("com.SolsaZa.HatemEraqi." + name + ".PlaylistManager", 0)
            .getString("STATUS", null));
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());
    }

    @Test
    public void tappedTrackPlaysWithTitleAndTimes() throws Exception {
        tap(1);
        AudioService service = host.service(AudioService.class);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        // While playing, pause is shown and play is gone; pausing swaps them.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void buttonsDriveThePlayer() throws Exception {
        tap(0);
        AudioService service = host.service(AudioService.class);
        click(R.id.next);
        assertEquals(titles[1], service.getNowPlayingText());
        click(R.id.prev);
        assertEquals(titles[0], service.getNowPlayingText());
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        // Resuming keeps the same track instead of moving to another.
        assertEquals(titles[0], service.getNowPlayingText());
        assertTrue(select(R.id.stop));
        assertEquals(PlayerState.Stopped, service.getState());
        // Stopping also clears the title label.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void timeBlinksWhilePaused() throws Exception {
        tap(0);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        int first = time.getVisibility();
        // Visibility must differ after 500 ms of looper time, so an odd number of blink ticks ran
        // while paused.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // After play resumes, a second of ticks must leave the time visible, so blinking ends and
        // the view is shown.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.pause);
        select(R.id.stop);
        // Once stopped, both half-second checks must see the time visible, so stopping ends
        // blinking too.
        for (int i = 0; i < 2; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void seekBarDragSeeksAndShowsTheTime() throws Exception {
        tap(0);
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The service must then
        // sit at 2000 ms and the label must read 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, host.service(AudioService.class).getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
        // From a fresh screen's modes, one click on each box must land on SHUFFLE and ONE_TRACK.
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
        // The indicator image must switch as well, not only the stored preference.
        assertEquals(R.drawable.ic_indicator_shuffle_on,
            shadowOf(((android.widget.ImageView)screen.findViewById(R.id.indicator_shuffle)).getDrawable())
                .getCreatedFromResId());
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
    }

    @Test
    public void shareActionSendsWhatIsPlaying() throws Exception {
        tap(2);
        select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to " followed by the playing title.
        assertEquals("Listening to " + titles[2], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutComesFromTheDefaultMenu() throws Exception {
        assertTrue(select(R.id.about));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() throws Exception {
        AudioService service = host.service(AudioService.class);
        tap(titles.length - 1);
        // 3100 ms is just past the 0:03 length, so the last track ends. With the screen's starting
        // repeat mode, playback then stops.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        assertEquals(PlayerState.Stopped, service.getState());
        select(R.id.repeat_mode_all);
        tap(titles.length - 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        // With ALL_TRACKS, the end of the last track wraps around to the first.
        assertEquals(titles[0], service.getNowPlayingText());
        select(R.id.repeat_mode_single);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        // With single repeat, the first track ends and starts again, so both the title and the
        // Playing state hold.
        assertEquals(titles[0], service.getNowPlayingText());
        assertEquals(PlayerState.Playing, service.getState());
    }

    private void contextItem(int group, int row) throws Exception {
        // The item's id is the row and its group the action; the tests below use group 6 for track
        // info and group 4 for sharing.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private android.app.Dialog trackInfoDialog() throws Exception {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls up to 200 times, 10 ms apart, until a dialog with title_text exists, because the
        // lookup may finish off the main thread. If none appears, the last dialog is returned and
        // the caller's findViewById fails.
        for (int i = 0; i < 200 && (dialog == null || dialog.findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(10);
            host.run();
            dialog = ShadowDialog.getLatestDialog();
        }
        return dialog;
    }

    @Test
    public void trackInfoShowsTitleAndDescription() throws Exception {
        contextItem(6, 1);
        android.app.Dialog dialog = trackInfoDialog();
        assertEquals(titles[1], ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("_track_descriptions")[1],
            ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
        // The artist row must be GONE for this track, not merely empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoLookupOutlivesARotationWhileThePlaylistLoads() throws Exception {
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        // The lookup starts and the screen rotates at once, so the result must reach the recreated
        // screen.
        screen.onContextItemSelected(item);
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen = controller.configurationChange(landscape).get();
        // Android restores the progress dialog that was showing; Robolectric leaves it to the test.
        screen.showDialog(3);
        host.run();
        assertEquals(titles[1], ((TextView)trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void contextMenuSetsTheNotificationSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        contextItem(android.media.RingtoneManager.TYPE_NOTIFICATION, 2);
        android.net.Uri sound = android.media.RingtoneManager.getActualDefaultRingtoneUri(
            screen, android.media.RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        try (java.io.InputStream copy = screen.getContentResolver().openInputStream(sound)) {
            // The copy behind the default notification URI must be exactly this many bytes long.
            assertEquals(8044, copy.readAllBytes().length);
        }
        // The toast names the chosen track followed by " is set.".
        assertEquals(titles[2] + " is set.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesTheTrack() throws Exception {
        contextItem(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + titles[0], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The stream server's part: each album's file track, a tone from the assets, on localhost:8000.
     */
    private static HttpServer serveTones() throws Exception {
        // The fixed port 8000 must be free, since the file tracks' URLs point there.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            // The request path is read under src/main/assets, relative to the working directory; a
            // missing file throws inside the handler.
            byte[] body = Files.readAllBytes(Paths.get("src/main/assets", exchange.getRequestURI().getPath()));
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private int fileTrack() {
        // The first row whose type is "file". If a screen has none this gives -1, and files[-1]
        // then throws.
        return Arrays.asList(array("_track_types")).indexOf("file");
    }

    private boolean isCached(String uri) throws Exception {
        // Found by reflection because screens declare isCached in two shapes: an instance method
        // taking the URI, or a static one that also takes the screen. The parameter count picks
        // the call.
        for (Method method : screen.getClass().getDeclaredMethods()) {
            if (method.getName().equals("isCached")) {
                method.setAccessible(true);
                return (Boolean)(method.getParameterCount() == 1
                    ? method.invoke(screen, uri) : method.invoke(null, screen, uri));
            }
        }
        throw new AssertionError("no isCached");
    }

    private void longPressAndChoose(int row, String entry) throws Exception {
        ListView list = screen.getListView();
        // getChildAt counts from the first visible row, hence the subtraction; the row must be on
        // screen.
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Menu entries are matched by their visible title, so "Download" and "Delete download"
            // must match the offered titles exactly.
            if (entry.equals(((android.view.MenuItem)entries.getAdapter().getItem(i)).getTitle().toString())) {
                entries.performItemClick(null, i, i);
                host.run();
                return;
            }
        }
        throw new AssertionError(entry + " is not offered");
    }

    @Test
    public void fileTrackIsDownloadedAndDeletedFromItsContextMenu() throws Exception {
        HttpServer server = serveTones();
        try {
            String uri = files[fileTrack()];
            longPressAndChoose(fileTrack(), "Download");
            assertTrue(isCached(uri));
            File file = new File(host.service(AudioCacheService.class).getFilePath(uri));
            assertEquals(Files.size(Paths.get("src/main/assets", Uri.parse(uri).getPath())), file.length());
            longPressAndChoose(fileTrack(), "Delete download");
            // Deletion finishes asynchronously, so this polls for up to about two seconds.
            for (int i = 0; i < 200 && file.exists(); i++) {
                Thread.sleep(10);
                host.run();
            }
            assertFalse(file.exists());
            assertFalse(isCached(uri));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void queuedTrackDownloadsWhenTheScreenOpensUnmetered() throws Exception {
        String uri = files[fileTrack()];
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The track is queued, and the cache is then saved while no unmetered network is active,
        // so it must stay QUEUED.
        cache.setStatus(uri, CacheItemStatus.QUEUED);
        Intent save = new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.SAVE_CACHE", null, host.app,
            AudioCacheService.class);
        save.putExtra("com.SolsaZa.HatemEraqi.extra.FILENAME", name + "_cache.dat");
        host.app.startService(save);
        host.run();
        assertEquals(CacheItemStatus.QUEUED, cache.getStatus(uri));
        // A connected Wi-Fi network is what the reopened screen sees as unmetered.
        shadowOf((ConnectivityManager)host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        HttpServer server = serveTones();
        try {
            // A fresh host and screen, so that opening the screen, not the earlier save, starts
            // the queued download.
            host = new Host();
            open();
            for (int i = 0; i < 200 && !isCached(uri); i++) {
                Thread.sleep(10);
                host.run();
            }
            assertTrue(isCached(uri));
        } finally {
            server.stop(0);
        }
    }
}
