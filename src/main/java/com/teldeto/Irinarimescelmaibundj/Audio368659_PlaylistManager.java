/*
 * Runs playlist load, expand and save requests as intents, one at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Callers start it with action
 * strings built from getActionPrefix, such as the one createLoadIntent makes. Each step writes a
 * PlaylistStatus to both the status field and a private SharedPreferences file, so the static
 * isLoading, isExpanding and isSaving checks can read progress without a service instance. The
 * static currentPlaylist is what a load produces and what expand and save consume, so those two
 * need a prior load or setCurrentPlaylist. Cancel requests are acted on in onStartCommand through
 * the volatile cancelled flag and the loader and expander fields.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368659_PlaylistManager  extends IntentService {
	/**
	 * Loader and expander of the request in progress; volatile because onStartCommand and
	 * onDestroy cancel them from the main thread while onHandleIntent uses them on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors; a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel request in onStartCommand; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
	 * carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
	public Audio368659_PlaylistManager() {
		super("Audio368659_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager.";
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a saved file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio368659_PlaylistManager.class);
		loadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);
		return loadIntent;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; the stored string must be a PlaylistStatus
	 * name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = null;
		settings = c.getSharedPreferences("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != settings) 
				&& settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Commit writes synchronously, so the status is in the preferences file that getStatus reads
	 * before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = null;
		SharedPreferences.Editor editor = null;
		settings = getSharedPreferences("com.teldeto.Irinarimescelmaibundj.Audio368659.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != settings) && (null != (editor = settings.edit()))) {
	      editor.putString("STATUS", newStatus.name());
	      editor.commit();
    }
	}
	
	/**
	 * The status name tells receivers which step failed; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)
				);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING)
				);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; otherwise a running or pending loader is
		// marked CANCELLED before the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null)
					&& (playlistLoader.isRunning()
							|| playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if ((playlistExpander != null)
				&& (playlistExpander.isPending()
						|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Kept in the field so a cancel request can mark this loader while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
        // Taken before load, so the age is measured from when the request started.
        final long currentTime = System.currentTimeMillis(); 
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					return null;
				}
				// A failed load returns null with the status still LOADING, which the not-loaded
				// broadcast then carries.
				if (playlistLoader.hasFailed()) {
					return null;
				}
				// Example with the default 86,400,000 ms: a file saved 90,000,000 ms before
				// currentTime is over the limit and marked STALE; a negative age, from a save time
				// after currentTime, is stale too. A max age of 0 or less skips the check.
				long loadedAge = currentTime - playlistLoader.savedAtMillis;
				if ((maxAgeMilliSecs > 0)
						&& ((loadedAge < 0) || (loadedAge > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success, or sets ERROR_SAVING and broadcasts ERROR when the
	 * input is missing or the write throws IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| ("".equals(filename))
				) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field, so onDestroy sees this loader while the status is SAVING and does
		// not cancel it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			// Notify the completion of saving
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
			// Returning here means the error path after the catch runs only when save threw.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Runs on the worker thread, one intent at a time; a null intent or an unknown action does
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is persisted before the filename is checked, so even a rejected request
				// passes through it and ends in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours
				final long maxAgeMilliSecs = 
						intent.getLongExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								86400000L);
				if ((filename == null)
						|| ("".equals(filename))
						) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after the load because a cancel arriving during it sets these from the
				// main thread; a cancel gives CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| 
            	((playlistLoader != null) // first time in this might not be set yet
            		&& (playlistLoader.isCancelled()))
            	|| 
            	((playlistExpander != null) // first time in this might not be set yet
            		&& (playlistExpander.isCancelled()))
				) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
        	return;
				}
				if (null != playlist) {
					if (playlist != null) {
						// We have loaded the playlist
						// Notify completion
						Intent broadcastPlaylistLoaded = new Intent();
						broadcastPlaylistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcastPlaylistLoaded.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", filename);
						broadcastPlaylistLoaded.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(broadcastPlaylistLoaded);
					}
					return;
				} 
				// Reached for stale, missing, failed or unreadable files; the status name in the
				// extra tells which.
				Intent broadcastPlaylistNotLoaded = new Intent();
				broadcastPlaylistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastPlaylistNotLoaded.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.STATUS", status.name());
				broadcastPlaylistNotLoaded.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
				return;
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expands the current playlist with four string arrays read from resource ids in
				// the extras; all four ids must name string-array resources.
				setStatus(PlaylistStatus.EXPANDING);
				// WARNING: assumes this is for the current playlist
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(
						"com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(
						"com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME");
				// Saving needs SAVE_AFTER_EXPANDING true and a non-empty filename; a null filename
				// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean save = (!"".equals(filename)) 
						&& intent.getBooleanExtra(
								"com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				// A cancel received before this point ends the request before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] files = 
									resources.getStringArray(filesResId);
							final String[] titles = 
									resources.getStringArray(titlesResId);
							final String[] descriptions = 
									resources.getStringArray(descriptionsResId);
							final String[] trackTypes = 
									resources.getStringArray(trackTypesResId);
							// Copies the playlist's metadata onto the expander, with folder going
							// in as storageKey.
							playlistExpander.source = playlist.source;
							playlistExpander.description = playlist.description;
							playlistExpander.version = playlist.version;
							playlistExpander.image = playlist.image;
							playlistExpander.storageKey = playlist.folder;
							expandedPlaylist = playlistExpander
									.expand(
											files, 
											titles,
											descriptions,
											trackTypes
											)
									.build();
						}
					}
				}
        // Checked before the result is used, so a cancelled expansion neither replaces
        // currentPlaylist nor is saved.
        if ((playlistExpander != null) // first time in this will not be set yet
						&& (playlistExpander.isCancelled())) {
  				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  				broadcastError(null, playlistId);
        	return;
				}
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then currentPlaylist is replaced and
					// PLAYLIST_EXPANDED is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// We have expanded the resource
						// Notify completion
						Intent broadcastPlaylistExpanded = new Intent();
						broadcastPlaylistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastPlaylistExpanded.putExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.PLAYLIST_ID", 
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastPlaylistExpanded);
					}
					// The save runs after the expanded broadcast and moves the status on from
					// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} 
				// Reached when expand produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// WARNING: assumes the current playlist should get saved
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel acts at
	 * once on a request already in onHandleIntent instead of waiting behind it. The cancel intent
	 * is still passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Flag the cancellation and stop any running loader or expander
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop; onDestroy then applies its own cancelling as well.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
