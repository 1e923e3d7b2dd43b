/*
 * Drives a screen that lists one playlist's tracks and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks each track's download state. onStart binds
 * both services and registers three local broadcast receivers. onStop saves, unbinds, unregisters
 * and cancels the cache sync task. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio368675_PlaylistManager service, which returns it through a
 * static getter and a broadcast. Playback state reaches the screen through the receivers and a
 * one-second polling runnable, and the shared playlist, service and view fields tie these paths
 * together.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.Manifest;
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
 * Also serves as the click listener for the transport buttons and as the list adapter's selection
 * and context-menu listener. AudioListAdapter calls onTrackSelected and buildTrackContextMenu with
 * a row position, and that position is used as the playlist index throughout.
 */
public class Audio368675 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * onStart registers this receiver with the local broadcast manager for the player's five
     * actions, and onStop unregisters it. Each broadcast is dropped unless this screen's playlist
     * matches the one the service holds, so a service busy with another list leaves this UI
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This also drops broadcasts while audioService is still null, because
            // isCurrentPlaylistPlaying needs both a bound service and a playlist.
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.teldeto.Irinarimescelmaibundj.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.STATE");
                intent.getIntExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlayerState constant; a null
                // or unknown name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and resets the position to 0:00 before any
                    // POSITION_CHANGED arrives. updatePlayPauseButtons still shows play if the
                    // lists stop matching.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // seekBar may be null here after onStop cleared it, so it is looked up again
                    // before being reset. The title is blanked only when it is not the no-track
                    // text, so that placeholder stays visible after a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi rereads the duration, position and title from the service
                    // and starts progressUpdater while it is playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts blinkTimer, which flips the elapsed-time label on each tick.
                    // The next Preparing, Stopped or Playing state ends the blinking through
                    // stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rebinds every row so the adapter can redraw the current track's state.
                // recyclerView must already be set by onCreate for this to work.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position uses the same units as the seek bar's maximum, which refreshPlaybackUi
            // takes from getDuration. The bar and the elapsed-time label both follow it, and a
            // missing extra gives 0.
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.teldeto.Irinarimescelmaibundj.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // A missing or empty text becomes the no-track label. While the service is stopped, a
            // real text is replaced by an empty title unless the title is null or already shows
            // the no-track text, which matches the Stopped branch above.
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED is in the filter but needs no UI change here, because the
            // STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts carry the visible updates.
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Only a non-null ERROR_MESSAGE replaces the title. The play and pause buttons and the
            // seek bar keep their state until a later STATE_CHANGED.
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

                return;
            }
        }
    }

    /**
     * Runs on a background thread once per cache-service connection. It walks the playlist and
     * reconciles each cache entry with the files in storage and with what the service is playing.
     * The activity field must be set before execute, because doInBackground reads it immediately.
     * The Boolean result tells onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio368675 activity;

        @Override
        protected Object doInBackground(Object[] arg)
        {
            boolean refreshNeeded = false;

            // If either dependency is missing, there is nothing to reconcile, so the run reports
            // no change and the list is not redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(refreshNeeded);
            }

            // Both checks are sampled once per run. A storage or connectivity change during the
            // loop takes effect only on the next connection's run.
            boolean themeDownloadCriteriaMet = ConnectivityChecker.isStorageReady();
            boolean hotspotDownloadCriteriaMet = ConnectivityChecker.isDownloadAllowed();

            // With a bound player, the loop also compares each item with the service's current
            // track. The else branch further down does only the storage checks.
            if (activity.audioService != null) {
                boolean currentPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentlyPlayingTrack;
                // When the service holds another list, AudioItem.empty() is used as the current
                // track, so the matches test below compares against an empty item and not another
                // list's track.
                if (currentPlaylistPlaying) {
                    currentlyPlayingTrack = activity.audioService.getCurrentItem();
                } else {
                    currentlyPlayingTrack = AudioItem.empty();
                }

                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    // onStop cancels the task, and the cancellation is checked before each item. A
                    // cancelled run therefore stops between items, after finishing the update it
                    // was on.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem == null) {
                        continue;
                    }

                    // The item's url is the key for every cache lookup and update below.
                    String trackTitle = playlistItem.url;

                    boolean playlistItemCurrentlyPlaying = playlistItem.matches(currentlyPlayingTrack);

                    if (activity.audioCacheService.hasEntry(trackTitle)) {

                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackTitle);

                        // A persistent entry stays persistent only while storage is ready and its
                        // file exists in the cache folder. Otherwise persistence is dropped and
                        // the rows are marked for redrawing.
                        if (cacheItem.persistent) {
                            boolean bindableUriAvailable =
                                    themeDownloadCriteriaMet &&
                                            activity.fileExistsInCache(cacheItem.path);

                            if (! bindableUriAvailable) {
                                activity.audioCacheService.setPersistent(trackTitle, false);
                                refreshNeeded = true;
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean bindableUriAvailable =
                                    themeDownloadCriteriaMet &&
                                            activity.fileExistsInCache(cacheItem.path);

                            if (bindableUriAvailable) {
                                activity.audioCacheService.setPersistent(trackTitle, true);
                            } else {
                                activity.audioCacheService.setStatus(trackTitle,
                                        CacheItem.Status.NONE);
                            }
                            refreshNeeded = true;
                        }

                        CacheItem.Status cacheItemStatus = cacheItem.status;

                        // For queued items, download if we have a decent connection.
                        if (hotspotDownloadCriteriaMet && cacheItemStatus ==
                                CacheItem.Status.QUEUED) {
                            // Besides the connection check, the item must be downloadable and not
                            // a live stream before download(url) is called. Live streams stay
                            // QUEUED.
                            if (playlistItem.isDownloadable()) {
                                if (! playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.download
                                        (playlistItem.url);
                                }
                            }
                        } else if (cacheItemStatus == CacheItem.Status.PLAYING ||
                                cacheItemStatus == CacheItem.Status.STREAMING) {
                            // A PLAYING or STREAMING mark on an item the service is not playing
                            // becomes STOPPED. This leaves at most the service's current track
                            // marked as active in this list.
                            if (! currentPlaylistPlaying ||
                                    ! playlistItemCurrentlyPlaying) {
                                activity.audioCacheService.setStatus(trackTitle,
                                        CacheItem.Status.STOPPED);
                                refreshNeeded = true;
                            }
                        }
                    }

                    // Mark the currently playing item with the service's playback state.
                    if (currentPlaylistPlaying && playlistItemCurrentlyPlaying) {
                        CacheItem.Status newState;
                        // Streaming and local playback get different marks. A service that is
                        // neither playing nor paused leaves the mark as it is and moves on through
                        // continue, without setting refreshNeeded.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newState = CacheItem.Status.STREAMING;
                            } else {
                                newState = CacheItem.Status.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.Status.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.setStatus(trackTitle, newState);
                        refreshNeeded = true;
                    }
                }
            } else {
                // Without a player, only the persistence and DOWNLOADED checks run. PLAYING,
                // STREAMING and QUEUED marks are left as they are until a run with the service
                // bound.
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem == null) {
                        continue;
                    }

                    String trackTitle = playlistItem.url;

                    // Items with no cache entry are skipped before getCacheItem is called, the
                    // same as the hasEntry guard in the branch above.
                    if (activity.audioCacheService.hasEntry(trackTitle) == false) {
                        continue;
                    }

                    final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackTitle);
                    if (cacheItem.persistent) {
                        boolean bindableUriAvailable =
                                themeDownloadCriteriaMet &&
                                        activity.fileExistsInCache(cacheItem.path);

                        if (! bindableUriAvailable) {
                            activity.audioCacheService.setPersistent(trackTitle, false);
                            refreshNeeded = true;
                        }
                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                        boolean bindableUriAvailable =
                                themeDownloadCriteriaMet &&
                                        activity.fileExistsInCache(cacheItem.path);

                        if (bindableUriAvailable) {
                            activity.audioCacheService.setPersistent(trackTitle, true);
                        } else {
                            activity.audioCacheService.setStatus(trackTitle,
                                    CacheItem.Status.NONE);
                        }
                        refreshNeeded = true;
                    }
                }
            }

            // The result is boxed because this raw AsyncTask passes Object values from the
            // background thread to onPostExecute.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected void onPostExecute(Object refreshNeeded)
        {
            if (isCancelled()) {
                return;
            }
            // Only a run that was not cancelled and changed at least one entry redraws the list.
            // An adapter that is not yet set is skipped.
            if (((Boolean) refreshNeeded).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    /**
     * Receives the playlist manager service's replies. LOADED and EXPANDED both take the list from
     * Audio368675_PlaylistManager.getCurrentPlaylist, reapply the stored repeat and shuffle modes,
     * hand the list to the service and redraw. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Records whether the service was playing the old list before the playlist field
                // is replaced, because afterwards matches would compare against the new list. A
                // bound service with a null playlist counts as playing here.
                boolean playlistWasPlaying = audioService != null;
                if (playlistWasPlaying && audioService.getPlaylist() != null) {
                    playlistWasPlaying = audioService.getPlaylist().matches(playlist);
                }

                // The modes are read from preferences before the swap, so the user's stored choice
                // overrides whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio368675_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylistToService carries the service's current index and state over
                    // to the new object before refreshPlaylistView redraws the rows from it.
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list, with the reapplied modes, back to
                    // Audio368675_playlist.json through the manager's SAVE action.
                    savePlaylist();

                    // When the service was playing the old list, it is switched to the new one
                    // here. This covers the case where attachPlaylistToService returned early
                    // because the two lists no longer match.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi does not start blinkTimer, so a paused service on this
                    // list needs the blinking started here, as playerConnection also does.
                    if (audioService != null && isCurrentPlaylistPlaying() && ( audioService.getState()
                            == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            if ("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file exists, so the list is rebuilt from the resource arrays.
                // That request answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }

            // Performs the same swap as LOADED but does not save here, because expandPlaylist
            // already asks the manager to save after expanding. The refresh spinner is stopped
            // even when no playlist came back.
            if ("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistWasPlaying = audioService != null;
                if (playlistWasPlaying && audioService.getPlaylist() != null) {
                    playlistWasPlaying = audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio368675_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();

                return;
            }

            if ("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }

            // The STATUS extra must name a PlaylistStatus constant exactly. Only an expanding
            // failure changes the UI, by stopping the spinner that expandPlaylist started. Save
            // and load failures are silent.
            if ("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Registered for the ringtone service's two result actions. Both are consumed here with no UI
     * change, so any feedback must come from the service itself.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Builds the string "audio_event" by lower-casing the type name and adding a suffix. Example:
     * "Audio" becomes "audio" and then "audio_event".
     */
    private static String eventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the AudioService bind from onStart or playTrack. It takes the service from the
     * binder's reference and syncs the UI. It then reconciles the screen's list with the service's
     * list and consumes any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The reference can yield null. Everything below checks audioService before using it,
            // apart from the icon updates, which need no service.
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying() && ( audioService.getState()
                    == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A service with no list, or an empty one, takes this screen's list and does not
            // autostart. A service already holding a matching list wins: the screen adopts the
            // service's instance so both share one index and state, and the adapter is pointed at
            // it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack from the launching intent takes priority over autoPlayPending.
                // Each is cleared once used, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its last value until onDestroy sets
        // it to null.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service switches to the shared audio_cache.dat file and merges this
     * screen's own cache file into it. A fresh CacheSyncTask then reconciles the list; it starts
     * only after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio368675_cache.dat");

            // Reconciles the list's cache entries with storage and playback; onStop cancels it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio368675.this;
            syncTask.execute();
        }

        // Clears the bound flag and the binder field. audioCacheService itself is left set.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnectionBinder = null;
        }
    };

    /**
     * A single static helper shared by all instances. isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();

    /**
     * Builds the share text for one item. Example: title "Song", album "LP", no artist and year
     * "1999" give "Song (LP, 1999)". A remote item appends a space and its url. With no title, the
     * url alone is used. The result is always wrapped in the listening_to string, even when
     * nothing was found.
     */
    private String describeItem(AudioItem item) {
        String trackData = "";
        if (item != null) {
            String trackName = item.title;

            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum =
                        album != null &&
                                album.length() > 0;
                boolean hasArtist =
                        artist != null &&
                                artist.length() > 0;
                boolean hasYear =
                        year != null &&
                                year.length() > 0;

                // Tracks whether a comma is due before the next part, so missing album, artist or
                // year values leave no leading or doubled separators inside the parentheses.
                boolean needIntermediateSeparator = false;

                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        needIntermediateSeparator = true;
                    }
                    if (hasArtist) {
                        if (needIntermediateSeparator) {
                            trackName += ", ";
                            needIntermediateSeparator = false;
                        }
                        trackName += artist;
                        needIntermediateSeparator = true;
                    }
                    if (hasYear) {
                        if (needIntermediateSeparator) {
                            trackName += ", ";
                        }
                        trackName += year;
                    }
                    trackName += ")";
                }

                // A remote item adds its url after the name, so the shared text includes the
                // stream address. A local file shares the name alone.
                if (item.isRemote()) {
                    String streamUrl = item.url;

                    if (trackName.length() > 0) {
                        trackData = trackName + " " + streamUrl;
                    } else {
                        trackData = streamUrl;
                    }
                } else {
                    // Non-streaming file
                    trackData = trackName;
                }
            } else {
                // A title-less item falls back to its url. With neither, nothing is inserted into
                // the listening_to template.
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    trackData = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackData);
    }

    /**
     * Stores the request code and track so onRequestPermissionsResult and the rationale dialog can
     * act on them later. Codes 1, 2 and 3 stand for ringtone, notification and alarm, and code 3
     * maps to sound type 4. Without storage permission it either explains first or asks directly.
     * With permission, it sets the sound at once.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if ((ContextCompat.checkSelfPermission(Audio368675.this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // We need to ask the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio368675.this, Manifest
                    .permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need to write the file
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichAction) {
                                // Both dialog buttons share this listener. Only OK goes on to the
                                // system request, using the stored code. Any other choice discards
                                // the pending pair, so nothing is set later.
                                switch (whichAction) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio368675
                                                        .this,
                                                new String[] {Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or a touch outside the dialog clears the pending pair, the same
                            // as Cancel.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale, the system prompt appears at once. The pending pair stays
                // set so the result callback knows which track and sound type to apply.
                ActivityCompat.requestPermissions(Audio368675.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // See onRequestPermissionsResult
            }
        } else {
            // Permission is already granted; go ahead and set the sound.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex,
                            1 /* RingtoneManager.TYPE_RINGTONE */);
                    break;
                case 2:
                    setAsSound(trackIndex,
                            2 /* RingtoneManager.TYPE_NOTIFICATION */);
                    break;
                case 3:
                    setAsSound(trackIndex,
                            4 /* RingtoneManager.TYPE_ALARM */);
                    break;
                default:
                    break;
            }
            // Clearing the pair after a direct set stops a later WRITE_SETTINGS result in
            // onActivityResult from replaying the same request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio368675_playlist.json and passes maxAge as the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver then handles the LOADED or NOT_LOADED
     * reply.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent loadIntent = new Intent
                ("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.action.LOAD", null,
                        Audio368675.this, Audio368675_PlaylistManager.class);
        loadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME",
                "Audio368675_playlist.json");
        loadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Receives the fetched info for an item. It clears the task and pending fields at once, then
     * posts the dialog work to the handler created with the activity. Empty info gives just the
     * item title. Otherwise the song title is appended after a blank line, and a five-line status
     * block fills the stream section.
     */
    void showTrackInfo(final AudioItem item, final AudioTrackInfo trackInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The wait dialog is removed before the info dialog is shown, so only one of
                    // the two is on screen.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastHeader;
                    // The empty info is compared by reference with AudioTrackInfo.empty(). A null
                    // or empty result leaves the stream section blank, and onPrepareDialog then
                    // hides it.
                    if (trackInfo == null || trackInfo == AudioTrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online label. The listener counts and the
                        // bitrate fill the format arguments of their own strings, one per line,
                        // joined with the system line separator.
                        shoutcastHeader = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string
                                .metadata_status_offline)
                                + lineSeparator + getString
                                (R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners)
                                + lineSeparator + getString(R.string
                                .metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator + getString(R.string
                                .metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator + getString(R.string
                                .metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcastHeader;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The scroll offset resets to the top for the new item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    // Moves the service over to the new playlist, keeping its current track where possible.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service's list is identical to this screen's current list, only the playback
        // state is copied. Otherwise the two lists must match, or the method returns without
        // touching the service. The index comes from the old list while it still points at the
        // service's current item. If not, the new list is searched for that item and then for its
        // url. Example: if the item sits at 4 in the new list, the index becomes 4.
        if (audioService != null && newPlaylist != null) {
            Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            if (oldAudioServicePlaylist != null) {
                Playlist.init();

                if (! oldAudioServicePlaylist.isIdentical(playlist)) {
                    if (! oldAudioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int newIndex = oldAudioServicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            ! AudioItem.isSameTrack(oldAudioServicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newIndex = newPlaylist.indexOf(oldItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(oldItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes the service's PlayerState, and savePlaybackState later stores
                // that state by name.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * SHUFFLE tints the icon with the full foreground color. SEQUENTIAL, or any other mode, resets
     * the icon image and tints it with the dimmer accentTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;

            switch (shuffleMode) {
                case SHUFFLE:
                    tint = defaultColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentTint;
                    break;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and, separately, to the service's list. It stores the
     * mode name under PLAYLIST_MODE and shows an optional toast. Every call that selects SHUFFLE
     * shuffles again, so choosing it twice reorders twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Don't assume that playlist is the same instance as the AudioService's
        // current playlist; it might have been reloaded due to configuration change.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( servicePlaylist.shuffleMode ==
                        Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // If the service's list has the same content as the local list that was just
                    // shuffled, it is left alone. This avoids shuffling the same order a second
                    // time when both fields point to one object.
                    if (!servicePlaylist.isSameContent(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the getShuffleMode call that follows in the menu
                // and click handlers reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK differ only in their icon and both use defaultColor. OFF shows the
     * plain repeat icon tinted with accentTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconResourceId;
            int tint;

            switch (repeatMode) {
                case ALL_TRACKS:
                    iconResourceId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = defaultColor;
                    break;
                case ONE_TRACK:
                    iconResourceId = R.drawable.ic_repeat_one_black_24dp;
                    tint = defaultColor;
                    break;
                case OFF:
                default:
                    iconResourceId = R.drawable.ic_repeat_black_24dp;
                    tint = accentTint;
                    break;
            }
            repeatIndicator.setImageDrawable(getResources().getDrawable(iconResourceId));
            repeatIndicator.setColorFilter(tint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Don't assume that playlist is the same instance as the AudioService's
        // current playlist; it might have been reloaded due to configuration change.
        if (audioService != null) {
            // The service receives the mode through its setter, while the local list's field is
            // set directly. The REPEAT_MODE preference written below is what getRepeatMode reads
            // back.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. Dismissal by
     * back or by touching outside goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener choiceCallback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(Audio368675.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, choiceCallback)
                .setNegativeButton(android.R.string.cancel, choiceCallback)
                .setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Exactly one of play and pause is visible. The playing flag is combined with
     * isCurrentPlaylistPlaying, so a service busy with another list shows play here. Both buttons
     * are looked up lazily because they live in the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true only when the cache service is bound and the name is non-empty. The path that
     * service resolves for the name must also exist on disk.
     */
    private boolean fileExistsInCache(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A url counts as new unless it equals lastBadHtml, and null is never new. onPrepareDialog
     * uses this to decide whether to start a stream-info fetch or show empty info.
     */
    private boolean isNewTrackUrl(String url) {
        boolean isNewUrl = url != null && (! url.equals(lastBadHtml));
        return isNewUrl;
    }

    /**
     * Used when the app cannot write system settings. OK opens the system page for this package
     * through startActivityForResult, and onActivityResult resumes with the stored pair. Cancel or
     * back clears the pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichAction) {
                        switch (whichAction) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new
                                        Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The two parts join to "package:com.teldeto.Irinarimescelmaibundj".
                                Uri uri = Uri.parse("package:com.teldeto" +
                                        ".Irinarimescelmaibundj");
                                manageIntent.setData(uri);
                                startActivityForResult(manageIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses a single Toast, so quick successive messages replace each other's text and do not
     * queue up.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A bgColor of -1 derives defaultColor from the toolbar theme's foreground, or keeps the
     * previous value when there is no theme. Any other value is used as given. accentTint starts
     * equal to defaultColor and takes the theme's secondary foreground when a theme exists.
     * Buttons, title and times get defaultColor; the shuffle and repeat indicators get accentTint.
     */
    private void applyToolbarColors(int bgColor) {
        if (bgColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor =
                        ThemeUtils.toolbarForeground(ThemeUtils.wrap(this, themeId));
            }
        } else {
            defaultColor = bgColor;
        }

        accentTint = defaultColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentTint =
                    ThemeUtils.toolbarSecondaryForeground(ThemeUtils.wrap(this, themeId), defaultColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(defaultColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultColor);
        }
    }

    /**
     * Runs its checks in order: mounted storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones. Each failure shows a long toast and stops. The actual work goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Ensure external storage is available.
        String state = Environment.getExternalStorageState();

        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio368675.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(Audio368675.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(Audio368675.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(Audio368675.this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Without telephony only the ringtone type is refused. Notification and alarm sounds still
        // go ahead on devices without a phone.
        if (! hasTelephony() &&
                ringtoneType == 1 /* RingtoneManager.TYPE_RINGTONE */) {
            Toast.makeText(Audio368675.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent service = new Intent(Audio368675.this, SetRingtoneService.class);
        service.putExtra("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(service);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the list's index first, then takes the item at the same position from the adapter. With
     * no adapter item or no service, nothing is sent. titleView is cleared so the next title
     * update looks up the view again. If the service is not bound yet, the same intent is used to
     * bind, and playerConnection refreshes the UI when it arrives.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);

            // The action name comes from the service instance, and the intent targets its runtime
            // class, so startService delivers the play command to that service with the index
            // extra.
            Intent msg = new Intent(audioService.getPlayAction(), null, Audio368675.this, audioService
                    .getClass());
            msg.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TRACK_INDEX", trackIndex);
            startService(msg);
            titleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Accepts only 1, 2 and 4, the sound types that setAsSound receives. Any other value throws
     * IllegalArgumentException, so only those three may be passed when a failure toast is built.
     */
    private String getSoundTypeLabel(int types) {
        String label;
        switch (types) {
            case 1 /* RingtoneManager.TYPE_RINGTONE */:
                label = getString(R.string.ringtone);
                break;
            case 2 /* RingtoneManager.TYPE_NOTIFICATION */:
                label = getString(R.string.notification_sound);
                break;
            case 4 /* RingtoneManager.TYPE_ALARM */:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + types);
        }

        return label;
    }

    /**
     * statusText mirrors the shown title. The receivers compare it with the no-track label, and
     * onSaveInstanceState stores it for restoring.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Builds a playlist from an expander configured without tracks, using the storage key and the
     * current modes, and publishes it through the manager's static slot. It then starts EXPAND
     * with the four resource arrays and asks for a save afterwards. The spinner starts now and
     * stops on EXPANDED or on an expanding error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio368675_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio368675.this);
        expander.storageKey = "Audio368675/playlist_835610_702461_368675";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode =
                getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio368675_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio368675_track_files);
        expandIntent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio368675_track_titles);
        expandIntent.putExtra
                ("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio368675_track_descriptions);
        expandIntent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio368675_track_types);
        expandIntent.putExtra
                ("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", "Audio368675_playlist.json");
        expandIntent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved first visible row. With both a list and a service, it runs any pending autoplay
     * only when the service is stopped, or paused on another list. A track already playing here is
     * therefore not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter
                    (Audio368675.this, Audio368675.this,
                            Audio368675.this, playlist,
                    R.layout.audio_list_row_audio368675));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row position comes from the per-activity preferences that savePlaybackState writes.
        // A missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            // Scroll after refreshing adapter.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistMatchesService =
                    playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatchesService)) {
                playTrack(autoPlayTrack);
            }
            // autoPlayTrack is consumed even when playback was not started, while autoPlayPending
            // is cleared only after one of the two autoplay branches ran.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playlistMatchesService =
                    playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatchesService)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Only tests that the service holds a list matching this one. The service may be paused or
     * stopped when this returns true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Preferences hold the mode by enum name and default to OFF when nothing is saved, so the
     * stored string must name a RepeatMode constant. The playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString
                    (REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default name under PLAYLIST_MODE. The
     * playlist, service and SEQUENTIAL fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString
                    (PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install, so true is returned. From API 23 on,
     * Settings.System.canWrite decides, and false leads to requestSettingsPermission.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
             canWriteSettings = Settings.System.canWrite(Audio368675.this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false,
     * which hides the ringtone menu entry and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position and playback
     * state use getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldeto.Irinarimescelmaibundj.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's state name and current index. Nothing is saved before onCreate has created
     * layoutManager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, remember to start once the menu is created.
        boolean startPending = true;
        // refreshSpinning ends up true only when the menu item does not exist yet.
        // onCreateOptionsMenu then starts the animation, and onSaveInstanceState keeps the flag
        // across rotation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        }
        refreshSpinning = startPending;
    }

    /**
     * Collapsing the item and clearing the flag together stops a later menu creation from
     * restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the player strip from the service. With no service, or a service on another list,
     * everything resets to 0:00 and the no-track title. Otherwise the bar's maximum becomes the
     * duration, and the title comes from the service only when none is shown. While playing,
     * progressUpdater is posted one second later to keep polling.
     */
    void refreshPlaybackUi() {
        // seekBar is looked up on every call because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || ! isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (! audioService.hasTrack()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());

            if (titleView == null || statusText == null || statusText.equals(getString(R
                    .string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentTime = audioService.getCurrentPosition();
            String timeStr = null;

            // A position of -1 from the service means none is known, so the bar goes to 0 and the
            // label to 0:00. The total time uses the same rule for a duration of -1.
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                timeStr = TimeFormatter.format(currentTime);
            } else {
                seekBar.setProgress(0);
                timeStr = "0:00";
            }
            setCurrentTime(timeStr);

            int duration = audioService.getDuration();
            String totalTimeStr = duration != -1 ?
                    TimeFormatter.format(duration) : "0:00";
            setTotalTime(totalTimeStr);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // The listener is replaced on every refresh. Only user drags seek, and only when the
        // service holds this list. The elapsed-time label follows the drag whenever a service is
        // bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes the current playlist through the manager's static slot before starting SAVE,
     * because the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.action.SAVE",
                null, Audio368675.this, Audio368675_PlaylistManager.class);
        saveIntent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME",
                "Audio368675_playlist.json");

        Audio368675_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * After stopping, the label is forced visible because the timer may have left it hidden
     * mid-blink. Nothing happens unless both the timer and currentTimeView exist.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored. Any other position goes straight to playTrack, which also
     * binds the service if needed.
     */
    @Override
    public void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id, and
     * onContextItemSelected switches on the group. A missing item gets a generic header and only
     * the sound and share entries.
     */
    @Override
    public void buildTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(Audio368675.MENU_GROUP_RINGTONE_ITEM, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(Audio368675.MENU_GROUP_NOTIFICATION_ITEM, position, 0, R
                            .string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {

                menu.add(Audio368675.MENU_GROUP_ALARM_ITEM, position,
                        0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(Audio368675.MENU_GROUP_SHARE_ITEM, position,
                    0, R.string.audio_context_menu_share);
        }

        // Download, cache and playback entries, each only where its handler can act.
        if (item != null) {
            if (item.isDownloadable() && ! item.type.isLiveStream()) {
                menu.add(MENU_GROUP_DOWNLOAD_ITEM, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_ENQUEUE_ITEM, position, 0, R.string.audio_context_menu_download);
            }
            // Without a bound cache service the status counts as NONE, so no cancel entry is shown
            // and only the service-independent entries remain.
            CacheItem.Status cacheStatus = audioCacheService != null
                    ? audioCacheService.getCacheItem(item.url).status : CacheItem.Status.NONE;
            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD_ITEM, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (audioService != null) {
                menu.add(MENU_GROUP_PLAY_NOW_ITEM, position, 0, R.string.audio_context_menu_play);
            }
            // Pause, stop and play-from-start appear only for the current track of a list that the
            // service holds. The handlers below repeat the same check before acting.
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_GROUP_RESET, position, 0, R.string.audio_context_menu_play_from_start);
            }
            if (audioCacheService != null && audioCacheService.isInCache(item.url)) {
                menu.add(MENU_GROUP_CLEAR_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio368675_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
            return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled. If the permission is now granted,
     * the stored request continues to the storage-permission step. Otherwise the pending pair is
     * dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this list and sends the list's current index, or 0 without a list.
     * Prev and next go through the service only when it holds this list. Otherwise they move the
     * local index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent msg = new Intent(audioService.getPlayAction(),
                        null, Audio368675.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                msg.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TRACK_INDEX", trackIndex);
                msg.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYER_TYPE", 0);
                startService(msg);

                eventPrefix();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                    Intent msg = new Intent(audioService.getPauseAction(),
                            null, Audio368675.this, audioService.getClass
                            ());
                    startService(msg);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent msg = new Intent(audioService.getStopAction(),
                        null, Audio368675.this, audioService.getClass());
                startService(msg);
            }
            return;
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent msg = new Intent(audioService.getPreviousAction(), null,
                        Audio368675.this, audioService.getClass());
                startService(msg);
                return;
            } else if (playlist != null) {
                playlist.previous();
            } else {
                Toast.makeText(Audio368675.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent msg = new Intent(audioService.getNextAction(), null,
                        Audio368675.this, audioService.getClass());
                startService(msg);
                return;
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                Toast.makeText(Audio368675.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes and shows a toast naming the new
            // state.
            if (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString
                        (R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example:
            // from ONE_TRACK a tap selects ALL_TRACKS and shows the repeating_all_songs toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
    }

    /**
     * The item id is the track position set by buildTrackContextMenu, and -1 sends the item to the
     * superclass. Sound entries first need WRITE_SETTINGS where canWriteSettings is false, then
     * storage permission. Request codes 1 to 3 travel through both steps through the pending pair.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;

        // The group ID is the mechanism used to disambiguate between actions.
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE_ITEM:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                        return true;
                    }

                    requestSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION_ITEM:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                        return true;
                    }

                    requestSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case MENU_GROUP_ALARM_ITEM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                        return true;
                    }

                    requestSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case MENU_GROUP_SHARE_ITEM:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String listeningTo = describeItem(shareItem);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString
                                    (R.string.listening_to,
                                        AppLabels.getLabel(this, accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(Audio368675.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio368675.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist == null) {
                    break;
                }
                // The fetch starts when the wait dialog is prepared. Here the item is only stored
                // in pendingItem and the wait dialog is opened, so onPrepareDialog can pick the
                // item up.
                final AudioItem menuItem = playlist.getItem(trackIndex);
                if (menuItem != null) {
                    menuItem.type.isLiveStream();
                    pendingItem = menuItem;
                    showDialog(DIALOG_TRACK_INFO_WAIT);
                }
                return true;
            case MENU_GROUP_PLAY_NOW_ITEM:
            case MENU_GROUP_PLAY_NOW_ITEM_REFRESH_IF_CLOSE:
                playTrack(trackIndex);
                eventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Queues a download that plays the track afterwards. afterDownloadIntent starts
            // AudioService's PLAY action with this index, the playlist id, the title and a second
            // PendingIntent that reloads the saved list. Each PendingIntent gets its own UniqueIds
            // request code, so the two stay distinct. Without a bound cache service, the same
            // request is sent by intent.
            case MENU_GROUP_DOWNLOAD_ITEM: {
                if (playlist == null) {
                    return true;
                }

                AudioItem downloadItem = playlist.getItem(trackIndex);

                if (downloadItem == null || ! downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                    return true;
                }

                int requestCode = UniqueIds.next();
                String contentId = downloadItem.title;

                Playlist download = playlist;

                PendingIntent loadIntent;
                PendingIntent afterDownloadIntent;
                Intent msg =
                        new Intent("com.teldeto.Irinarimescelmaibundj.audio.action.PLAY",
                                null, Audio368675.this, AudioService.class);

                msg.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TRACK_INDEX", trackIndex);
                msg.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYER_TYPE", 0);

                if (download != null) {
                    msg.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYLIST_ID", download.id);
                }
                msg.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio368675_PlaylistManager.getActionPrefix());
                if (contentId != null && ! contentId.isEmpty()) {
                    msg.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TITLE",
                            contentId);
                }

                // The load intent is never started here. It is only wrapped in a PendingIntent so
                // the player can reload the saved list when the download finishes.
                intent = Audio368675_PlaylistManager.createLoadIntent
                        (Audio368675.this, "Audio368675_playlist.json");
                loadIntent = PendingIntent.getService
                        (Audio368675.this,
                                UniqueIds.next(),
                                intent, 0);

                msg.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYLIST_LOAD_INTENT",
                    loadIntent);

                afterDownloadIntent = PendingIntent.getService(Audio368675.this, requestCode, msg, 0);

                if (afterDownloadIntent == null) {
                    Toast.makeText(Audio368675.this, R.string
                                    .error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();

                    return true;
                }

                if (audioCacheService != null) {
                        audioCacheService.download(downloadItem.url, false, true,
                                afterDownloadIntent);
                } else {

                    Intent audioCacheIntent =
                            new Intent("com.teldeto.Irinarimescelmaibundj.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                    audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", downloadItem.url);
                    audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY", true);
                    audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY_INTENT",
                            afterDownloadIntent);

                    startService(audioCacheIntent);
                }

                eventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }
            // Enqueue downloads without autoplay and applies the same downloadable and non-live
            // checks as the download entry.
            case MENU_GROUP_ENQUEUE_ITEM: {
                if (playlist == null) {
                    return true;
                }

                AudioItem enqueueItem = playlist.getItem(trackIndex);

                if (enqueueItem == null || ! enqueueItem.isDownloadable() || enqueueItem.type.isLiveStream()) {
                    return true;
                }

                if (audioCacheService != null) {
                        audioCacheService.download(enqueueItem.url);
                } else {

                    Intent audioCacheIntent =
                            new Intent("com.teldeto.Irinarimescelmaibundj.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                    audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", enqueueItem.url);
                    audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY", false);

                    startService(audioCacheIntent);
                }

                return true;
            }
            // Cancelling needs a bound cache service. Without one the entry is consumed and does
            // nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD_ITEM: {
                if (playlist == null || audioCacheService == null) {
                    return true;
                }

                AudioItem cancelItem = playlist.getItem(trackIndex);
                if (cancelItem == null) {
                    return true;
                }

                audioCacheService.cancelDownload(cancelItem.url);

                return true;
            }
            // Pause and stop act only on the current track of the service's list. In any other
            // case they break to the final return true, so the item still counts as handled.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent
                            (audioService.getPauseAction(), null,
                                Audio368675.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                Audio368675.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Play-from-start seeks the current track to 0. For any track, it also zeroes the
            // saved progress in the cache under the playlist's track key. Only a redraw with an
            // adapter returns early; the other paths end at the final return true.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                    boolean refreshNeeded = false;
                    if (playlistIsCurrent && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
                        }

                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);

                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the download through the bound cache service, or sends a DELETE intent
            // carrying the url when the service is not bound.
            case MENU_GROUP_CLEAR_FROM_CACHE: {
                if (playlist == null) {
                    return true;
                }

                AudioItem clearItem = playlist.getItem(trackIndex);
                if (clearItem == null) {
                    return true;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteFromCache(clearItem.url);
                } else {
                    Intent audioCacheIntent =
                            new Intent("com.teldeto.Irinarimescelmaibundj.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                    audioCacheIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", clearItem.url);
                    startService(audioCacheIntent);
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons and restores dialog and title state, then
     * obtains the playlist. If the manager is still busy, the screen waits for its broadcast.
     * Otherwise a list that cannot be expanded is built at once from the resource arrays, and an
     * expandable one is loaded from file. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio368675_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // setInflatedId(NO_ID) keeps the id of the inflated layout's root and does not assign
            // a new one to it.
            musicControls.setInflatedId(View.NO_ID);
            View imgGroup = musicControls.inflate();
            if (imgGroup == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView must exist in audio_main. The receivers and handlers below use it without
        // checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this); // vertical orientation
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor =
                    AppLabels.getDefaultId(this);
        }

        boolean getTrackInfoPending = false;

        // Restoring statusText through setTrackTitle shows the last title before the service
        // reconnects. A restored pendingItem means a track-info fetch was in progress, and that
        // changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_WAIT);
            getTrackInfoPending = (pendingItem != null);

            trackInfoTitle =
                    savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText =
                    savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean
                    (STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean
                    (STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean
                    (STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AUTO_PLAY_TRACK names a track to start once both the list and the service exist. -1
            // means none.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is made, because its
        // broadcast will deliver the list. The expandable flag is computed only on a fresh start,
        // since a restored bundle already holds it.
        if (Audio368675_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.canExpand(this, R.array.Audio368675_track_types,
                                R.array.Audio368675_track_files);
                needRefresh = playlistExpandable;
            }

            boolean expandingNow = Audio368675_PlaylistManager.isExpanding(this);
            if (expandingNow) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.canExpand(this, R.array.Audio368675_track_types,
                            R.array.Audio368675_track_files);
            if (! playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio368675.this);
                expander.storageKey = "Audio368675/playlist_835610_702461_368675";
                expander = expander.withTracks(this,
                        R.array.Audio368675_track_files,
                        R.array.Audio368675_track_titles,
                        R.array.Audio368675_track_descriptions,
                        R.array.Audio368675_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode =
                        getShuffleMode();

                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            } else {
                needRefresh = true;
                // Passes 0 instead of 86400000 ms (24 hours) while a track-info dialog is showing
                // or pending. The LOADED or NOT_LOADED reply then decides whether the list is
                // expanded.
                loadPlaylistFromFile(! showingTrackInfo && ! getTrackInfoPending
                        ? 86400000L : 0L);
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            int rotation = defaultDisplay.getRotation();
            displayRotation = rotation;
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    /**
     * The track-info view is inflated when the dialog is created, and its texts are filled in
     * onPrepareDialog. OK or cancel clears showingTrackInfo, so the dialog is not restored after
     * rotation. Cancelling the wait dialog cancels the running fetch and removes the dialog, so it
     * is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        switch (whichDialog) {
            case DIALOG_TRACK_INFO:

                trackInfoView =
                        LayoutInflater.from(
                                Audio368675.this).inflate(
                                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder
                        (Audio368675.this).setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichAction) {
                                        showingTrackInfo = false;
                                    }
                                })

                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(Audio368675.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(whichDialog);
    }

    /**
     * Share is pinned to the bar when enabled. The refresh entry exists only when needRefresh is
     * set. Its item is kept for the spinner, and a spin requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {

                int showAsAction =
                        MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(showAsAction);


                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(showAsAction);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, then expands again from resources. Shuffle entries
     * update the mode but report unhandled, so the superclass also sees them. Repeat entries do
     * the same only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                eventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    Audio368675.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio368675.this,
                        R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                handled = false;
                break;
            case R.id.share:
                // Starts the share text empty so each source below can be tried in turn, and the
                // length check after them detects that none gave anything.
                String listeningTo = "";
                // Share text comes from the service's now-playing text, plus the uri for remote
                // items. Without a loaded track it comes from the list's current item, and failing
                // both from the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService
                            .getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            ! (nowPlaying.equals(getString(R.string.no_track)))) {
                        listeningTo =
                                getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        final boolean isRadio = currentItem.isRemote();
                        if (isRadio) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString
                        (R.string.listening_to,
                            AppLabels.getLabel(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * The scroll position and list state are saved on every pause, so refreshPlaylistView can
     * restore the row after the screen comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);

        switch (whichDialog) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status and description) shows its
                // heading, rule and text only when its text is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView
                                    .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistLabel =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the layout is ready.
                            final ScrollView scrollView =
                                    (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the wait dialog starts the fetch for pendingItem. A restored dialog after
            // rotation therefore starts a new fetch for the item saved in the bundle.
            case DIALOG_TRACK_INFO_WAIT:
                // Start fetching the track info once the wait dialog is prepared.
                final AudioItem item = pendingItem;
                if (item != null) {

                    // A live stream whose url equals lastBadHtml skips the fetch and shows the
                    // dialog at once with empty info. Any other live stream goes to
                    // StreamInfoTask.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackUrl(item.url)) {
                            pendingItem = item;
                            StreamInfoTask.AudioListener callback = new AudioThirdDownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;
                            task.execute(item.url);

                            break;
                        }

                        showTrackInfo(item, AudioTrackInfo.empty());

                        break;
                    }
                    pendingItem = item;

                    TrackInfoCallback callback = new AudioThirdTrackInfoListener(this, item);

                    // Assets are opened through the asset manager. Other items are fetched by url
                    // with RemoteTrackInfoTask. Both report to the same callback.
                    if (item.isAsset()) {
                        AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
                        currentTask = loader;
                        try {
                            String assetPath = item.url;
                            // A wait dialog restored after a rotation comes before the playlist
                            // is loaded again; the screen's own asset folder serves until then.
                            String assetFolder = playlist != null ? playlist.folder
                                    : "Audio368675/playlist_835610_702461_368675";
                            // Example: folder "A" and url "b.mp3" open "A/b.mp3". A null or empty
                            // folder leaves the url unchanged.
                            if (assetFolder != null && ! "".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            loader.execute(fd);
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioThirdTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask(callback);
                        currentTask = loader;
                        String url = item.url;
                        loader.execute(url);
                    }
                } else {
                    // With no item, the wait dialog is removed and a toast shown in a posted call
                    // that runs after this prepare returns.
                    if (handler != null) {
                        handler.post(new AudioThirdErrorToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu is shown, marks the submenu entry that matches the stored shuffle and
     * repeat modes as checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                    int menuItemResId;
                    if (getShuffleMode() ==
                            Playlist.ShuffleMode.SEQUENTIAL) {
                        menuItemResId = R.id.shuffle_mode_off;
                    } else {
                        menuItemResId = R.id.shuffle_mode_on;
                    }
                    MenuItem modeItem = shuffleSubMenu.findItem(menuItemResId);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();

                int menuItemResId;
                // OFF shares its label with default, so any mode other than ALL_TRACKS and
                // ONE_TRACK checks the off entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuItemResId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(menuItemResId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestRingtonePermission and use the stored
     * track index. A denial does nothing. The pending pair is cleared after any result, including
     * results for other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        switch (requestCode) {
            case 1:
                // User granted or denied request to set ringtone.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            1 /* RingtoneManager.TYPE_RINGTONE */);
                }
                break;
            case 2:
                // User granted or denied request to set notification sound.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            2 /* RingtoneManager.TYPE_NOTIFICATION */);
                }
                break;
            case 3:
                // User granted or denied request to set alarm sound.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            4 /* RingtoneManager.TYPE_ALARM */);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
          }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
      }

    /**
     * For an expandable list, the manager's saved status decides what happens on return. EXPANDED
     * expands again, SAVED reloads the file with a 24-hour maximum age, and any other status
     * leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio368675_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }



    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        Object retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }


    /**
     * Saves what onCreate restores: a pending fetch item, the dialog texts, the dialog's current
     * scroll offset, the spinner and refresh flags, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        AudioItem item = pendingItem;
        if (item != null) {
            bundle.putParcelable(STATE_TRACK_INFO_WAIT, item);
        }
        bundle.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        String statusText = this.statusText;
        bundle.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService at most once per start; bindRequested stops a second bind while one is
     * pending. The cache service is bound on every start. Receivers are created and registered
     * only when absent, and the UI is then synced in case the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        Intent bindIntent;

        if (! serviceBound) {
            if (! bindRequested) {
                bindRequested = true;

                bindIntent = new Intent
                    ("com.teldeto.Irinarimescelmaibundj.audio.action.START", null, Audio368675.this,
                            AudioService.class);
                bindIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each start binds the cache service again, and its connection starts a new CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.broadcast.STATE_CHANGED");
            filter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldeto.Irinarimescelmaibundj.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter
                    ("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldeto.Irinarimescelmaibundj.Audio368675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the sync task, unbinds both services and unregisters the receivers. Finally it drops the
     * cached title and seek views so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean expandingOrSaving = Audio368675_PlaylistManager.isSavingOrExpanding(this);
            if (! expandingOrSaving) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet, so the pending request
        // is also unbound and both flags are reset.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A barColor of -1 leaves the controls' background unchanged. cta goes to applyToolbarColors,
     * where -1 again means the colors come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int cta) {
        if (barColor != -1) {
            toolbarColor = barColor;

            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(cta);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog ids used with showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_WAIT = 3;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. A key must be identical on both
     * sides for its value to be restored.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_WAIT = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys in the getPrefs file. Their values are enum names that the mode getters read back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the write-settings screen, matched in onActivityResult. It is separate from
     * the permission codes 1 to 3.
     */
    protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Group ids for the context menu entries. onContextItemSelected switches on them, while the
     * item id carries the track position.
     */
    private static final int MENU_GROUP_RINGTONE_ITEM = 1;
    private static final int MENU_GROUP_NOTIFICATION_ITEM = 2;
    private static final int MENU_GROUP_ALARM_ITEM = 3;
    private static final int MENU_GROUP_SHARE_ITEM = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_ITEM = 11;
    private static final int MENU_GROUP_ENQUEUE_ITEM = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int MENU_GROUP_PLAY_NOW_ITEM = 14;
    private static final int MENU_GROUP_PLAY_NOW_ITEM_REFRESH_IF_CLOSE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_CLEAR_FROM_CACHE = 19;

    /**
     * -1 until onCreate reads it from AppLabels.getDefaultId.
     */
    int accentColor = -1;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    private int defaultColor = -536870913;
    private int accentTint = -536870913;
    /**
     * Flags that decide which context menu entries buildTrackContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;

    // This keeps track of which item the user wanted to set as their ringtone
    // while the app didn't have the needed permissions.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list shown on screen. It may be replaced by the service's instance on connection, or by
     * the manager's instance after a load or expand.
     */
    private Playlist playlist;

    private String statusText;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound is set when playerConnection connects. bindRequested is set when a bind was
     * issued, whether or not it has connected yet.
     */
    private boolean serviceBound = false;
    protected RecyclerView recyclerView;
    /**
     * needRefresh keeps the refresh menu entry in place. refreshSpinning asks for its spinner once
     * the menu exists.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    private PlayerType streamType = PlayerType.STREAM;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    private boolean configChanging;
    private int displayRotation = -1;
    private AudioCacheApi cacheConnectionBinder;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private Toast toast = null;

    private CacheSyncTask syncTask;

    /**
     * Track-info dialog contents kept in fields, so the bundle can carry them across rotation and
     * onPrepareDialog can refill the view.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a stream url in isNewTrackUrl, and saved and restored with the bundle.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched and the task fetching it. showTrackInfo and the cancel
     * paths set both to null.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;

    protected LinearLayoutManager layoutManager;
    /**
     * Created with the activity, so runnables posted by showTrackInfo and onPrepareDialog run on
     * that thread.
     */
    final private Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no autoplay track was requested. autoPlayPending separately asks for track 0.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Each tick flips the elapsed-time label between visible and invisible, on BlinkTimer's own
     * schedule. stopBlinking halts it and shows the label again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service is playing, so
     * the chain ends on its own after a pause or stop. Without a seek bar it stops without
     * reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentTime = audioService.getCurrentPosition();

                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
        }
    };
}
