/*
 * Shows a playlist of audio tracks as a list, with a player bar (play, pause, previous, next,
 * seek, shuffle, repeat) and a per-track context menu for track info, downloads, playback, tones
 * and sharing. Playback runs in AudioService and file caching in AudioCacheService. Both are bound
 * in onStart and unbound in onStop, and the playback service's local broadcasts drive the controls
 * through the inner receivers. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by Audio368659_PlaylistManager, which answers by broadcast.
 * currentPlaylist is the shared state that every one of these paths replaces or compares with the
 * service's playlist. Shuffle and repeat modes are kept in shared preferences and reapplied
 * whenever a new playlist arrives.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player bar buttons. It also serves as the
 * adapter's track-selection and context-menu callback, so each list row reports a tap or long
 * press as a track index into currentPlaylist.
 */
public class Audio368659 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener
{
    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Walks every track of the activity's playlist off the main thread. For each one it
         * reconciles the cache entry with the storage state, the file on disk and, when bound, what
         * the audio service is doing. It returns Boolean.TRUE only if at least one setPersistent
         * or setStatus call was made. A missing playlist or cache service yields FALSE and does no
         * work.
         */
        @Override
        protected final Object doInBackground(Object aobj[])
        {
            // The local copy serves only the null check. The loops below read
            // activity.currentPlaylist directly on each access.
            Playlist playlist = activity.currentPlaylist;
            // This flag becomes the task's result. onPostExecute redraws the list only when at
            // least one cache entry was changed here.
            boolean refreshNeeded = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Storage and download conditions are sampled once before the loop. A change while
                // the loop runs is picked up only by the next run of the task.
                boolean storageReady = ConnectivityChecker.isStorageReady();
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // currentPlaylistPlaying is true only when the bound service holds a playlist
                    // that matches this one. It decides below whether a track may keep a playing
                    // status.
                    boolean currentPlaylistPlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays some other playlist, the comparison item is
                    // AudioItem.empty() rather than the service's current track. This keeps a
                    // track of another playlist from being treated as this screen's current track.
                    AudioItem currentItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();
                    // isCancelled() is checked before each track, so the cancel(true) from onStop
                    // ends the walk between two tracks. Changes already made to the cache service
                    // stay in place.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.currentPlaylist.getItem(i);
                        if (audioitem != null)
                        {
                            String url = audioitem.url;
                            boolean isCurrentTrack = audioitem.matches(currentItem);
                            // Only tracks that already have a cache entry are reconciled here. A
                            // track without an entry can still receive a playback status at the
                            // current-track step further down.
                            if (activity.cacheService.hasEntry(url))
                            {
                                CacheItem cacheitem = activity.cacheService.getCacheItem(url);
                                if (cacheitem.persistent)
                                {
                                    // A persistent entry keeps that flag only while storage is ready
                                    // and its cached file still exists. Losing either one
                                    // demotes it.
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheitem.path)))
                                    {
                                        activity.cacheService.setPersistent(url, false);
                                        refreshNeeded = true;
                                    }
                                } else
                                if (cacheitem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // A non-persistent DOWNLOADED entry is promoted to persistent
                                    // when storage is ready and its file exists. Otherwise it is
                                    // reset to NONE. Both outcomes set refreshNeeded, because the
                                    // row's look changes either way.
                                    if (storageReady && activity.isCachedFileAvailable(cacheitem.path))
                                        activity.cacheService.setPersistent(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    refreshNeeded = true;
                                }
                                // Example: a QUEUED downloadable item that is not a live stream
                                // goes to download(url) when downloads are allowed. When downloads
                                // are not allowed, the QUEUED entry falls to the PLAYING/STREAMING
                                // test, fails it, and is left as it is.
                                CacheItem.Status state = cacheitem.status;
                                // Queued entries are handed to the downloader only while downloads
                                // are allowed, and only for downloadable items that are not
                                // live streams.
                                if (downloadAllowed && state == CacheItem.Status.QUEUED)
                                {
                                    // download(url) is called without setting refreshNeeded. The
                                    // row is redrawn later when the cache service reports progress
                                    // or on the next sync.
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                        activity.cacheService.download(audioitem.url);
                                } else
                                if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!currentPlaylistPlaying || !isCurrentTrack))
                                {
                                    // A PLAYING or STREAMING mark is stale when this playlist is
                                    // not the one in the service, or when this is not the
                                    // service's current track. Example: the service moves from
                                    // track 2 to track 3; on the next run track 2, still PLAYING,
                                    // becomes STOPPED and track 3 is given PLAYING just below.
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            // The current track takes its status from the service whether or not
                            // it had a cache entry: STREAMING when playing a stream, PLAYING when
                            // playing otherwise, PAUSED when paused.
                            if (currentPlaylistPlaying && isCurrentTrack)
                            {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.Status.STREAMING;
                                    else
                                        newState = CacheItem.Status.PLAYING;
                                } else
                                {
                                    // A player that is neither playing nor paused leaves the entry
                                    // untouched and does not ask for a redraw.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                refreshNeeded = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound playback service, only the storage reconciliation runs.
                    // Playback statuses are not touched, so any PLAYING or STREAMING marks stay
                    // until a later run with the service bound.
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.currentPlaylist.getItem(i);
                        if (audioitem != null)
                        {
                            String url = audioitem.url;
                            if (activity.cacheService.hasEntry(url))
                            {
                                CacheItem cacheitem = activity.cacheService.getCacheItem(url);
                                if (cacheitem.persistent)
                                {
                                    // A persistent entry whose file is still there on ready
                                    // storage needs no change and does not trigger a redraw.
                                    if (storageReady && activity.isCachedFileAvailable(cacheitem.path))
                                        continue;
                                    activity.cacheService.setPersistent(url, false);
                                } else
                                {
                                    // Non-persistent entries other than DOWNLOADED are skipped.
                                    // This includes QUEUED, which this branch does not pass to the
                                    // downloader.
                                    if (cacheitem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (storageReady && activity.isCachedFileAvailable(cacheitem.path))
                                        activity.cacheService.setPersistent(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                                // Reached only after a setPersistent or setStatus call, because
                                // every other path in this loop ends with continue.
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            // The result is returned as a boxed Boolean, because the raw AsyncTask passes an
            // Object to onPostExecute.
            return new Boolean(refreshNeeded);
        }

        /**
         * A cancelled run reports nothing. Cancellation skips onPostExecute, so no redraw happens
         * for a sync that was cut short.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean refreshNeeded = (Boolean)obj;
            // The redraw needs an uncancelled task, at least one change, and an existing list. It
            // redraws every row, because the loop does not record which tracks changed.
            if (!isCancelled() && refreshNeeded.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * The cache connection sets this before execute(). doInBackground dereferences it on the
         * worker thread without a null check.
         */
        Audio368659 activity;

        CacheSyncTask()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action registered in onStart ends here. The action string selects one branch
            // below, and each branch returns when it is done.
            String s = intent.getAction();
            // Broadcasts are dropped unless the service is playing this activity's playlist.
            // Playback started from another screen therefore leaves these controls and the list
            // alone.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.STATE_CHANGED".equals(s))
            {
                // The STATE extra must hold one of PlayerState's constant names. Enum.valueOf
                // throws on a missing or unknown name.
                String stateName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.STATE");
                intent.getIntExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                // Preparing a track: the title is taken from the service, the pause button is
                // shown, blinking stops, and the elapsed time is zeroed for the new track.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    showPlayControls(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // Stopped: the title is cleared unless it already reads the no-track text, so that
                // message stays on screen.
                case Stopped:
                    resetProgress();
                    showPlayControls(false);
                    stopBlink();
                    // statusText mirrors the title view, so comparing it with the no_track string
                    // tells whether the label already shows that text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing: updateControls rereads duration and position from the service and posts
                // progressRunnable, which keeps the seek bar moving once a second.
                case Playing:
                    updateControls();
                    showPlayControls(true);
                    stopBlink();
                    break;

                // Paused: showPlayControls(false) brings back the play button, and the elapsed
                // time starts blinking until playback resumes or stops.
                case Paused:
                    showPlayControls(false);
                    startBlink();
                    break;

                default:
                    break;
                }
                // Every state change redraws all rows so the per-track status marks follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.POSITION_CHANGED".equals(s))
            {
                // A POSITION_CHANGED without the SEEK_POSITION extra moves the bar and the label
                // to 0.
                if (seekBar != null)
                {
                    int i = intent.getIntExtra("com.teldeto.Irinarimescelmaibundj.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
                return;
            }
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String nowPlayingText = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. Otherwise, while the service is
                // Stopped and the label does not already read no-track, the text is blanked.
                // Example: "Song A" arrives while stopped with "Song B" shown, and the label
                // becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
                return;
            }
            // Of the last two actions, only ERROR acts here. Its message, when present, replaces
            // the title. TRACK_CHANGED passes through with no effect.
            if (!"com.teldeto.Irinarimescelmaibundj.broadcast.TRACK_CHANGED".equals(s) && "com.teldeto.Irinarimescelmaibundj.broadcast.ERROR".equals(s))
            {
                String message = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // flag says whether the newly arrived playlist may be pushed into the playback service
            // and its error count reset.
            boolean flag = true;
            if ("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                // flag becomes false when no service is bound, or when the service holds a
                // different non-null playlist. Loading this screen's list therefore never replaces
                // another screen's playback. A service with no playlist or a matching one keeps
                // flag true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist))
                    flag = false;
                // Modes are reread from preferences and set on the arriving playlist, so the
                // user's last choice wins over whatever the saved file held.
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                Playlist.ShuffleMode shufflemode = loadShuffleMode();
                // The manager passes the playlist through its static getter, not through the
                // intent. A null result leaves currentPlaylist unchanged.
                Playlist loadedPlaylist = Audio368659_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatmode;
                    currentPlaylist.shuffleMode = shufflemode;
                    // syncServicePlaylist runs before the list is redrawn, so the new playlist
                    // already carries the service's current index and playback state when the rows
                    // are bound.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist is written back at once, now carrying the preference
                    // modes and any index copied from the service.
                    savePlaylistFile();
                    // flag can only be true with audioService non-null, so the calls below cannot
                    // hit a null service.
                    if (flag)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    // The blink is restored for a pause that began before this activity received
                    // the playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlink();
                }
                return;
            }
            if ("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // When the manager reports that the file could not be used, the playlist is
                // rebuilt from the resource arrays. A PLAYLIST_EXPANDED broadcast follows when
                // that succeeds.
                expandPlaylist();
                return;
            }
            if ("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                // Same checks as the loaded branch, without saving here. expandPlaylist already
                // asks the manager to save after expanding, and updateControls is not rerun.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist))
                    flag = false;
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                Playlist.ShuffleMode shufflemode = loadShuffleMode();
                Playlist expandedPlaylist = Audio368659_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatmode;
                    currentPlaylist.shuffleMode = shufflemode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    if (flag)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh animation stops even when the manager hands back no playlist, so the
                // spinner cannot stay up after an expand finishes.
                stopRefreshAnimation();
                return;
            }
            if (!"com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.ERROR".equals(s))
            {
                // Only an ERROR broadcast with a STATUS extra reaches this switch. A missing
                // status does nothing, and a name that is not a PlaylistStatus constant makes
                // valueOf throw.
                String statusName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only ERROR_EXPANDING acts, by stopping the refresh animation that
                    // expandPlaylist started. Save and load errors leave the screen as it is.
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!"com.teldeto.Irinarimescelmaibundj.SetRingtoneService.RINGTONE_SET".equals(s))
                "com.teldeto.Irinarimescelmaibundj.SetRingtoneService.ERROR".equals(s);
        }

        public SetRingtoneReceiver()
        {
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * One static instance is shared by every Audio368659, and isParentReachable asks it about this
     * activity.
     */
    private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();
    private int toolbarSwatch;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView. It is saved in onSaveInstanceState,
     * restored in onCreate, and applied by onPrepareDialog after layout.
     */
    int scrollY;
    /**
     * The six track-info strings are filled by fillTrackInfo and read by onPrepareDialog. Each
     * empty one hides its section of the dialog. All six survive recreation through the bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info lookup is in progress. While it is non-null, onSaveInstanceState saves
     * it, and a recreated activity treats the info dialog as pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URL equal to this value skips the stream lookup and shows empty info. It
     * survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays allow expansion. It selects the manager's load, expand and
     * save path in onCreate, onRestart and onStop over building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or the service connection to start track 0. onCreate clears it, and each
     * consumer resets it after use.
     */
    private boolean startFromFirst;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * starts it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * it survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. Loads and expands replace it, and on connection it is replaced by the
     * service's own instance when the two match.
     */
    private Playlist currentPlaylist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A label id, -1 until onCreate takes the default from AppLabels. Share text uses it when no
     * track text is available.
     */
    int fallbackTitleId;
    /**
     * pendingToneType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex hold a tone
     * request across the write-settings screen and the storage permission prompt. Both hold -1
     * when nothing is pending.
     */
    private int pendingToneType;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    /**
     * iconColor tints the main controls and the active shuffle or repeat icon. indicatorColor
     * tints the inactive ones. applyTheme sets both.
     */
    private int iconColor;
    private int indicatorColor;
    /**
     * serviceBound is set when the connection arrives, and bindingPending when bindService is
     * called. onStart binds only while both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private boolean showShareAction;
    /**
     * Alternates on each blink tick to switch the elapsed time between visible and invisible.
     */
    private boolean blinkState;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, which the
     * dialogs and views require.
     */
    private final Handler handler;
    /**
     * The display rotation read in onCreate, -1 until then.
     */
    private int displayRotation;
    /**
     * A track index from the launching intent's AutoPlayTrack extra, -1 for none. The service
     * connection or refreshList plays it once and then resets it.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressRunnable;

    public Audio368659()
    {
        // -1 marks an id, tone request or rotation as not yet set.
        fallbackTitleId = -1;
        pendingToneType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        iconColor = 0xdfffffff;
        indicatorColor = 0xdfffffff;
        serviceBound = false;
        bindingPending = false;
        showRingtoneItem = true;
        showNotificationItem = true;
        showAlarmItem = true;
        showShareItem = true;
        showShareAction = true;
        blinkState = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder must be a ServiceBinder. Its reference can yield null, and the steps
                // below check audioService before using it.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                serviceBound = true;
                updateControls();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    startBlink();
                // If the service already holds a non-empty playlist that matches this one, the
                // activity adopts the service's instance so both share one object with its
                // position. If the service's playlist is missing or empty, this one is pushed in.
                // A different playlist in the service is left untouched.
                if (currentPlaylist != null && audioService != null)
                {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0)
                    {
                        // The adapter is rebound to the adopted instance so rows show the
                        // service's current track.
                        if (currentPlaylist.matches(playlist))
                        {
                            currentPlaylist = playlist;
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(playlist);
                        }
                    } else
                    {
                        // Auto-start is switched off so pushing the playlist alone does not begin
                        // playback.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                    }
                    // A pending AutoPlayTrack from the intent wins over startFromFirst. Both are
                    // cleared so the request plays once. Unlike refreshList, this path plays
                    // regardless of the player's state.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startFromFirst = false;
                    } else
                    if (startFromFirst)
                    {
                        playTrack(0);
                        startFromFirst = false;
                    }
                }
                // Mode icons are refreshed here because loadRepeatMode and loadShuffleMode can
                // fall back to the service's modes.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // Both calls below go to the service just obtained, and the sync task is started
                // only after both have returned.
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheBound = true;
                // The service is switched to the audio_cache.dat file first, and this screen's own
                // Audio368659_cache.dat is then loaded and merged.
                cacheService.changeCacheFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio368659_cache.dat");
                // Reconciles the cache entries of the playlist's tracks; onStop cancels it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio368659.this;
                cacheSyncTask.execute(new Object[0]);
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the bound flag and cacheApi are cleared. cacheService keeps its last
                // reference.
                cacheBound = false;
                cacheApi = null;
            }

        };
        // Blinks the elapsed time while playback is paused.
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    TextView textview = currentTimeView;
                    int i;
                    // Each tick swaps between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
                    // label's space, so the surrounding controls do not shift while it blinks.
                    if (blinkState)
                        i = 0;
                    else
                        i = 4;
                    textview.setVisibility(i);
                    blinkState = !blinkState;
                }
            }

        });
        progressRunnable = new Runnable() {

            @Override
            public final void run()
            {
                if (audioService != null && seekBar != null)
                {
                    int i = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The elapsed label then shows
                    // 0:00.
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while playing. A pause or
                    // stop ends the chain until updateControls posts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }

        };
    }

    private String getListeningText(AudioItem audioitem)
    {
        // Returns listening_to formatted with a track description. A null item, or one with
        // neither title nor URL, formats it with an empty string.
        String s = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)". With no album, artist or year the title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String label = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasAlbum)
                    {
                        label = (new StringBuilder()).append(label).append(album).toString();
                        if (hasArtist)
                            label = (new StringBuilder()).append(label).append(", ").append(artist).toString();
                        if (hasYear)
                            label = (new StringBuilder()).append(label).append(", ").append(year).toString();
                    } else
                    if (hasArtist)
                    {
                        label = (new StringBuilder()).append(label).append(artist).toString();
                        if (hasYear)
                            label = (new StringBuilder()).append(label).append(", ").append(year).toString();
                    } else
                    if (hasYear)
                    {
                        label = (new StringBuilder()).append(label).append(year).toString();
                    }
                    title = (new StringBuilder()).append(label).append(")").toString();
                }
                // Remote items also carry their URL after a space, e.g. "Song (Band, 1999) "
                // followed by the item's url.
                if (audioitem.isRemote())
                    s = (new StringBuilder()).append(title.length() > 0 ? title + " " : title).append(audioitem.url).toString();
                else
                    s = title;
            } else
            {
                // Without a title, the URL alone describes the item.
                String url = audioitem.url;
                if (url != null && url.length() > 0)
                    s = audioitem.url;
            }
        }
        // The built text fills the listening_to resource template.
        return getString(R.string.listening_to, s);
    }

    private void requestToneAccess(int i, int j)
    {
        // Stored first so the dialog listeners and onRequestPermissionsResult can find the request
        // again after the asynchronous prompts.
        pendingToneType = i;
        pendingTrackIndex = j;
        // Any result but PERMISSION_GRANTED starts the permission flow instead of setting the tone.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises a rationale, a confirm dialog explains the request before the
            // system prompt appears. Otherwise the system prompt is shown straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        // -1 and -2 are DialogInterface's positive and negative buttons. Only OK
                        // goes on to the system prompt, and any other button drops the pending
                        // request.
                        switch (k)
                        {
                        case -2: 
                        default:
                            pendingToneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case -1: 
                            // The request code is the tone type, so onRequestPermissionsResult can
                            // map 1, 2 or 3 back to the RingtoneManager type.
                            ActivityCompat.requestPermissions(Audio368659.this, (new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }), pendingToneType);
                            break;
                        }
                    }

                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingToneType = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showConfirmDialog(message, onclicklistener, oncancellistener);
                return;
            } else
            {
                // Returns without clearing the pending fields, which onRequestPermissionsResult
                // needs for the track index.
                ActivityCompat.requestPermissions(this, (new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }), i);
                return;
            }
        }
        // The permission is already granted. The menu's tone type is mapped to the RingtoneManager
        // type: 1 and 2 stay the same, and 3 (alarm) becomes TYPE_ALARM.
        switch (i)
        {
        case 1:
            setAsTone(j, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsTone(j, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsTone(j, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // Cleared after setAsTone so a later permission result cannot replay this request.
        pendingToneType = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylistFile(long l)
    {
        // The manager service loads Audio368659_playlist.json and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.action.LOAD", null, this, Audio368659_PlaylistManager.class);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", "Audio368659_playlist.json");
        // Maximum accepted age of the saved file in milliseconds. Callers pass 86400000 (24 × 60 ×
        // 60 × 1000, one day) or 0.
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem audioitem, AudioTrackInfo audiotrackinfo)
    {
        String s;
        // Compared by reference against AudioTrackInfo.empty(). A nonzero status value picks the
        // online status string.
        if (audiotrackinfo != null && audiotrackinfo != AudioTrackInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: an item titled "Radio X" whose stream reports "Song" gets the title "Radio
            // X", two line breaks, then "Song".
            if (audiotrackinfo.getSongTitle().length() > 0)
                trackTitle = (new StringBuilder()).append(audioitem.title).append(newline).append(newline).append(audiotrackinfo.getSongTitle()).toString();
            else
                trackTitle = audioitem.title;
            // Builds one line each for online status, current and unique listeners, peak, maximum
            // and bitrate, joined by the platform line separator.
            s = (new StringBuilder())
                    .append(getString(audiotrackinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(audiotrackinfo.currentListeners), Integer.valueOf(audiotrackinfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(audiotrackinfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(audiotrackinfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(audiotrackinfo.bitrate))).toString();
        } else
        {
            trackTitle = audioitem.title;
            s = "";
        }
        trackShoutcast = s;
        // Artist, album and year are always cleared, so the info dialog never shows those sections
        // for this screen.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioitem.description;
    }

    void showTrackInfo(final AudioItem audioitem, final AudioTrackInfo audiotrackinfo)
    {
        // Cleared first, so onSaveInstanceState stops saving a pending lookup once its result has
        // arrived.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            // The listener may call this from a lookup task. Posting moves the dialog work onto
            // the handler's thread.
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // Drops the cached progress dialog, fills the fields, and opens the info
                    // dialog scrolled to the top.
                    removeDialog(3);
                    fillTrackInfo(audioitem, audiotrackinfo);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioitem.url);
                }

            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        // A missing shuffle button is skipped. The icon tint shows the mode: indicatorColor when
        // sequential, iconColor when shuffling.
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            int i;
            switch (shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                i = indicatorColor;
                break;

            case SHUFFLE:
                // SHUFFLE keeps the current drawable and changes only the tint.
                i = iconColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if (currentPlaylist != null)
        {
            // The activity's playlist is reshuffled at once when SHUFFLE is chosen. The sequential
            // choice only records the mode.
            currentPlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            // The service's playlist is shuffled separately only when isSameContent reports a
            // difference from currentPlaylist, or when there is no currentPlaylist.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !playlist.isSameContent(currentPlaylist)))
                playlist.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getActivityPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                // Saved under PLAYLIST_MODE. commit writes synchronously, so the next
                // loadShuffleMode reads the new value.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        // Toolbar clicks pass a message and show it. The options menu passes null and stays
        // silent.
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        // OFF uses the plain icon in indicatorColor, ONE_TRACK the repeat-one icon in iconColor,
        // and ALL_TRACKS the plain icon in iconColor.
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            int i;
            switch (repeatmode)
            {
            // A missing repeat view is skipped. Each case picks the drawable and tint, and the
            // final setColorFilter applies the tint.
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                i = indicatorColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                i = iconColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                i = iconColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        // The mode goes to the service, the playlist, the icon and preferences in turn, so
        // playback and a later reload agree.
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getActivityPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                // Saved under REPEAT_MODE with a synchronous commit, which loadRepeatMode reads
                // back.
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * One click listener serves both buttons. It tells them apart by the which argument, positive
     * (-1) or negative (-2).
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    private void showPlayControls(boolean flag)
    {
        boolean showPause;
        // The pause button shows only when flag is set and the service holds this playlist.
        // Playback of another playlist leaves the play button here.
        if (flag && isPlayingCurrentPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            int j;
            // 8 is GONE and 0 is VISIBLE, so exactly one of play and pause is shown at a time.
            if (showPause)
                j = 8;
            else
                j = 0;
            playButton.setVisibility(j);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            int i;
            if (showPause)
                i = 0;
            else
                i = 8;
            pauseButton.setVisibility(i);
        }
    }

    private boolean isCachedFileAvailable(String s)
    {
        // Example: an empty or null path returns false without touching the disk. A non-empty one
        // is resolved through cacheService.getFilePath and checked for existence.
        return cacheService != null && s != null && s.length() > 0 && (new File(cacheService.getFilePath(s))).exists();
    }

    private boolean differsFromLastBad(String s)
    {
        // A null URL counts as not differing.
        if (s == null || s.equals(lastBadHtml))
        {
            return false;
        } else
        {
            return true;
        }
    }

    private void requestWriteSettings(int i, int j)
    {
        // The request is stored so onActivityResult can resume it after the system settings screen
        // returns.
        pendingToneType = i;
        pendingTrackIndex = j;
        String s = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                // OK opens the write-settings screen for this package with request code 50. Cancel
                // or any other button drops the pending request.
                switch (k)
                {
                case -2: 
                default:
                    pendingToneType = -1;
                    pendingTrackIndex = -1;
                    break;

                case -1: 
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.teldeto.Irinarimescelmaibundj"));
                    startActivityForResult(intent, 50);
                    break;
                }
            }

        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingToneType = -1;
                pendingTrackIndex = -1;
            }

        };
        showConfirmDialog(s, onclicklistener, oncancellistener);
    }

    private void syncServicePlaylist(Playlist playlist)
    {
        // Pushes the playlist into the service and carries over the service's current track when
        // the two playlists match. A service playlist that does not match causes a return without
        // pushing.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.init();
                // When the service already holds exactly currentPlaylist, no index work is needed.
                // Only the playback state is copied below.
                if (!servicePlaylist.isIdentical(currentPlaylist))
                {
                    if (!servicePlaylist.matches(playlist))
                        return;
                    // Example: the service's index 3 holds its current item, so index 3 is applied
                    // to the new playlist. If its index is -1 or holds another track, the current
                    // item is searched in the new playlist, by item first and then by URL, e.g.
                    // found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            index = playlist.indexOf(audioitem);
                            if (index == -1)
                                index = playlist.indexOfUrl(audioitem.url);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index outside the new playlist, or -1 when nothing was found, leaves the
                    // playlist's own index in place.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The service's player state is copied so rows can show paused or playing marks.
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist yet, which hands it this one directly.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            // One Toast is reused, so rapid messages replace each other instead of queuing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void applyTheme(int i)
    {
        // -1 means no color was supplied: the toolbar theme's foreground is used. Without a
        // toolbar theme, iconColor keeps its current value.
        if (i == -1)
        {
            int j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (j != 0)
            {
                i = ThemeUtils.toolbarForeground(ThemeUtils.wrap(this, j));
                iconColor = i;
            }
        } else
        {
            iconColor = i;
        }
        // indicatorColor starts equal to iconColor and becomes the theme's secondary foreground
        // when a toolbar theme exists.
        indicatorColor = iconColor;
        // The toolbar theme is looked up again here because the first lookup runs only when no
        // color was supplied.
        int k = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (k != 0)
            indicatorColor = ThemeUtils.toolbarSecondaryForeground(ThemeUtils.wrap(this, k), iconColor);
        // Main controls and time labels get iconColor. Shuffle and repeat start in indicatorColor
        // until their update methods recolor the active mode.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null)
            titleLabel.setTextColor(iconColor);
        TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
        if (currentTimeLabel != null)
            currentTimeLabel.setTextColor(iconColor);
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
        if (totalTimeLabel != null)
            totalTimeLabel.setTextColor(iconColor);
    }

    /**
     * toneType is one of the RingtoneManager TYPE_ constants. The checks run in order:
     * storage mounted, playlist present, valid item, source not live, and a phone for ringtones.
     * Each failure shows a long toast and stops. SetRingtoneService does the
     * actual work.
     */
    private void setAsTone(int trackIndex, int toneType)
    {
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(toneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem = null;
        if (currentPlaylist.isValidIndex(trackIndex))
            audioitem = currentPlaylist.getItem(trackIndex);
        if (audioitem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioitem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(toneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone() && toneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist's asset folder and the RingtoneManager type are handed to
        // SetRingtoneService, which reports back by broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.RINGTONE_TYPE", toneType);
        startService(intent);
    }

    private void setTotalTimeText(String s)
    {
        // The view is looked up on first use. onStop does not clear this field.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void playTrack(int i)
    {
        // The index is set first, so the playlist pushed to the service below already points at
        // the chosen track.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(i);
        AudioItem audioitem = null;
        // The item is read from the adapter. Without an item or a service, only the playlist index
        // moves and nothing plays.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            audioitem = (AudioItem)adapter.getItem(i);
        // Auto-start is switched off before the play intent, so the pushed playlist does not begin
        // on its own.
        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            // The play action and class come from the service instance. TRACK_INDEX tells it which
            // track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TRACK_INDEX", i);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;
            // Without a connection, the same intent binds the service. The controls are updated
            // when onServiceConnected runs.
            if (!serviceBound)
            {
                bindingPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int i)
    {
        int s;
        switch (i)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

        case RingtoneManager.TYPE_RINGTONE:
            s = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            s = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            s = R.string.alarm_sound;
            break;
        }
        return getString(s);
    }

    private void setTrackTitle(String s)
    {
        // statusText always mirrors the label, even when the view is missing. It is saved and
        // restored with the activity.
        statusText = s;
        // Looked up lazily. playTrack and onStop clear it to force a fresh lookup.
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    private void expandPlaylist()
    {
        // Uses the application context, and starts the manager to build tracks from the resource
        // arrays. The result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368659_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.storageKey = "Audio368659/playlist_835610_702461_368659";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = loadShuffleMode();
        playlistexpander.repeatMode = loadRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        // The expander's playlist is handed to the manager through its static setter before the
        // service starts, carrying the storage key and saved modes.
        Audio368659_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        // The four resource arrays give the track files, titles, descriptions and types.
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368659_track_files);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368659_track_titles);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368659_track_descriptions);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368659_track_types);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", "Audio368659_playlist.json");
        // Asks the manager to write the file itself once expansion finishes, so the expanded
        // branch of the receiver does not save.
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates or updates the adapter, scrolls to the saved first row, and then serves any pending
     * autoplay request. The request is served when the service is stopped, or when it is paused on
     * another playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio368659));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }
        // The scroll row lives in this activity's own preferences, while modes live in the shared
        // AudioActivity file.
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if (currentPlaylist != null && audioService != null)
        {
            // Autoplay from the intent is checked before startFromFirst. autoPlayTrack is reset
            // whether or not it played.
            if (autoPlayTrack >= 0)
            {
                boolean currentPlaylistPlaying = currentPlaylist.matches(audioService.getPlaylist());
                // Example: the service is stopped, or paused on another playlist, so the track
                // starts. If it is paused on this playlist, the user's paused spot is kept and
                // nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylistPlaying)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Returns before the reset, which is harmless because startFromFirst is already
                // false on this path.
                if (!startFromFirst)
                    return;
                boolean currentPlaylistPlaying = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylistPlaying)
                    playTrack(0);
            }
            // Cleared after either branch so a later refresh does not restart playback.
            startFromFirst = false;
        }
    }

    private SharedPreferences getActivityPrefs()
    {
        // Shuffle and repeat choices are stored in this file under PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.teldeto.Irinarimescelmaibundj.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences sharedpreferences = getActivityPrefs();
        Playlist.RepeatMode repeatmode = null;
        // The default is OFF. A stored name that is not a RepeatMode constant makes valueOf throw.
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // The fallback chain (playlist, then service, then OFF) applies only when no preferences
        // object was returned.
        if (repeatmode == null)
            if (currentPlaylist != null)
                repeatmode = currentPlaylist.repeatMode;
            else
            if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Same pattern as loadRepeatMode, with PLAYLIST_MODE and the default SEQUENTIAL.
        SharedPreferences sharedpreferences = getActivityPrefs();
        Playlist.ShuffleMode shufflemode = null;
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        // The fallback is taken only without preferences. It goes from the playlist to the
        // service, then to SEQUENTIAL.
        if (shufflemode == null)
            if (currentPlaylist != null)
                shufflemode = currentPlaylist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, which refreshList scrolls back to.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no row fully visible) is stored as 0, the top of the list.
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    // Also stores the playlist's playback state name and current index under
                    // playerState and currentTrack.
                    editor.putInt("listIndex", i);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService != null && currentPlaylist != null)
        {
            // matches compares this playlist with the service's, which may be null. Without a
            // service or playlist the answer is false.
            if (currentPlaylist.matches(audioService.getPlaylist()))
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23, changing system tones needs the user's write-settings grant. Earlier
        // versions grant it with the install.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // Any phone type but PHONE_TYPE_NONE counts as a phone. The ringtone option and ringtone
        // setting depend on this.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows its progress display. It needs the menu
        // item to exist.
        if (refreshItem != null)
        {
            MenuItem menuitem = refreshItem;
            android.support.v4.view.MenuItemCompat.expandActionView(menuitem);
            startProgressWhenReady = false;
            return;
        } else
        {
            // Without the menu yet, the request is remembered for onCreateOptionsMenu.
            startProgressWhenReady = true;
            return;
        }
    }

    private void resetProgress()
    {
        // Re-found here because onStop clears seekBar.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItem menuitem = refreshItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(menuitem);
        }
        // Also drops any deferred start, so a menu created later does not start an animation that
        // already finished.
        startProgressWhenReady = false;
    }

    void updateControls()
    {
        // Looked up on every call because onStop clears the field. A layout without a seek bar
        // skips all control updates.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // When bound and playing this playlist, the bar is enabled and filled from the service.
        // Otherwise every control is reset to the idle state below.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing meaningful is shown, so an error message
                // or a broadcast title is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getCurrentPosition();
                String s;
                // -1 from getCurrentPosition means no position, shown as 0:00.
                if (i != -1)
                {
                    seekBar.setProgress(i);
                    s = TimeFormatter.format(i);
                } else
                {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTimeText(s);
                int j = audioService.getDuration();
                setTotalTimeText(j != -1 ? TimeFormatter.format(j) : "0:00");
                // Each call that finds the player playing posts progressRunnable one second later.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            } else
            {
                seekBar.setProgress(0);
            }
            // The listener is set on each call. It acts only on the user's own drags.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekbar, int k, boolean flag)
                {
                    // flag is true only for user-driven changes. The once-a-second setProgress
                    // calls therefore never seek the player back.
                    if (flag && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(k);
                        setCurrentTimeText(TimeFormatter.format(k));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar)
                {
                }

            });
            // The play or pause button follows the current state.
            showPlayControls(audioService.isPlaying());
            return;
        }
        // Idle state: bar disabled and zeroed, times 0:00, no-track title, no blinking, and all
        // rows redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        showPlayControls(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // recyclerView is used without a null check, so updateControls relies on onCreate having
        // found the list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.action.SAVE", null, this, Audio368659_PlaylistManager.class);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", "Audio368659_playlist.json");
        // The manager reads the playlist through its static setter, not from the intent.
        Audio368659_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void startBlink()
    {
        // Starts the timer that alternates the elapsed label's visibility.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlink()
    {
        // Does nothing until currentTimeView has been looked up. Otherwise it forces the label
        // visible, so a stop in mid-blink cannot leave it hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons()
    {
        // Both icons follow the saved preferences, not the playlist fields.
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onTrackSelected(int i)
    {
        // A negative index is ignored.
        if (i < 0)
        {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void buildTrackContextMenu(ContextMenu contextmenu, int i)
    {
        // An invalid index or a missing playlist adds no entries at all.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(i))
            return;
        AudioItem audioitem = currentPlaylist.getItem(i);
        if (audioitem != null)
        {
            contextmenu.setHeaderTitle(audioitem.title);
            // Group id names the action and item id the track index: 6 info, 11 download and play,
            // 12 download, 13 cancel, 14 play, 16 pause, 17 stop, 18 from start, 19 remove, 1
            // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the
            // group.
            contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            // Download, cache and playback entries, each shown only where its handler can act.
            if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
            {
                contextmenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                contextmenu.add(12, i, 0, R.string.audio_context_menu_download);
            }
            // Without the cache service, the status counts as NONE, so no cancel entry appears.
            CacheItem.Status status = cacheService != null ? cacheService.getCacheItem(audioitem.url).status : CacheItem.Status.NONE;
            // Cancel appears only while the download is queued or running.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                contextmenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
            if (audioService != null)
                contextmenu.add(14, i, 0, R.string.audio_context_menu_play);
            // Pause, stop and play-from-start appear only for the track the service is on in this
            // playlist.
            if (isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(i))
            {
                contextmenu.add(16, i, 0, R.string.audio_context_menu_pause);
                contextmenu.add(17, i, 0, R.string.audio_context_menu_stop);
                contextmenu.add(18, i, 0, R.string.audio_context_menu_play_from_start);
            }
            // Removal appears only when the cache service reports the URL as cached.
            if (cacheService != null && cacheService.isInCache(audioitem.url))
                contextmenu.add(19, i, 0, R.string.audio_context_menu_remove_download);
        } else
        {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Tone and share entries are added even when the row's item is missing. The ringtone entry
        // also needs a phone.
        if (showRingtoneItem && hasPhone())
            contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        if (showNotificationItem)
            contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmItem)
            contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareItem)
            contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio368659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared reachability helper with the "material" key.
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // Code 50 comes from requestWriteSettings. If writing is now allowed and a request is
        // pending, it continues into the storage permission step. Otherwise the request is
        // dropped.
        if (i == 50)
            if (canWriteSettings())
            {
                if (pendingToneType != -1 && pendingTrackIndex != -1)
                    requestToneAccess(pendingToneType, pendingTrackIndex);
            } else
            {
                pendingToneType = -1;
                pendingTrackIndex = -1;
            }
        // super runs for every request code, including 50.
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int i = view.getId();
        // Play pushes the playlist into the service and starts its current index, or 0 without a
        // playlist.
        if (i == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                // getCurrentIndex can be -1 for a playlist with no current track. That value is
                // passed on as TRACK_INDEX unchanged.
                if (currentPlaylist != null)
                    trackIndex = currentPlaylist.getCurrentIndex();
                else
                    trackIndex = 0;
                playIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TRACK_INDEX", trackIndex);
                // PLAYER_TYPE 0 is sent with every play request from this screen.
                playIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (i == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else
        if (i == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else
        if (i == R.id.prev)
        {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the list's index moves and nothing plays.
            if (isPlayingCurrentPlaylist())
            {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
                return;
            }
            // Example: with nothing playing, prev moves currentPlaylist to the previous index and
            // redraws the rows.
            if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (i == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (currentPlaylist != null)
            {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (i == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows the
            // matching toast.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (i == R.id.indicator_repeat)
        {
            // Each click cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows the matching toast.
            switch (loadRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // -1 means the item carries no track index, so handling passes to super.
        if (i == -1)
            return super.onContextItemSelected(menuitem);
        // The group chooses the action, as assigned in buildTrackContextMenu.
        int j = menuitem.getGroupId();
        // Info: the item is stored and progress dialog 3 opens. onPrepareDialog then starts the
        // lookup that fits the source.
        if (j == 6)
        {
            if (currentPlaylist != null)
            {
                AudioItem audioitem = currentPlaylist.getItem(i);
                if (audioitem != null)
                {
                    audioitem.type.isLiveStream();
                    trackInfoItem = audioitem;
                    // showDialog(3) triggers onPrepareDialog, which reads trackInfoItem to choose
                    // the lookup.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (j)
        {
        // Tone entries first need write-settings (requestWriteSettings), then storage permission
        // (requestToneAccess), and only then setAsTone. Each step resumes the next through the
        // pending fields.
        case 1:
            if (showRingtoneItem)
                if (canWriteSettings())
                    requestToneAccess(1, i);
                else
                    requestWriteSettings(1, i);
            return true;

        case 2:
            if (showNotificationItem)
                if (canWriteSettings())
                    requestToneAccess(2, i);
                else
                    requestWriteSettings(2, i);
            return true;

        case 3:
            if (showAlarmItem)
                if (canWriteSettings())
                    requestToneAccess(3, i);
                else
                    requestWriteSettings(3, i);
            return true;

        case 4:
            if (showShareItem)
            {
                // Shares the track's listening text as plain text, or the app label when that text
                // is empty.
                Intent shareIntent = null;
                if (currentPlaylist != null)
                {
                    AudioItem shareItem = currentPlaylist.getItem(i);
                    if (shareItem != null)
                    {
                        String listeningTo = getListeningText(shareItem);
                        // The empty check falls back to the app label from fallbackTitleId.
                        if (listeningTo.length() == 0)
                            listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            return true;

        case 11:
            if (currentPlaylist != null)
            {
                AudioItem downloadItem = currentPlaylist.getItem(i);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                {
                    // Each PendingIntent gets its own UniqueIds request code. Android matches
                    // PendingIntents by intent and request code, not extras, so distinct codes
                    // keep the play and reload intents, and earlier ones, from replacing each
                    // other.
                    int requestCode = UniqueIds.next();
                    Playlist playlist = currentPlaylist;
                    String title = downloadItem.title;
                    // The play intent is fired later by the cache service once the download
                    // completes. It carries the track index, playlist id, manager prefix, title
                    // and a reload intent.
                    Intent playIntent = new Intent("com.teldeto.Irinarimescelmaibundj.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        playIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYLIST_ID", playlist.id);
                    // The manager prefix is sent along with the play request, and the playlist id
                    // is added only when there is a playlist.
                    playIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYLIST_MANAGER_PREFIX", Audio368659_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TITLE", title);
                    // Wrapped so the service can reload Audio368659_playlist.json on its own
                    // before playing.
                    Intent loadIntent = Audio368659_PlaylistManager.createLoadIntent(this, "Audio368659_playlist.json");
                    // The inner reload intent gets a fresh request code, separate from the play
                    // intent's.
                    playIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a PendingIntent the download is not started and an error toast is
                    // shown.
                    if (pendingintent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // When bound, the cache service queues the download directly. Otherwise a
                    // DOWNLOAD intent carries the same URL, the autoplay flag and the
                    // PendingIntent.
                    if (cacheService != null)
                    {
                        cacheService.download(downloadItem.url, false, true, pendingintent);
                    } else
                    {
                        Intent audioCacheIntent = new Intent("com.teldeto.Irinarimescelmaibundj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", downloadItem.url);
                        audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY", true);
                        audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY_INTENT", pendingintent);
                        startService(audioCacheIntent);
                    }
                    // break goes on to the shared ending after the switch, which returns true.
                    break;
                }
            }
            return true;

        case 12: // '\f'
            if (currentPlaylist != null)
            {
                AudioItem enqueueItem = currentPlaylist.getItem(i);
                if (enqueueItem != null && enqueueItem.isDownloadable() && !enqueueItem.type.isLiveStream())
                {
                    // Plain download: same checks, no autoplay, either through the bound service
                    // or through a DOWNLOAD intent.
                    if (cacheService != null)
                    {
                        cacheService.download(enqueueItem.url);
                        return true;
                    }
                    Intent audioCacheIntent = new Intent("com.teldeto.Irinarimescelmaibundj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", enqueueItem.url);
                    audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY", false);
                    startService(audioCacheIntent);
                    return true;
                }
            }
            return true;

        case 13: // '\r'
            // Cancel needs the bound cache service, since no intent path exists for it here.
            if (currentPlaylist != null && cacheService != null)
            {
                AudioItem cancelItem = currentPlaylist.getItem(i);
                if (cancelItem != null)
                {
                    cacheService.cancelDownload(cancelItem.url);
                    return true;
                }
            }
            return true;

        case 14:
        case 15:
            // Play and play-from-menu both go through playTrack, then reach the shared ending
            // after the switch.
            playTrack(i);
            break;

        case 16:
            // Pause and stop act only while this row is still the service's current track, so a
            // stale menu does nothing.
            if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i))
            {
                audioService.errorCount = 0;
                audioService.setAutoStart(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            return true;

        case 17:
            if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i))
            {
                audioService.errorCount = 0;
                audioService.setAutoStart(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            return true;

        case 18:
            if (audioService != null && currentPlaylist != null)
            {
                boolean refreshNeeded = false;
                // Play from start: on the current track the player seeks to 0. In every case the
                // saved progress for the track key is reset when the cache service is bound.
                if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setProgress(currentPlaylist.getTrackKey(i), 0);
                    refreshNeeded = true;
                } else
                if (cacheService != null)
                {
                    // For a track that is not playing, only its stored progress is reset to 0.
                    cacheService.setProgress(currentPlaylist.getTrackKey(i), 0);
                    refreshNeeded = true;
                }
                if (refreshNeeded)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;

        case 19:
            if (currentPlaylist != null)
            {
                // Removal goes through the bound cache service, or a DELETE intent to it when
                // unbound.
                AudioItem clearItem = currentPlaylist.getItem(i);
                if (clearItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteFromCache(clearItem.url);
                        return true;
                    }
                    Intent intent = new Intent("com.teldeto.Irinarimescelmaibundj.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", clearItem.url);
                    startService(intent);
                    return true;
                }
            }
            return true;

        default:
            // Unknown groups go to the base activity.
            return super.onContextItemSelected(menuitem);
        }
        // Reached only by the breaks of groups 11, 14 and 15.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Every receiver is registered and unregistered through this local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio368659_activity_title);
        // The player bar is inflated from the music_controls stub before its buttons are looked up
        // and wired.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The list is found once and uses a vertical LinearLayoutManager, which savePosition and
        // refreshList share.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only on first creation.
        if (fallbackTitleId == -1)
            fallbackTitleId = AppLabels.getDefaultId(this);
        boolean flag;
        // flag is true when the info dialog was open or a lookup was pending. In those cases the
        // file is loaded with age 0.
        if (bundle != null)
        {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A restored pending item makes the dialog count as pending, so onPrepareDialog can
            // restart its lookup.
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                flag = true;
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            scrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no autoplay request. The request is served once the list and service are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromFirst = false;
        // When the manager is not already loading, an expandable playlist is loaded from file and
        // any other is built from the resource arrays and shown at once. When it is loading, the
        // activity waits for its broadcast.
        if (!Audio368659_PlaylistManager.isLoading(this))
        {
            // canExpand checks the track types and files arrays.
            playlistExpandable = Playlist.canExpand(this, R.array.Audio368659_track_types, R.array.Audio368659_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms, one day, on a plain start. 0 when a track-info dialog is being
                // restored.
                loadPlaylistFile(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else
            {
                // The non-expandable playlist is built here, with the saved modes, and shown
                // through refreshList.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.storageKey = "Audio368659/playlist_835610_702461_368659";
                Playlist.PlaylistExpander tracksExpander = playlistexpander.withTracks(this, R.array.Audio368659_track_files, R.array.Audio368659_track_titles, R.array.Audio368659_track_descriptions, R.array.Audio368659_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                currentPlaylist = tracksExpander.build();
                refreshList();
            }
        } else
        {
            // A fresh start during a load still decides whether the refresh action exists. A
            // restored bundle already holds both flags.
            if (bundle == null)
            {
                needRefreshAction = Playlist.canExpand(this, R.array.Audio368659_track_types, R.array.Audio368659_track_files);
                playlistExpandable = needRefreshAction;
            }
            // A recreated activity resumes the spinner while the manager is still expanding.
            if (Audio368659_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the rotation in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 takes colors from the toolbar theme. onToolbarSwatchReady may recolor later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch (i)
        {
        case 2:
            // Dialog 2 is the info dialog. It is built once and filled by onPrepareDialog each
            // time it is shown, and OK or cancel clears showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        // Dialog 3 is the indeterminate wait dialog. Cancelling it cancels the running lookup and
        // removes the dialog so it is built fresh next time.
        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // With no task running, cancelling only closes the dialog and keeps
                    // trackInfoItem.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed entirely.
        if (showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A deferred animation request
        // starts as soon as the item is found.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The pending lookup is cancelled and references are dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Only the field is cleared here. Unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch (menuitem.getItemId())
        {
        // Always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
            break;

        // The scroll position is saved before re-expanding, so refreshList restores it when the
        // new playlist arrives.
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        // Repeat items act only with a playlist. Without one they pass to super.
        case R.id.repeat_mode_all:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.share:
            String listeningTo = "";
            // Share text comes from the service's now-playing text with the URL of a remote item,
            // else from the playlist's current item, else from the app label.
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    listeningTo = getString(R.string.listening_to, nowPlaying);
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isRemote())
                {
                    if (listeningTo.length() > 0)
                        listeningTo = (new StringBuilder()).append(listeningTo).append(" ").toString();
                    listeningTo = (new StringBuilder()).append(listeningTo).append(audioitem.url).toString();
                }
            } else
            if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            {
                listeningTo = getListeningText(currentPlaylist.getCurrentItem());
            }
            // Used when neither the service nor the playlist gives any text.
            if (listeningTo.length() == 0)
                listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            flag = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle items set the mode and still return false, so super.onOptionsItemSelected
            // also sees them.
            flag = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        if (!flag)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on each pause, so a later refreshList scrolls back to it.
        savePosition();
        // Any retained-instance mark from a configuration change ends here.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        // Each section is shown only when its text is non-empty. Empty sections are GONE, so they
        // take no space.
        if (i == 2)
        {
            // Dialog 2 is filled only while it is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                {
                    String s;
                    // An empty title shows the track_has_no_title text.
                    if (trackTitle != null && trackTitle.length() > 0)
                        s = trackTitle;
                    else
                        s = getString(R.string.track_has_no_title);
                    textview.setText(s);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description follow the same show-or-hide
                // pattern.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textview != null)
                    {
                        textview.setText(trackArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textview != null)
                        textview.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textview != null)
                    {
                        textview.setText(trackAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textview != null)
                        textview.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textview = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textview != null)
                    {
                        textview.setText(trackYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textview != null)
                        textview.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textview != null)
                    {
                        textview.setText(trackShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textview != null)
                        textview.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The stored scroll offset is applied in a post, after layout, because a
                        // ScrollView cannot scroll before its content is measured.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // Uses scrollY as it is when the post runs.
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, scrollY);
                                }

                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (i != 3)
            return;
        // Dialog 3 starts the lookup that fits the source: stream metadata for live sources, asset
        // info for bundled files, and remote track info for everything else.
        final AudioItem item = trackInfoItem;
        if (item != null)
        {
            // Live sources use the stream lookup. Other sources use asset info for bundled files
            // or remote info for the rest.
            if (item.type.isLiveStream())
            {
                // A URL equal to lastBadHtml skips the lookup and shows empty info at once.
                if (differsFromLastBad(item.url))
                {
                    trackInfoItem = item;
                    AudioDownloadListener listener = new AudioDownloadListener(this, item);
                    StreamInfoTask audiodownloadtask = new StreamInfoTask(listener);
                    trackInfoTask = audiodownloadtask;
                    audiodownloadtask.execute(new String[] {
                        item.url
                    });
                    return;
                }
                // Empty info still shows the item's title and description.
                showTrackInfo(item, AudioTrackInfo.empty());
                return;
            }
            trackInfoItem = item;
            AudioTrackInfoListener listener1 = new AudioTrackInfoListener(this, item);
            // Bundled files are opened from assets under the playlist folder.
            if (item.isAsset())
            {
                AssetTrackInfoTask assetinfotask = new AssetTrackInfoTask(listener1);
                trackInfoTask = assetinfotask;
                try
                {
                    String s = item.url;
                    // A wait dialog restored after a rotation comes before the playlist is loaded
                    // again; the screen's own asset folder serves until then.
                    String s1 = currentPlaylist != null ? currentPlaylist.folder : "Audio368659/playlist_835610_702461_368659";
                    // Example: folder "F" and url "a.mp3" give "F/a.mp3". An empty or null folder
                    // leaves "a.mp3".
                    String s2 = s1 != null && !"".equals(s1) ? (new StringBuilder()).append(s1).append("/").append(s).toString() : s;
                    assetinfotask.execute(new AssetFileDescriptor[] {
                        getAssets().openFd(s2)
                    });
                }
                catch (IOException ioexception)
                {
                    // A file that cannot be opened clears the pending state and posts
                    // AudioTrackInfoRunnable for the item instead of waiting.
                    ioexception.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (handler != null)
                        handler.post(new AudioTrackInfoRunnable(this, item));
                }
                return;
            }
            // Other non-live items use the remote lookup with the URL.
            RemoteTrackInfoTask streaminfotask = new RemoteTrackInfoTask(listener1);
            trackInfoTask = streaminfotask;
            streaminfotask.execute(new String[] {
                item.url
            });
            return;
        }
        // With no item stored, AudioErrorToastRunnable is posted.
        if (handler != null)
            handler.post(new AudioErrorToastRunnable(this));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int shuffleItemId;
                MenuItem shuffleItem;
                // The checked shuffle item follows the saved mode.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleItemId = R.id.shuffle_mode_off;
                else
                    shuffleItemId = R.id.shuffle_mode_on;
                shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                // Starts at the off item and switches for ONE_TRACK or ALL_TRACKS.
                int repeatItemId = R.id.repeat_mode_off;
                MenuItem repeatItem;
                switch (loadRepeatMode())
                {
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        // The request code is the tone type passed to requestPermissions. A denied or empty result
        // sets nothing. The pending request is cleared in every case.
        switch (i)
        {
        case 1:
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
                setAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
                setAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
                setAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            // Codes other than 1 to 3 go to the base activity. The pending fields are still
            // cleared afterwards.
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingToneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists resync with the manager on restart.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            // EXPANDED triggers a fresh expand, and SAVED a load accepting a file up to one day
            // old. Other statuses change nothing.
            PlaylistStatus playliststatus = Audio368659_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The keys here match those onCreate reads back.
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                scrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is reread from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action only when no binding exists or is pending. The connection
        // then syncs the playlist.
        if (!serviceBound && !bindingPending)
        {
            bindingPending = true;
            Intent intent = new Intent("com.teldeto.Irinarimescelmaibundj.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // it, so each start–stop pair keeps one registration.
        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
        // Runs before the service connects, so the controls first show the idle state until
        // onServiceConnected updates them.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio368659_PlaylistManager.isSaving(this))
            savePlaylistFile();
        // Cancelling makes the sync task's loop stop at its next track.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, so this
        // unbind is guarded by the two flags.
        if (serviceBound || bindingPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // Unbound on every stop, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // Ends any refresh spinner and drops a deferred start.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // -1 means no background color. The bar is recolored only with a real value.
        if (i != -1)
        {
            toolbarSwatch = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarSwatch);
            }
        }
        // j is the foreground color. -1 makes applyTheme use the toolbar theme.
        applyTheme(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout.
        setContentView(R.layout.audio_main);
    }
}
