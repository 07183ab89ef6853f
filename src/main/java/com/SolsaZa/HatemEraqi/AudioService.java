/*
 * Every PLAY, NEXT or PREVIOUS that needs a new track goes through play(). play() frees the old
 * MediaPlayer, moves the playlist's current index and prepares the track asynchronously;
 * onPrepared then starts it, and onCompletion asks the playlist for the following track. Every
 * state change goes through setState, which copies the state into the playlist and broadcasts it.
 * Setup failures and MediaPlayer errors both end in fail(). Until a screen calls setPlaylist,
 * PLAY, NEXT and PREVIOUS do nothing.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands it, through MediaPlayer: asset tracks from
 * the app's assets (under the playlist's folder), others by their URI. Screens bind it for a
 * handle and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it answers with the
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The get...Action methods build the start actions from ACTION, so screens take the exact
     * strings from the service.
     */
    private static final String ACTION = "com.SolsaZa.HatemEraqi.audio.action.";
    private static final String BROADCAST = "com.SolsaZa.HatemEraqi.broadcast.";
    private static final String EXTRA = "com.SolsaZa.HatemEraqi.extra.";

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. isStarted checks it before touching the
     * player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * When set, the next PLAY plays the playlist's current track whatever its TRACK_INDEX says.
     */
    private boolean autoPlay;

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * Binding only hands out the service; a PLAY intent used to bind plays nothing.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (playlist != null && getPlayAction().equals(action)) {
            // Example: with autoPlay set and current index 3, a TRACK_INDEX of 5 is ignored and
            // track 3 plays. Without autoPlay and without the extra, the current index is used.
            int index = autoPlay ? playlist.getCurrentIndex()
                : intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
            // One-shot: cleared on every PLAY, whichever index was taken.
            autoPlay = false;
            // An invalid index, such as -1 or one past the end, falls back to the first track.
            index = playlist.isValidIndex(index) ? index : 0;
            // A track that is still preparing counts as not the same, because isStarted is false,
            // so a second PLAY during preparation starts that track over.
            boolean same = isStarted() && index == playlist.getCurrentIndex()
                && AudioItem.isSame(currentItem, playlist.getItem(index));
            // For the same track, a paused one resumes where it stopped and a playing one is left
            // alone; any other track is prepared from the start.
            if (same && state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            } else if (!same) {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getNextAction().equals(action)) {
            // When the playlist reports no next track, the current one keeps playing.
            if (playlist.next(AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (playlist != null && getPreviousAction().equals(action)) {
            // The result of previous is not checked. The playlist's current index is played
            // whether it moved or not, restarting the track if it stayed.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void play(int index) {
        // The old player is freed and prepared is cleared first, so a failure later in this method
        // leaves no old player behind.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // If there is no item at that index, playback stops instead of preparing.
        if (currentItem == null) {
            stop();
            return;
        }
        broadcastNowPlayingText();
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Example: folder songs and URI intro.mp3 open the asset songs/intro.mp3. With no
            // folder, the URI is taken as the whole asset path.
            if (currentItem.isAsset()) {
                String folder = playlist.getFolder();
                String path = folder == null || folder.length() == 0
                    ? currentItem.getUri() : folder + "/" + currentItem.getUri();
                // openFd opens only assets stored uncompressed in the package; any other asset
                // throws an IOException and ends in fail.
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.getUri());
            }
            // Returns at once; onPrepared or onError is called later with the result.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup errors take the same path as a MediaPlayer error.
            fail();
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    /**
     * Stops, then reports the track that could not be played.
     */
    private void fail() {
        // Read before stop, which clears currentItem and would leave the text empty.
        String title = getNowPlayingText();
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        sendBroadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start, so isStarted is already true when Playing is broadcast.
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist picks the next one by its repeat mode and play order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no next track, or no playlist, playback stops and currentItem is cleared.
        if (playlist != null && playlist.next(AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist carries the state too, so a screen holding the same playlist object can
        // read it there.
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Points the playlist that was just handed over at the track that is playing, and tells the
     * screens the text and state again. Playback goes on.
     */
    void refreshPlaylist() {
        // Example: if the playing item sits at index 2 of the new playlist, index 2 becomes
        // current with the service's state. If no track is current, or the item is not in the
        // list, the playlist's index is left as it was.
        int index = playlist != null && currentItem != null ? playlist.indexOf(currentItem) : -1;
        if (index != -1) {
            playlist.setCurrentIndex(index);
            playlist.setPlayerState(state);
        }
        broadcastNowPlayingText();
        broadcastState();
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while a track is prepared, so its position, duration and text are valid.
     */
    boolean isStarted() {
        return player != null && prepared;
    }

    /**
     * True when the current track plays from the network.
     */
    boolean isStreaming() {
        // Any non-asset track counts, including files played from a URL.
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * The position in milliseconds, or -1 without a prepared track.
     */
    int getPosition() {
        return isStarted() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isStarted() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        // Ignored until prepared. The broadcast carries the requested position, not one read back
        // from the player.
        if (isStarted()) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    /**
     * The current track's title, or its URI when it has none; "" with no track.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        String title = currentItem.getTitle();
        // A null or empty title falls back to the URI.
        return title != null && title.length() > 0 ? title : currentItem.getUri();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.setRepeatMode(mode);
        }
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }
}
