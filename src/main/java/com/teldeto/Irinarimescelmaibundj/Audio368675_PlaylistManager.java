/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in a private preferences file, so other components can poll it through the
 * static readStatus helpers, and each outcome is sent as a local broadcast carrying filename,
 * playlist id or status extras. The last loaded or expanded playlist is kept in a static field
 * that expand and save read, so a load or setCurrentPlaylist must come before either. A cancel
 * intent is handled in onStartCommand on the calling thread, where it flags the running loader or
 * expander and calls stopSelf; the queued copy of that intent does nothing in onHandleIntent.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles management of the playlist's state: loading it, saving it and expanding it.
 * To use this, start the service with the desired "action" defined below. For the load action you'll need to provide
 * the file to load. For the save action you'll need to provide the filename; the current playlist is saved. For the
 * expand action you'll need: the resource array id's for the files, titles, descriptions and track types, and
 * optionally the filename to save to together with the save-after-expanding flag.
 */
public class Audio368675_PlaylistManager extends IntentService
{
    /**
     * The action that loads a playlist from a file.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * The action that saves the current playlist to a file.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * The action that expands the current playlist using the resource arrays given in the extras.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * The action that cancels a running load or expand.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The preference key under which the status of the playlist is saved to the preferences.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Preferences file holding the single STATUS_KEY entry; setStatus writes it and readStatus
     * reads it, so the status can be read from outside this service instance.
     */
    private static final String PREF_FILE = "com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager";

    static final String EXTRA_FILENAME = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of the saved file in milliseconds; zero or a negative value turns the age check
     * off, and an absent extra means one day in onHandleIntent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
     * for example NOT_FOUND from STALE.
     */
    static final String EXTRA_STATUS = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.STATUS";

