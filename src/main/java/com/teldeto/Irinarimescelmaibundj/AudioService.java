/*
 * Plays the tracks of one shared Playlist object. Screens give the instance with setPlaylist and
 * send commands through startService, and onStartCommand maps each action to play, pause, stop, or
 * a move through the playlist's advance and previous. Every track passes through openTrack, which
 * releases the old MediaPlayer, makes the track current and prepares a new player asynchronously.
 * onPrepared, onCompletion and onError carry the flow on from there, each ignoring callbacks from
 * players already replaced. State changes go through setState, so the playlist's playbackState and
 * the STATE_CHANGED broadcast always agree. A PLAY for a playlist the service does not hold is
 * kept in the pending fields until onPlaylistLoaded posts that playlist to the main thread.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one Playlist with a MediaPlayer. Screens hand the playlist over with
 * setPlaylist and send commands with startService; the service reports through local broadcasts.
 * It is the only writer of its playlist's playbackState and current index while it holds it.
 * A PLAY that names a playlist the service does not hold asks that playlist's manager to load it
 * and plays once onPlaylistLoaded delivers it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from openTrack until onPrepared, and Stopped follows stopPlayback.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.teldeto.Irinarimescelmaibundj.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.teldeto.Irinarimescelmaibundj.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.teldeto.Irinarimescelmaibundj.audio.action.STOP";
    private static final String ACTION_NEXT = "com.teldeto.Irinarimescelmaibundj.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.teldeto.Irinarimescelmaibundj.audio.action.PREVIOUS";
    /**
     * EXTRA and BROADCAST are prefixes: each extra key and broadcast action is one of them
     * followed by a name.
     */
    private static final String EXTRA = "com.teldeto.Irinarimescelmaibundj.extra.";
    private static final String BROADCAST = "com.teldeto.Irinarimescelmaibundj.broadcast.";
    /** The cache file both screens select in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** Set in onCreate, so the playlist managers can reach the running service from their threads. */
    private static volatile AudioService instance;

    /** Consecutive playback errors. Clients reset it to 0; a successful prepare resets it too. */
    public int errorCount;

    // Read by CacheSyncTask on a worker thread, hence volatile.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile boolean streaming;

    /**
     * Used by getRepeatMode only while no playlist is held. With a playlist held, the playlist's
     * own mode wins.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. getDuration, getCurrentPosition and
     * resume check it before touching the player, which has no duration or position before it is
     * prepared.
     */
    private boolean prepared;
    /**
     * Set by a PAUSE during Preparing. onPrepared then ends in Paused instead of calling start.
     */
    private boolean pauseWhenPrepared;
    /**
     * -1 means no seek is waiting. seekTo stores a value here during Preparing, and onPrepared
     * applies it and resets it.
     */
    private int pendingSeek = -1;
    /**
     * Bound to the main looper, so runnables posted from worker threads touch the player and
     * pending fields on the same thread as the service callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    // A PLAY waiting for its playlist to be loaded by a playlist manager.
    private boolean autoStart;
    private String pendingId;
    private int pendingIndex = -1;
    private String pendingTitle;
    private PlaylistManagerReceiver managerReceiver;

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Holds p (the same instance, never a copy) without starting or stopping playback. Null is
     * ignored. A replaced playlist of another screen is marked Stopped.
     */
    public void setPlaylist(Playlist p) {
        if (p == null) {
            return;
        }

        Playlist old = this.playlist;
        // Without this, the other screen's playlist would keep showing Playing or Paused after the
        // service stopped driving it.
        if (old != null && !old.matches(p)) {
            old.playbackState = PlayerState.Stopped;
        }

        // The held state is copied only when p contains the loaded item. Otherwise p starts as
        // Stopped even while another track is still playing.
        p.playbackState = p.indexOf(this.currentItem) != -1 ? this.state : PlayerState.Stopped;
        this.playlist = p;
    }

    /** The item loaded in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public PlayerState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    /** True when the current source is a network URL, false for assets and downloaded files. */
    public boolean isStreaming() {
        return this.streaming;
    }

    /** A track is loaded or loading. */
    public boolean hasTrack() {
        // Preparing counts as having a track, so this is true from openTrack onward, before
        // anything is audible.
        return this.currentItem != null && this.state != PlayerState.Stopped;
    }

    /** Length in ms, or -1 when unknown (not prepared yet, or a live stream). */
    public int getDuration() {
        // A live stream reports -1 even when prepared, because it has no fixed length.
        return this.prepared && !this.isLive() ? this.player.getDuration() : -1;
    }

    /** Position in ms while Playing or Paused, else -1. */
    public int getCurrentPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /** Title of the current item, its URL when the title is empty, or "" with no track. */
    public String getNowPlayingText() {
        AudioItem item = this.currentItem;
        if (item == null) {
            return "";
        }

        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    /**
     * Seeks the prepared track and keeps Playing or Paused as it was. While preparing, the seek is
     * applied once prepared. Ignored for live streams and when stopped.
     */
    public void seekTo(int ms) {
        if (this.currentItem == null || this.isLive()) {
            return;
        }

        // When stopped, the method returns before broadcasting, so no POSITION_CHANGED goes out.
        if (this.prepared) {
            this.player.seekTo(ms);
        } else if (this.state == PlayerState.Preparing) {
            this.pendingSeek = ms;
        } else {
            return;
        }

        // The broadcast carries the requested ms, not a position read back from the player.
        Intent broadcast = newBroadcast("POSITION_CHANGED");
        broadcast.putExtra(EXTRA + "SEEK_POSITION", ms);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /** Also sets the mode on the held playlist, which the screen may not share. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        this.repeatMode = mode;
        Playlist p = this.playlist;
        if (p != null) {
            // skipAfterError reads p.repeatMode, so the mode must be written into the playlist for
            // repeat ONE_TRACK to stop after an error.
            p.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = this.playlist;
        return p != null ? p.repeatMode : this.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = this.playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Screens pass false when the user takes control; that drops a PLAY waiting for its playlist. */
    public void setAutoStart(boolean on) {
        if (!on) {
            // Cancelling also unregisters the manager receiver. A later onPlaylistLoaded therefore
            // finds pendingId null and does nothing.
            this.cancelPendingPlay();
        }

        this.autoStart = on;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Called by the playlist managers on their worker threads after a playlist file was loaded.
     * Plays the waiting track when p is the playlist a PLAY asked for; otherwise does nothing.
     */
    static void onPlaylistLoaded(final Playlist p) {
        // instance is read once into a local, so onDestroy clearing it between the check and the
        // post changes nothing here.
        final AudioService service = instance;
        if (service != null && p != null) {
            // The work is posted instead of run on the calling worker thread, because
            // playLoadedPlaylist reads and clears main-thread state and starts the player.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(p);
                }
            });
        }
    }

    /** Same as onPlaylistLoaded, for a freshly expanded playlist; one with no tracks is ignored. */
    static void onPlaylistExpanded(Playlist p) {
        // An expanded playlist with no tracks is never passed on, so it cannot end a waiting PLAY.
        if (p != null && p.size() > 0) {
            onPlaylistLoaded(p);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches nothing and goes straight to the
        // return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist p = this.playlist;
            // When advance returns false, nothing happens and the current track keeps playing.
            if (p != null && p.advance(Playlist.AdvanceReason.MANUAL)) {
                this.playTrack(p.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // At the first position with repeat off the index stays, so the current track restarts.
            Playlist p = this.playlist;
            if (p != null) {
                p.previous();
                // The index check keeps an empty playlist from reaching playTrack.
                if (p.isValidIndex(p.getCurrentIndex())) {
                    this.playTrack(p.getCurrentIndex());
                }
            }
        }

        // START needs no work: it is only used to bind. Not sticky, since a restarted service would
        // have no playlist.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.cancelPendingPlay();
        // Drops any playLoadedPlaylist runnable still queued, so none runs on this destroyed
        // service.
        this.handler.removeCallbacksAndMessages(null);
        this.releasePlayer();
        this.currentItem = null;
        this.state = PlayerState.Stopped;
        Playlist p = this.playlist;
        if (p != null) {
            p.playbackState = PlayerState.Stopped;
        }

        // The field is cleared only if it still points here, so a newer service created before
        // this onDestroy stays reachable.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent (START or PLAY) is not executed here; startService delivers a PLAY separately.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A released player can still deliver a queued callback. Comparing with the current player
        // ignores it.
        if (mp != this.player) {
            return;
        }

        this.prepared = true;
        // A successful prepare ends the chain of failures, so the next failure is counted from 1
        // again.
        this.errorCount = 0;
        if (this.pendingSeek >= 0 && !this.isLive()) {
            mp.seekTo(this.pendingSeek);
        }

        // Cleared in every case, so a seek stored for one track never reaches the next.
        this.pendingSeek = -1;
        if (this.pauseWhenPrepared) {
            this.pauseWhenPrepared = false;
            this.setState(PlayerState.Paused);
        } else {
            mp.start();
            this.setState(PlayerState.Playing);
        }
    }

    /** Track end: ONE_TRACK replays it, otherwise the next in play order; OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }

        Playlist p = this.playlist;
        // When advance refuses, for example after the last track with repeat OFF, playback stops
        // instead of moving on.
        if (p != null && p.advance(Playlist.AdvanceReason.COMPLETED)) {
            this.playTrack(p.getCurrentIndex());
        } else {
            this.stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.player) {
            this.skipAfterError(this.errorMessage());
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    /**
     * PLAY: a PLAYLIST_ID extra goes to requestPlay. Otherwise an invalid index resumes a paused
     * track or starts at 0, and the track already loaded resumes or keeps going.
     */
    private void play(Intent intent) {
        // -1 is the "no index" default that isValidIndex rejects below.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null) {
            this.requestPlay(intent, playlistId, index);
            return;
        }

        Playlist p = this.playlist;
        if (p == null || p.size() == 0) {
            this.broadcastError(this.getString(R.string.error_no_playlist));
            return;
        }

        // With index -1 and a paused track, playback resumes. With -1 while Playing, index becomes
        // 0, and playIndex keeps going if track 0 is the loaded one or restarts at track 0 if it
        // is not.
        if (!p.isValidIndex(index)) {
            if (this.state == PlayerState.Paused && this.currentItem != null) {
                this.resume();
                return;
            }

            index = 0;
        }

        this.playIndex(index);
    }

    /** Plays track index of the held playlist, unless that track is the one already loaded. */
    private void playIndex(int index) {
        // Tracks are compared by item, not by index, so the loaded track is recognised even after
        // the list moved it to another position.
        if (this.state != PlayerState.Stopped && AudioItem.isSameTrack(this.playlist.getItem(index), this.currentItem)) {
            if (this.state == PlayerState.Paused) {
                this.resume();
            } else {
                // Clears a PAUSE requested during Preparing, so a PLAY for the track being
                // prepared still starts it.
                this.pauseWhenPrepared = false;
            }
        } else {
            this.playTrack(index);
        }
    }

    /**
     * The download-then-play PLAY. When the named playlist is held, its track plays now. Otherwise
     * the request waits while PLAYLIST_LOAD_INTENT makes the playlist's manager load it; the
     * manager's NOT_LOADED and ERROR broadcasts end the wait.
     */
    private void requestPlay(Intent intent, String playlistId, int index) {
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // A new PLAY replaces any earlier waiting request and unregisters that request's receiver.
        this.cancelPendingPlay();
        Playlist p = this.playlist;
        if (p != null && playlistId.equals(p.id)) {
            // Reset so the skip limit in skipAfterError counts from this request only.
            this.errorCount = 0;
            this.playResolved(index, title);
            return;
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent == null) {
            this.broadcastError(this.getString(R.string.error_unable_to_load_playlist));
            return;
        }

        this.autoStart = true;
        this.pendingId = playlistId;
        this.pendingIndex = index;
        this.pendingTitle = title;
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without a prefix no receiver is registered. The wait then ends only through
        // onPlaylistLoaded, another PLAY, setAutoStart(false) or onDestroy.
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.managerReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.managerReceiver, filter);
        }

        try {
            // send throws CanceledException when the PendingIntent has been cancelled. That undoes
            // the waiting state set up just above.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            this.cancelPendingPlay();
            this.broadcastError(this.getString(R.string.error_unable_to_load_playlist));
        }
    }

    /** Main thread, from onPlaylistLoaded: plays the waiting track if p is the playlist it waits for. */
    private void playLoadedPlaylist(Playlist p) {
        // Loads for other playlists also arrive here and are ignored. autoStart is false once a
        // screen has taken control.
        if (!this.autoStart || this.pendingId == null || !this.pendingId.equals(p.id)) {
            return;
        }

        int index = this.pendingIndex;
        String title = this.pendingTitle;
        // The index and title are copied out first, because cancelling resets the pending fields
        // and unregisters the receiver.
        this.cancelPendingPlay();
        this.setPlaylist(p);
        this.errorCount = 0;
        this.playResolved(index, title);
    }

    /**
     * Plays the held playlist's track at index if its title is still title (the list may have
     * changed between the menu click and the end of the download), else the first track with that
     * title, else index.
     */
    private void playResolved(int index, String title) {
        Playlist p = this.playlist;
        int found = -1;
        // Example: the request asked for index 3 with title B, but the list now has C at 3 and B
        // at 1, so track 1 plays. If no track is titled B, the still-valid index 3 plays. An
        // invalid index with no matching title ends in the error broadcast.
        if (p.isValidIndex(index) && (title == null || title.equals(p.getItem(index).title))) {
            found = index;
        } else if (title != null) {
            for (int i = 0; i < p.size() && found == -1; i++) {
                if (title.equals(p.getItem(i).title)) {
                    found = i;
                }
            }
        }

        if (found == -1 && p.isValidIndex(index)) {
            found = index;
        }

        if (found == -1) {
            this.broadcastError(this.getString(R.string.error_could_not_get_selected_item));
        } else {
            this.playIndex(found);
        }
    }

    private void cancelPendingPlay() {
        this.autoStart = false;
        this.pendingId = null;
        this.pendingIndex = -1;
        this.pendingTitle = null;
        if (this.managerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.managerReceiver);
            this.managerReceiver = null;
        }
    }

    /** Starts track index of the held playlist from the beginning; a failure skips on. */
    private void playTrack(int index) {
        // A null message means preparing has started, and its result arrives later through
        // onPrepared or onError.
        String message = this.openTrack(index);
        if (message != null) {
            this.skipAfterError(message);
        }
    }

    /**
     * Makes track index current, broadcasts TRACK_CHANGED, STATE_CHANGED(Preparing) and its text,
     * and starts preparing it. Returns an error message when the source cannot be opened, else null.
     */
    private String openTrack(int index) {
        Playlist p = this.playlist;
        AudioItem item = p.getItem(index);
        // Releasing first stops the old player's callbacks, and it resets prepared before the new
        // track becomes current.
        this.releasePlayer();
        p.setCurrentIndex(index);
        this.currentItem = item;
        // Reset here, because setDataSource sets it again only for a network source.
        this.streaming = false;
        this.pauseWhenPrepared = false;
        this.pendingSeek = -1;
        Intent broadcast = newBroadcast("TRACK_CHANGED");
        broadcast.putExtra(EXTRA + "TRACK_INDEX", index);
        this.broadcastManager.sendBroadcast(broadcast);
        // TRACK_CHANGED and the Preparing state go out before the data source is set, so screens
        // show the new track even when opening it fails straight away.
        this.setState(PlayerState.Preparing);
        broadcast = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(EXTRA + "NOW_PLAYING_TEXT", this.getNowPlayingText());
        this.broadcastManager.sendBroadcast(broadcast);

        // A fresh player is made for each track. Its listeners are set before prepareAsync so that
        // onPrepared and onError reach this service.
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            this.setDataSource(this.player, item, p.folder);
            this.player.prepareAsync();
            return null;
        } catch (Exception e) {
            // IOException, IllegalArgumentException, IllegalStateException or SecurityException
            // from openFd, setDataSource or prepareAsync.
            return this.errorMessage();
        }
    }

    /**
     * Assets play from the assets folder, remote files from the download cache when
     * AudioCacheService has them, remote files and live streams from their URL, anything else as a
     * local URI.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder music and url a.mp3 open the asset music/a.mp3. An empty or null
            // folder opens url as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            AssetFileDescriptor afd = this.getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer permits closing the descriptor as soon as setDataSource returns, and
                // the finally closes it even when setDataSource throws.
                afd.close();
            }

            return;
        }

        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Live streams never come from the cache. The file check keeps a cache entry whose file is
        // gone from being used, and such an item falls through to streaming from its URL.
        if (!item.type.isLiveStream() && cache != null && cache.isInCache(item.url)
                && new File(cache.getFilePath(item.url)).exists()) {
            mp.setDataSource(cache.getFilePath(item.url));
        } else if (item.isRemote()) {
            this.streaming = true;
            mp.setDataSource(item.url);
        } else {
            mp.setDataSource(this, Uri.parse(item.url));
        }
    }

    /**
     * Counts the error and moves on as at a track end, so one dead stream does not stop the list.
     * Stops once every track failed in a row, at the end of the list with repeat OFF, or with
     * repeat ONE_TRACK. The next track's Preparing goes out before the ERROR, and Stopped before
     * the last ERROR, so the message is not blanked at once.
     */
    private void skipAfterError(String message) {
        // This is a loop rather than a recursive call. A synchronous open failure returns the next
        // message, while an asynchronous one comes back through onError with errorCount kept.
        // Example with 3 tracks that all fail: counts 1 and 2 each open the next track, and count
        // 3 reaches size and stops.
        while (message != null) {
            this.errorCount++;
            Playlist p = this.playlist;
            // ONE_TRACK stops instead of retrying the same failing track over and over.
            if (p == null || p.repeatMode == Playlist.RepeatMode.ONE_TRACK || this.errorCount >= p.size()
                    || !p.advance(Playlist.AdvanceReason.COMPLETED)) {
                this.stopPlayback();
                this.broadcastError(message);
                return;
            }

            String next = this.openTrack(p.getCurrentIndex());
            this.broadcastError(message);
            message = next;
        }
    }

    private String errorMessage() {
        return this.getString(R.string.error_unable_to_play, this.getNowPlayingText());
    }

    /** Playing pauses; Preparing pauses once prepared. */
    private void pause() {
        // PAUSE while Paused or Stopped does nothing.
        if (this.state == PlayerState.Playing) {
            this.player.pause();
            this.setState(PlayerState.Paused);
        } else if (this.state == PlayerState.Preparing) {
            this.pauseWhenPrepared = true;
        }
    }

    private void resume() {
        // Called only for a Paused track, which is prepared already, so the check just guards the
        // player call.
        if (this.prepared) {
            this.player.start();
            this.setState(PlayerState.Playing);
        }
    }

    /** Keeps the playlist and its current index. */
    private void stopPlayback() {
        // The playlist's current index is kept, so NEXT and PREVIOUS after a stop move on from the
        // last track.
        this.releasePlayer();
        this.currentItem = null;
        this.streaming = false;
        this.setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }

        // Reset even when there was no player, so prepared is never true without one.
        this.prepared = false;
    }

    private boolean isLive() {
        AudioItem item = this.currentItem;
        return item != null && item.type.isLiveStream();
    }

    /** Writes the state into the held playlist before telling the screens. */
    private void setState(PlayerState newState) {
        this.state = newState;
        Playlist p = this.playlist;
        if (p != null) {
            p.playbackState = newState;
        }

        Intent broadcast = newBroadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", newState.name());
        broadcast.putExtra(EXTRA + "PLAYER_TYPE", 0);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = newBroadcast("ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        // LocalBroadcastManager delivers only to filters that hold every category of the intent.
        // Receivers of these broadcasts must therefore add CATEGORY_DEFAULT, as requestPlay does
        // for the manager's broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    /** Registered while a PLAY waits for its playlist: the manager could not load it. */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager.sendBroadcast delivers on the main thread, the same thread as the
         * other code that changes the pending fields. Either registered action ends the wait.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.this.cancelPendingPlay();
            AudioService.this.broadcastError(AudioService.this.getString(R.string.error_unable_to_load_playlist));
        }
    }
}
