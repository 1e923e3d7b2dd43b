/*
 * Drives one playlist screen against the shared AudioService. onStart binds the service and
 * registers two local receivers; onStop saves the playlist, unbinds and unregisters them. The
 * playlist either comes from Audio368663_PlaylistManager, which loads a saved JSON file or expands
 * the resource arrays and answers by broadcast, or is built on the spot from the arrays when
 * expansion is not possible. currentPlaylist is the shared state: service callbacks, receivers and
 * buttons check it against the service's playlist before they touch controls. Track info uses
 * managed dialogs: dialog 3 starts a lookup, and dialog 2 shows the filled texts.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second playlist screen: its tracks, the playback controls and a Track info context menu.
 * The track-info lookups report back through AudioSecondDownloadListener,
 * AudioSecondTrackInfoListener, AudioSecondTrackInfoRunnable and AudioSecondErrorToastRunnable.
 */
public class Audio368663 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Receives the service's local broadcasts only between onStart, which registers it, and
     * onStop, which drops it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Every broadcast is dropped unless the service is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.STATE");
                // The STATE extra must hold a PlayerState constant name; valueOf throws on null or
                // on any other text.
                switch (AudioService.PlayerState.valueOf(state))
                {
                // A new track is starting: its title, the pause button and 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    showPlayControls(true);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // On stop the title is blanked, but a "no track" message that is already shown is
                // kept.
                case Stopped:
                    resetProgress();
                    showPlayControls(false);
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // updateControls also restarts the one-second progress refresh.
                    updateControls();
                    showPlayControls(true);
                    break;

                case Paused:
                    showPlayControls(false);
                    break;

                default:
                    break;
                }
                // Row indicators depend on the player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position goes to the bar as is, so it shares units with the maximum set from
                // getDuration() in updateControls; a missing extra reads as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.teldeto.Irinarimescelmaibundj.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.NOW_PLAYING_TEXT");
                // An empty text means nothing is loaded. A text arriving after the service has
                // stopped is blanked, unless the title reads "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.teldeto.Irinarimescelmaibundj.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Listens for the playlist manager's results and is registered in onStart with the same
     * prefixed actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        /**
         * A loaded or expanded playlist replaces currentPlaylist; a failed load falls back to
         * expanding from the resource arrays.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The prefix comes from the manager, so these action strings match the ones it
            // broadcasts.
            String prefix = Audio368663_PlaylistManager.getPackagePrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // A failed load is answered by expanding from the arrays, and that result comes
                // back to this receiver as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                Playlist playlist = Audio368663_PlaylistManager.getCurrentPlaylist();
                // If the manager holds no playlist, the screen stays as it was.
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    // Handed to the service before the rows are rebuilt, so they show the
                    // service's current index and state.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateControls();
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    /**
     * Storage key of the built playlist. It is also the asset folder used to open bundled tracks
     * when no playlist is loaded yet.
     */
    private static final String STORAGE_KEY = "Audio368663/playlist_835610_702461_368663";
    /**
     * Name of the file the manager loads and saves this screen's playlist under.
     */
    private static final String PLAYLIST_FILE = "Audio368663_playlist.json";

    /**
     * Last title text shown; null until the first setTrackTitle call.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved across recreation and reset to 0 for each
     * new track.
     */
    private int infoScrollY;
    /**
     * Texts shown by dialog 2 in onPrepareDialog. fillTrackInfo sets them for live streams, and
     * onCreate restores them after recreation.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDetails;
    String infoExtra;
    String infoDescription;
    /**
     * The item whose info is being looked up. It is set before dialog 3 opens, cleared by
     * hideProgress, and saved as GettingTrackInfo so that onPrepareDialog can start the lookup
     * again when the managed dialog is restored.
     */
    private AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Saved under LastBad7Html. A live stream whose url equals this value is not queried again. It
     * is volatile, so a write from any thread is seen on the main thread.
     */
    volatile String downloadMessage;
    /**
     * True while dialog 2 has content to show. It is set once the texts are filled and cleared
     * when the dialog is closed with OK or cancelled.
     */
    boolean trackInfoReady;
    /**
     * Decides whether the playlist goes through the manager or is built locally, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    /**
     * This may be the very object the service holds (see onServiceConnected), so index changes
     * made here are seen by the service too.
     */
    private Playlist currentPlaylist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Guards against binding twice. onStart sets it before bindService, and onStop clears it after
     * unbindService.
     */
    private boolean serviceBound;
    /**
     * No-argument Handler on the thread that constructs the activity, the main thread, so dialog
     * work posted here runs on the UI thread.
     */
    private final Handler handler;
    private ServiceConnection audioConnection;
    private Runnable progressRunnable;

    public Audio368663()
    {
        serviceBound = false;
        handler = new Handler();
        audioConnection = new ServiceConnection() {

            // A matching, non-empty playlist in the service replaces currentPlaylist, so both
            // share one object and its current index. An empty service gets this playlist.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder)
            {
                // The reference may come back null; the code below and elsewhere checks
                // audioService before using it.
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                if (currentPlaylist != null && audioService != null)
                {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0)
                    {
                        if (currentPlaylist.matches(playlist))
                        {
                            currentPlaylist = playlist;
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            refreshList();
                        }
                    } else
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                    }
                }
                // This runs even when there is no playlist, so the controls always reflect whether
                // the service is on this screen's list.
                updateControls();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                // Only the reference is dropped; serviceBound stays true until onStop unbinds.
                audioService = null;
            }

        };
        progressRunnable = new Runnable() {

            // Refreshes the elapsed time, then again every 1000 ms while the service plays.
            @Override
            public final void run()
            {
                if (audioService != null && seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0 on the bar and as 0:00.
                    seekBar.setProgress(position != -1 ? position : 0);
                    setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }

        };
    }

    /**
     * Asks the manager service to load the saved file. maxAge is passed through as
     * MAX_AGE_MILLISECS, and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent(Audio368663_PlaylistManager.getPackagePrefix() + "action.LOAD", null, this, Audio368663_PlaylistManager.class);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes an empty playlist shell to the manager, which builds the tracks from the four
     * resource arrays and saves the result. PLAYLIST_EXPANDED arrives through
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(Audio368663_PlaylistManager.getPackagePrefix() + "action.EXPAND", null, getApplicationContext(), Audio368663_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = STORAGE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        // The shell is placed in the manager's static slot before the intent is sent, so the
        // manager already holds it when it handles EXPAND.
        Audio368663_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368663_track_files);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368663_track_titles);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368663_track_descriptions);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368663_track_types);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent(Audio368663_PlaylistManager.getPackagePrefix() + "action.SAVE", null, this, Audio368663_PlaylistManager.class);
        intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist to save goes through the manager's static slot, not the intent; a null
        // currentPlaylist is passed on as is.
        Audio368663_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * The adapter is created once, with this activity as context, selection listener and
     * context-menu listener. Later calls only swap its playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio368663));
        else
            adapter.setPlaylist(currentPlaylist);
    }

    /**
     * Hands the playlist to the service, first carrying over the service's current track and
     * playback state when the service holds a matching playlist. A service busy with another
     * screen's playlist is left alone.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isIdentical(currentPlaylist))
                {
                    if (!servicePlaylist.matches(playlist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index counts only while it still points at the service's
                    // current item; otherwise the item is looked up in the new playlist.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUrl(currentItem.url);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The service's state is copied whenever the service held a playlist, so the new
                // playlist reports what the service is doing.
                playlist.playbackState = audioService.getState();
            }
            // This is also reached when the service held no playlist at all; it then simply
            // receives this one.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * True only when the service is bound and its playlist matches currentPlaylist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Receivers and controls check this before every update, so broadcasts about another
        // screen's playlist change nothing here.
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Marks trackIndex as current, hands the playlist to the service and starts playback there.
     */
    private void playTrack(int trackIndex)
    {
        // The index is set before the service gets the playlist, so the shared object already
        // points at the chosen track.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);
        AudioItem item = null;
        // The item is looked up through the adapter. With no adapter or no item at that index,
        // nothing is sent to the service.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the index in the intent as well as the playlist object set
            // above.
            intent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            updateControls();
        }
    }

    /**
     * The pause button shows only when asked for and the service is on this playlist; otherwise
     * the play button shows.
     */
    private void showPlayControls(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Both buttons are looked up once and cached; onStop does not clear this cache, unlike
        // titleView and seekBar.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * statusText mirrors the shown title; other code compares it with the no_track string.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        // The view is looked up on first use, and again after onStop cleared the cache.
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * When the service is on this playlist, seeking is enabled and position, duration and title
     * are shown. Otherwise everything resets to 0:00 and "no track", and the rows are redrawn.
     */
    void updateControls()
    {
        // The bar is always looked up afresh because onStop drops the cached one. Without a bar
        // nothing is updated, not even the title.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            // If the service has no track, the bar stays enabled at 0, and the title and total
            // time keep their last text.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached yet, no text has been
                // shown, or it reads no_track, so an error message from the ERROR broadcast stays
                // visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                int duration = audioService.getDuration();
                // A duration of -1 shows as 0:00, the same as a position of -1.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // One progress chain at a time, running while playing.
                seekBar.removeCallbacks(progressRunnable);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            } else
            {
                seekBar.setProgress(0);
            }
            // A new listener is set on every call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Only user drags seek, and only while the service is still on this playlist.
                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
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
            // Pause shows while the service plays this list, and play shows otherwise.
            showPlayControls(audioService.isPlaying());
            return;
        }
        // With no service, or a service on another list, the bar is disabled so it cannot seek
        // another screen's track.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        showPlayControls(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        // The rows are redrawn so they reflect that this list is not playing.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Clears the running track-info lookup and its item, so a finished lookup is not saved as
     * "GettingTrackInfo".
     */
    void hideProgress()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The info dialog of a new track opens scrolled to the top.
     */
    void updateTrackInfo()
    {
        infoScrollY = 0;
    }

    /**
     * Fills the dialog texts for a live stream. With stream info present, the song title follows
     * the track title after a blank line, and the status block lists the online state, listeners
     * and bitrate.
     */
    private void fillTrackInfo(AudioItem item, AudioTrackInfo info)
    {
        String streamStatus;
        // AudioTrackInfo.empty() is compared by reference, so only that shared instance counts as
        // no info; onPrepareDialog passes it for a url that was already found bad.
        if (info != null && info != AudioTrackInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: track title Radio with song title Intro gives Radio, a blank line, then
            // Intro. An empty song title leaves just Radio.
            if (info.getSongTitle().length() > 0)
                infoTitle = (new StringBuilder()).append(item.title).append(newline).append(newline).append(info.getSongTitle()).toString();
            else
                infoTitle = item.title;
            streamStatus = (new StringBuilder())
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else
        {
            infoTitle = item.title;
            streamStatus = "";
        }
        infoExtra = streamStatus;
        // Artist, album and year are emptied, so showSection hides those sections for streams.
        infoArtist = "";
        infoAlbum = "";
        infoDetails = "";
        infoDescription = item.description;
    }

    /**
     * Result of a live-stream lookup (AudioSecondDownloadListener). The dialog work is posted to
     * the handler; the pending task and item are cleared first.
     */
    void onTrackDownloaded(final AudioItem item, final AudioTrackInfo info)
    {
        // These are cleared before the post, so a state save in between no longer stores the item
        // as GettingTrackInfo.
        hideProgress();
        handler.post(new Runnable() {

            @Override
            public final void run()
            {
                // removeDialog rather than dismiss, so dialog 3 is built anew next time.
                // showDialog(2) then runs onPrepareDialog with trackInfoReady already set.
                removeDialog(3);
                fillTrackInfo(item, info);
                updateTrackInfo();
                trackInfoReady = true;
                showDialog(2);
            }

        });
    }

    /**
     * Shows a dialog section (heading, line and text) only when its text is non-empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text)
    {
        // Example: null or empty text hides the heading, the line and the text together. Views
        // missing from the layout are skipped.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        View headingView = trackInfoView.findViewById(headingId);
        if (headingView != null)
            headingView.setVisibility(visibility);
        View lineView = trackInfoView.findViewById(lineId);
        if (lineView != null)
            lineView.setVisibility(visibility);
        TextView textview = (TextView)trackInfoView.findViewById(textId);
        if (textview != null)
        {
            textview.setText(text);
            textview.setVisibility(visibility);
        }
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
            playTrack(position);
    }

    /**
     * The menu item id carries the track index; group 6 is Track info.
     */
    @Override
    public final void buildTrackContextMenu(ContextMenu menu, int position)
    {
        // An out-of-range position adds no menu entries and no header.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
            return;
        menu.setHeaderTitle(currentPlaylist.getItem(position).title);
        // onContextItemSelected reads back group 6 and uses the item id as the index.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    /**
     * Play plays the current track (0 without a playlist). Previous and next go through the
     * service while it is on this playlist; otherwise only the local cursor moves.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            // Without a bound service, pressing play does nothing.
            if (audioService != null)
            {
                // The service gets this list on every press, so play also takes over a service
                // that is busy with another screen's playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                startService(intent);
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.prev || id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null)
            {
                if (id == R.id.prev)
                    currentPlaylist.previous();
                else
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                // The rows are redrawn so the moved cursor shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        // Any other group goes to the default handling. Group 6 is always consumed, even when
        // there is no playlist or item.
        if (position != -1 && menuItem.getGroupId() == 6)
        {
            if (currentPlaylist != null)
            {
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null)
                {
                    trackInfoItem = item;
                    // Opening dialog 3 runs onPrepareDialog, which starts the lookup for
                    // trackInfoItem.
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This is taken before onStart registers any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio368663_activity_title);
        // The music controls are inflated into the stub after super.onCreate has set the content,
        // so the button lookups below find them.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which the stub would otherwise replace.
            viewstub.setInflatedId(View.NO_ID);
            viewstub.inflate();
        }
        // This screen offers no shuffle or repeat indicators.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        // Only these four buttons get this activity as their click listener.
        int buttonIds[] = {
            R.id.play, R.id.pause, R.id.prev, R.id.next
        };
        for (int k = 0; k < buttonIds.length; k++)
        {
            View view = findViewById(buttonIds[k]);
            if (view != null)
                view.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Whether a track-info dialog or lookup was active before recreation.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // These keys match the ones written in onSaveInstanceState.
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            downloadMessage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoReady || trackInfoItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoDetails = savedInstanceState.getString("TrackInfoYear");
            infoExtra = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        // This is checked on every create, and the result also steers onStop and onRestart.
        playlistExpandable = Playlist.canExpand(this, R.array.Audio368663_track_types, R.array.Audio368663_track_files);
        // While the manager is still loading, its result arrives through PlaylistManagerReceiver.
        if (!Audio368663_PlaylistManager.isLoading(this))
        {
            if (playlistExpandable)
            {
                // A saved file up to 24 hours old is accepted; any age when the activity is
                // recreated around the track-info dialogs.
                loadPlaylistFile(!restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // Not expandable: the playlist is built here from all four arrays, with no manager
                // round trip and no saved file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = STORAGE_KEY;
                expander.withTracks(this, R.array.Audio368663_track_files, R.array.Audio368663_track_titles, R.array.Audio368663_track_descriptions, R.array.Audio368663_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        }
        // The volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            // Inflated once per managed dialog; onPrepareDialog fills it on every show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Both OK and cancel clear the flag, so onPrepareDialog stops filling the
                    // dialog and a recreation no longer counts as restoring track info.
                    trackInfoReady = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    trackInfoReady = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup and forgets its item.
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // A cancel with no running lookup leaves everything as it is.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        hideProgress();
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Without trackInfoReady the dialog is not filled and shows whatever it last held.
            if (trackInfoReady && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                    textview.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoDetails);
                // The shoutcast section holds the stream status block built by fillTrackInfo.
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoExtra);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
                final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    // Posted so the scroll runs after the text is laid out.
                    scrollview.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            scrollview.scrollTo(0, infoScrollY);
                        }

                    });
                }
            }
            return;
        }
        if (id != 3)
            return;
        // Dialog 3 starts the lookup that fits the source: stream status for live sources, asset
        // metadata for bundled files and remote metadata for everything else.
        final AudioItem item = trackInfoItem;
        // With no item to look up, no lookup starts and AudioSecondErrorToastRunnable is posted
        // instead.
        if (item == null)
        {
            handler.post(new AudioSecondErrorToastRunnable(this));
            return;
        }
        if (item.type.isLiveStream())
        {
            // A URL whose status page was found bad is not asked again.
            if (item.url != null && !item.url.equals(downloadMessage))
            {
                StreamInfoTask streaminfotask = new StreamInfoTask(new AudioSecondDownloadListener(this, item));
                // The task is stored before it starts, so cancelling dialog 3 or onDestroy can
                // reach it.
                trackInfoTask = streaminfotask;
                streaminfotask.execute(new String[] {
                    item.url
                });
                return;
            }
            // A url already found bad, or a stream without a url, goes straight to dialog 2 with
            // the shared empty info.
            onTrackDownloaded(item, AudioTrackInfo.empty());
            return;
        }
        AudioSecondTrackInfoListener listener = new AudioSecondTrackInfoListener(this, item);
        if (item.isAsset())
        {
            AssetTrackInfoTask assettrackinfotask = new AssetTrackInfoTask(listener);
            trackInfoTask = assettrackinfotask;
            try
            {
                // The playlist may not be loaded yet after a rotation; its folder is the storage key.
                String folder = currentPlaylist != null ? currentPlaylist.folder : STORAGE_KEY;
                // Example: folder music and url a.mp3 open music/a.mp3; a null or empty folder
                // opens the url as is.
                String path = folder != null && !"".equals(folder) ? (new StringBuilder()).append(folder).append("/").append(item.url).toString() : item.url;
                assettrackinfotask.execute(new AssetFileDescriptor[] {
                    getAssets().openFd(path)
                });
            }
            catch (IOException ioexception)
            {
                // The asset cannot be opened (for example a compressed one): the dialog flow still
                // ends, with the item's own texts.
                ioexception.printStackTrace();
                hideProgress();
                handler.post(new AudioSecondTrackInfoRunnable(this, item));
            }
            return;
        }
        // Anything that is neither live nor bundled is looked up from its url by
        // RemoteTrackInfoTask.
        RemoteTrackInfoTask remotetrackinfotask = new RemoteTrackInfoTask(listener);
        trackInfoTask = remotetrackinfotask;
        remotetrackinfotask.execute(new String[] {
            item.url
        });
    }

    /**
     * On return an expandable list is refreshed as on the sibling screens: an expanded list is
     * expanded again, and a saved one is reloaded if it is at most 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // Any other status leaves the list as it is.
            PlaylistStatus status = Audio368663_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; the texts are always
     * stored, so onCreate can rebuild the dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending lookup's item is saved; without one the key is absent and restores as
        // null.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", downloadMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        if (trackInfoReady && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                infoScrollY = scrollView.getScrollY();
        }
        outState.putInt("TrackInfoScrollY", infoScrollY);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoDetails);
        outState.putString("TrackInfoShoutcast", infoExtra);
        outState.putString("TrackInfoDescription", infoDescription);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed, and the connection callback then syncs
        // the playlist.
        if (!serviceBound)
        {
            serviceBound = true;
            Intent intent = new Intent("com.teldeto.Irinarimescelmaibundj.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and sets it back to
        // null.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.teldeto.Irinarimescelmaibundj.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (playlistReceiver == null)
        {
            String prefix = Audio368663_PlaylistManager.getPackagePrefix();
            IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // audioService is still null here because the connection callback arrives later, so this
        // resets the controls to 0:00 and no_track until onServiceConnected updates them.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, unbinds and unregisters.
     * Cached views are dropped, so they are looked up again after restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio368663_PlaylistManager.isSaving(this))
            savePlaylistFile();
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // Also cleared here, because onServiceDisconnected is not called for a deliberate
            // unbind.
            audioService = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
    }

    @Override
    protected void setContentView()
    {
        // audio_main supplies the toolbar, the music_controls stub and the recycler that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }
}