    /**
     * Ignored when the filename extra is an empty string, even if set to true.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Sent when a load ends with no playlist and no cancellation, for example when the file was
     * missing or too old.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Contains the latest playlist instance that was loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save, so a cancel or onDestroy only reaches the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader store;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel in onStartCommand and never reset, so any later load or expand handled
     * by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
            cw.getSharedPreferences(
                PREF_FILE, MODE_PRIVATE);

        if ( sharedPreferences != null )
        {
            if ( sharedPreferences.contains(STATUS_KEY) )
            {
                // The default passed to getString is not reached in practice because contains was
                // checked first.
                status =
                    PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is in progress, judged only from the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reading the stored status once keeps both comparisons on the same value.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return "com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.";
    }

    public Audio368675_PlaylistManager() {
        super("Audio368675_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The max age of 0 makes loadPlaylist skip its age check, so the file is used however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio368675_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // Always load regardless of age of the existing file:
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
    }

    /**
     * Returns null when the load was cancelled or failed, the file was stale or missing, or an
     * IOException occurred; each of these sets a status except cancel and failure, which leave
     * LOADING in place for onHandleIntent to handle. The time is taken before loading, so the age
     * is measured from the start of the load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist =  null;

        store = new Playlist.PlaylistLoader();

        if ( store != null )
        {
            try
            {
                long now = System.currentTimeMillis();

                store.load(this, filename);

                if ( store.isCancelled() || store.hasFailed() )
                {
                    // file was not loaded
                }
                else
                {
                    // Example: savedAtMillis 1,000, now 90,000,000 and max age 86,400,000 give an
                    // age of 89,999,000, which is over the limit, so the status becomes STALE and
                    // null is returned.
                    long ageOfSavedEventsMilliSecs = now - store.savedAtMillis;

                    if ( maxAgeMilliSecs > 0 )
                    {
                        // A negative age, meaning a save time later than now, is also treated as
                        // stale.
                        if ( ageOfSavedEventsMilliSecs < 0 || ageOfSavedEventsMilliSecs > maxAgeMilliSecs )
                        {
                            // file was too old:

                            setStatus(PlaylistStatus.STALE);

                            return null;
                        }
                    }

                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it as current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch ( FileNotFoundException e )
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running the loader is left alone so the save in progress is not flagged as
     * cancelled; an active expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // Shut down any running tasks:

        if ( status != PlaylistStatus.SAVING )
        {
            if ( store != null )
            {
                if ( store.isRunning() || store.isPending() )
                {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if ( expander != null )
        {
            if ( expander.isRunning() || expander.isPending() )
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Absent extra defaults to one day; createLoadIntent always passes 0, which turns
                // the age check off.
                long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // A missing or empty filename stops the load before any loader is created and
                // reports ERROR_LOADING with no filename extra when it was null.
                if ( filename == null || "".equals(filename) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after loading, so a cancel that arrives during the
                    // load wins even if a playlist came back; that playlist is then dropped and
                    // not made current.
                    if ( cancelled ||
                         (store != null && store.isCancelled()) ||
                         (expander != null && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
                                Intent broadcastPlaylistLoaded = new Intent();

                                broadcastPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist changes only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;

                                broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                                broadcastPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastPlaylistLoaded);
                            }
                        }
                        else
                        {
                            Intent broadcastPlaylistNotLoaded = new Intent();

                            broadcastPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status set inside loadPlaylist, such as STALE or NOT_FOUND,
                            // tells receivers why nothing was loaded.
                            broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcastPlaylistNotLoaded);
                        }
                    }
                }
            }
            else
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist; when there is none the status
                // becomes ERROR_EXPANDING and the error broadcast carries neither filename nor id.
                Playlist playlist = currentPlaylist;

                if ( playlist != null )
                {
                    String playlistId = playlist.id;

                    // Each id names a string-array resource read below through getStringArray.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Example: a filename of "" disables saving, but a null filename passes this
                    // check and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Checked before the resources are read, so a cancel that arrived earlier ends
                    // the expand right away without building anything.
                    if ( cancelled )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                        return;
                    }
                    else
                    {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the current playlist so the expanded one
                                // keeps it; the playlist's folder becomes the expander's
                                // storageKey.
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.version = playlist.version;
                                expander.image = playlist.image;
                                expander.storageKey = playlist.folder;

                                expandedPlaylist =
                                    expander.expand(
                                        files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any result, which is then
                    // discarded.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if ( expandedPlaylist != null )
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService hears about the expanded playlist before it becomes
                            // current and before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if ( expandedPlaylist != null )
                            {
                                Intent broadcastPlaylistExpanded = new Intent();

                                broadcastPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replacing the current playlist means a later save action writes
                                // the expanded playlist.
                                currentPlaylist = expandedPlaylist;

                                broadcastPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcaster.sendBroadcast(broadcastPlaylistExpanded);
                            }

                            // Saving happens after the expanded broadcast, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if ( saveAfterExpanding )
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else
            if (ACTION_SAVE.equals(action))
            {
                // SAVING is stored before validation; savePlaylist then replaces it with SAVING
                // again, SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else
            if (ACTION_CANCEL.equals(action))
            {
                // Does nothing but serves as a proxy to call onStartCommand.
            }
        }
    }

    /**
     * Writes the given playlist through a new loader and broadcasts the filename on success; a
     * null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * instead. Only IOException is caught, so other exceptions from save propagate.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so that onStartCommand and onDestroy can reach the saver
            // as well.
            store = new Playlist.PlaylistLoader(playlist);

            if ( store != null )
            {
                try
                {
                    store.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSaved = new Intent();

                    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistSaved.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(playlistSaved);
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy with an earlier request. The call to the base class still queues
     * the intent, which then reaches the empty cancel branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ( ACTION_CANCEL.equals(action) )
            {
                cancelled = true;

                if ( store != null )
                {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if ( expander != null )
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPreferences =
            getSharedPreferences(
                PREF_FILE, MODE_PRIVATE);

        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor =
                sharedPreferences.edit();

            if ( editor != null )
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status, so callers must set the status first;
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastPlaylistError = new Intent();

        broadcastPlaylistError.setAction(BROADCAST_ERROR);
        broadcastPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastPlaylistError.putExtra(EXTRA_STATUS, status.name());

        if ( filename != null )
        {
            broadcastPlaylistError.putExtra(EXTRA_FILENAME, filename);
        }

        if ( playlistId != null )
        {
            broadcastPlaylistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastPlaylistError);
    }
}
