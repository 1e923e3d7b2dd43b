/*
 * Runs playlist work one request at a time on a worker thread: loading a playlist file, expanding
 * the current playlist from string-array resources, and saving a playlist to a file. Each stage
 * writes its PlaylistStatus to both a volatile field and a private SharedPreferences file, so the
 * static readStatus, isLoading, isSaving and isExpanding helpers can report progress from any
 * context. Outcomes go out as local broadcasts, and loaded or expanded playlists also go to
 * AudioService. The static currentPlaylist is shared state: a successful load or expand replaces
 * it, and expand and save act on it. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the loader or expander that onHandleIntent may still be running.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368663_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.teldeto.Irinarimescelmaibundj.Audio368663.PlaylistManager.";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Drops the trailing dot from PACKAGE_PREFIX, so the preferences file name ends in
     * "PlaylistManager" rather than "PlaylistManager.".
     */
    private static final String SHARED_PREFERENCES_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    private static final String STATUS_SHARED_PREFERENCE = "STATUS";

    private static final String EXTRA_PREFIX = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; the
     * shown code only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is null until a load or expand succeeds
     * or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the loader or expander that the
     * worker thread is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio368663_PlaylistManager() {
        super("Audio368663_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio368663_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means loadPlaylist accepts the file whatever its age; without this extra
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. On cancel or
     * failure the status is left as LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Publishes the loader before load runs, so a cancel arriving meanwhile can set its state
        // to CANCELLED.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than when reading ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loader was cancelled or failed
                    return null;
                }

                // Since && binds tighter than ||, any max age of 0 or less accepts the file;
                // otherwise the age must lie in 0..max. With a one-day max (86,400,000 ms), a file
                // saved two hours ago (7,200,000 ms) is FRESH, and a savedAtMillis in the future
                // gives a negative age and STALE.
                long fileAge = now - loader.savedAtMillis;
                if (maxAgeMilliseconds <= 0 || fileAge >= 0 && fileAge <= maxAgeMilliseconds) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent replaces currentPlaylist and
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works even when no service instance is running; it returns
     * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_SHARED_PREFERENCE)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_SHARED_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String savePath) {
        // A null or empty path or playlist sets ERROR_SAVING without touching the loader; the
        // error broadcast omits the filename extra when savePath is null.
        if (playlist == null || savePath == null || "".equals(savePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the field with a loader wrapping the playlist, and onDestroy leaves that loader
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;

        try {
            loader.save(this, savePath);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast playlist saved
            Intent broadcastPlaylistSaved = new Intent();
            broadcastPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastPlaylistSaved.putExtra(EXTRA_FILENAME, savePath);
            broadcastManager.sendBroadcast(broadcastPlaylistSaved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePath, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call made after setStatus returns already
        // sees the new value.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREFERENCE, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Sends the status field as it stands, so each caller sets the failure status first; every
     * call site in this class does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may be
        // followed by a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running or pending loader cancelled unless the current stage is SAVING; a
        // running or pending expander is cancelled in all cases.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancel loading
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (1000 × 60 × 60 × 24 = 86,400,000 ms) applies only when the
                // sender omits the extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // loadPlaylist returns null on cancel and leaves the status at LOADING; this check
                // replaces that with CANCELLED_LOADING and reports the cancel as an error rather
                // than as not-loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {                       
                        // Broadcast playlist loaded
                        Intent broadcastPlaylistLoaded = new Intent();
                        broadcastPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load; a failed or stale
                        // load keeps the previous one.
                        currentPlaylist = loadedPlaylist;
                        broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastPlaylistLoaded);
                    }
                } else {
                    // Broadcast playlist not loaded
                    Intent broadcastPlaylistNotLoaded = new Intent();
                    broadcastPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist toExpand = null;
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared playlist, so a load must have succeeded or
                // setCurrentPlaylist been called first; otherwise ERROR_EXPANDING is sent.
                toExpand = currentPlaylist;

                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = toExpand.id;
                // Missing resource ids default to 0, which is passed straight to getStringArray,
                // so senders must supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so with the save flag set, savePlaylist
                // then reports ERROR_SAVING.
                boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so a cancel can reach it; the
                        // playlist's metadata is copied across, with folder becoming storageKey.
                        expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = toExpand.description;
                            expander.source = toExpand.source;
                            expander.version = toExpand.version;
                            expander.image = toExpand.image;
                            expander.storageKey = toExpand.folder;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, so a cancel during expansion discards any built
                // playlist and nothing is saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced and the expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {                       
                        // Broadcast playlist expanded
                        Intent broadcastPlaylistExpanded = new Intent();
                        broadcastPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastPlaylistExpanded);
                    }
                    // The save happens only after EXPANDED is persisted and broadcast, and
                    // savePlaylist then moves the status on to SAVING and SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success, or ERROR_SAVING when there is no
                // current playlist or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }          
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {              
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the current work ends; onDestroy then cancels whatever
                // loader or expander is still running or pending.
                stopSelf();
            }
        }

        // The cancel intent is still queued here and reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
