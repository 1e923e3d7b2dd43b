/*
 * Keeps one current AudioCacheMap of audio entries, named by a cache file, and runs downloads,
 * saves and loads by starting other services and listening to their local broadcasts through four
 * inner receivers. The constructor sets up the current map and two listeners, and onCreate must
 * run before any broadcast, since it creates the broadcast manager and registers the receivers. A
 * static registry lets a map be found by its file name; savingFile and loadingFile hold the save
 * or load in flight, and a queued load starts once a save reports back. A count of active jobs
 * keeps the service in the foreground, and when it drops to zero the map is saved if it changed
 * after the last save.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so every instance and static caller share it; registerCache creates it on first use.
     * A ConcurrentHashMap refuses null keys and values, which is why registerCache ignores empty
     * names and removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set only in onCreate; every broadcast helper and receiver sends through it.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * currentFile names the file that backs this.cache and starts empty, meaning no file has been
     * chosen yet. savingFile and loadingFile hold the file whose saver or loader job is in flight;
     * they drop a second start for the same file and filter out results for other files, and each
     * receiver empties them once the job reports back.
     */
    private String currentFile = "", queuedFile = "", savingFile, loadingFile;
    /**
     * lastChangeTime is stamped on every status change and after each load or merge, and
     * lastSaveTime on each SAVED result for savingFile. Both start at 0, so hasChanged stays false
     * until the first change.
     */
    private long lastChangeTime, lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys whose download is in flight. Null stands for the empty set: removePending drops it when
     * it empties and addPending makes it again.
     */
    private Set<String> pendingFiles;
    /**
     * Number of jobs holding the foreground notification; decrementActiveCount never lets it fall
     * below zero.
     */
    private int activeCount;
    private AudioCacheApi.StatusListener listener;
    /**
     * mapListener and statusListener are attached to every map that becomes current, so deletions
     * and status changes in whichever map is current turn into this service's broadcasts.
     */
    private AudioCacheMap.FileDeleteListener mapListener;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * The current map. It is null only after onDestroy, which is why each public accessor checks
     * it.
     */
    AudioCacheMap cache;

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind again, when a client binds
        // after all clients have unbound.
        return true;
    }

    /**
     * Keeps the text after the last '/', and looks for '\\' only when there is no '/'. For example
     * "/data/audio/a.mp3" gives "a.mp3", "C:\\x\\y.ogg" gives "y.ogg", "a\\b/c" gives "c", a name
     * without separators comes back unchanged, and null gives "". Used for the progress
     * notification text.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        } else {
            int separator = path.lastIndexOf('/');
            if (separator < 0) {
                separator = path.lastIndexOf('\\');
            }

            if (separator >= 0) {
                path = path.substring(separator + 1);
            }

            return path;
        }
    }

    /**
     * Built once and reused, so each caller sets only the content text and progress. The channel
     * id matches the channel that onCreate creates on Android O and later. Because of
     * setOnlyAlertOnce, frequent progress updates don't alert the user again.
     */
    private NotificationCompat.Builder buildNotification() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    private boolean hasChanged() {
        // True only when a status change or load came after the last confirmed save.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Sets the "notfound_" flag for the file in the same private preferences that loadAndMerge
     * reads, so that file is never handed to the loader for merging again. This class only ever
     * writes true to that key.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }

            }
        }
    }

    /**
     * Used when a finished download belongs to a cache file that is no longer current.
     * AudioCacheUpdater is asked to record the download in that file, and its reply comes back to
     * AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent source) {
        boolean valid;
        // Each labelled block sets valid to true only for a non-null, non-empty string, so the
        // intent is sent only when the file name, key and path are all present.
        checkCacheFile: {
            if (cacheFileName != null) {
                if (!cacheFileName.isEmpty()) {
                    valid = true;
                    break checkCacheFile;
                }
            }

            valid = false;
        }

        if (valid) {
            checkKey: {
                if (key != null) {
                    if (!key.isEmpty()) {
                        valid = true;
                        break checkKey;
                    }
                }

                valid = false;
            }

            if (valid) {
                checkPath: {
                    if (path != null) {
                        if (!path.isEmpty()) {
                            valid = true;
                            break checkPath;
                        }
                    }

                    valid = false;
                }

                if (valid) {
                    Intent updaterIntent = new Intent("com.teldeto.Irinarimescelmaibundj.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
                    if (source != null) {
                        // Copies the source broadcast's extras first, so AUTOPLAY and
                        // AUTOPLAY_INTENT travel along, and the three puts below then override any
                        // extras with the same names.
                        updaterIntent.putExtras(source.getExtras());
                    }

                    updaterIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    updaterIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.KEY", key);
                    updaterIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.PATH", path);
                    // Started as a foreground service, unlike the loader and downloader, which use
                    // plain startService.
                    ContextCompat.startForegroundService(this, updaterIntent);
                }

            }
        }
    }

    /**
     * Each finished, cancelled or failed job counted by download comes through here. For example,
     * with two downloads running the count goes 2 to 1 and the service stays in the foreground;
     * the next call reaches 0, starts a save if anything changed and removes the notification.
     */
    private void decrementActiveCount() {
        --this.activeCount;
        if (this.activeCount <= 0) {
            this.activeCount = 0;
            this.saveCurrentCache();
            this.stopForeground(true);
        }

    }

    /**
     * Saves under currentFile. When no file has been chosen, currentFile is empty and startSaver
     * does nothing.
     */
    private void saveCurrentCache() {
        if (this.hasChanged()) {
            System.currentTimeMillis();
            this.startSaver(this.currentFile, this.cache);
        }

    }

    /**
     * Unlike saveCurrentCache, this saves without checking hasChanged.
     */
    private void saveToCache(String fileName) {
        this.startSaver(fileName, this.cache);
    }

    /**
     * The saver intent carries only the file name, so the map is first put in the static registry
     * under that name, where getCache finds it. A second request for the file already being saved
     * is dropped. A request for a different file starts anyway and replaces savingFile, so only
     * the latest save's result passes the check in the saver receiver.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(this.savingFile)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, map);
                    saverIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME", fileName);
                    this.savingFile = fileName;
                    ContextCompat.startForegroundService(this, saverIntent);
                }

            }
        }
    }

    /**
     * Drops a repeat request for the file already loading. If this file was queued, the queue is
     * cleared, because its load has now started. The result arrives as a loader broadcast and is
     * handled by AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME", fileName);
                this.loadingFile = fileName;
                this.startService(loaderIntent);
                if (fileName.equals(this.queuedFile)) {
                    this.queuedFile = "";
                }

            }
        }
    }

    /**
     * With no map registered under the name, a new map is made current and registered at once, and
     * the loader is started. With merge it takes in the entries of the map that was current. The
     * LOADED broadcast calls this again with merge set. With merge, the map that was current is
     * handed to merge on the registered one when the two differ.
     */
    private void switchCache(String fileName, boolean merge) {
        // A file switched away from earlier is still in the registry, so switching back reuses its
        // map in memory instead of loading it again.
        AudioCacheMap map = getCache(fileName);
        // The new map is current and registered before the loader answers, so callers see an empty
        // map at once. For example, the first changeCacheFile("main") gets no registered map,
        // makes a fresh map, merges in the entries gathered so far, registers it as "main" and
        // starts loading "main".
        if (map == null) {
            AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(this.mapListener);
            if (merge) {
                this.cache.merge(previous);
            }

            this.cache.statusListener = this.statusListener;
            registerCache(fileName, this.cache);
            this.startLoader(fileName);
        } else {
            // A map from the registry may have been detached in onDestroy, so this service's
            // listeners are attached again before it becomes current.
            map.deleteListener = this.mapListener;
            map.statusListener = this.statusListener;
            if (merge && this.cache != null && map != this.cache) {
                map.merge(this.cache);
            }

            this.cache = map;
        }

        // Set in both branches, so download broadcasts tagged with this name count as current from
        // now on.
        this.currentFile = fileName;
    }

    /**
     * Being a set, a key that download already added and that the DOWNLOADING broadcast adds again
     * is held once.
     */
    private void addPending(String key) {
        if (this.pendingFiles == null) {
            this.pendingFiles = new ArraySet<>();
        }

        this.pendingFiles.add(key);
    }

    /**
     * Runs for a LOADED result from loadAndMerge. The loaded map takes in the current map's
     * entries, becomes current and is registered under the current name, while currentFile stays
     * the same. Then the other file is deleted, flagged as not found and removed from the
     * registry. Returns true only when a registered map was found, and only then does the receiver
     * stamp a change and broadcast LOADED. The current file, or any name without a registered map,
     * returns false.
     */
    private boolean mergeAndDelete(String fileName) {
        boolean merged = false;
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.currentFile)) {
                AudioCacheMap map = getCache(fileName);
                if (map != null) {
                    if (map != null) {
                        map.deleteListener = this.mapListener;
                        map.statusListener = this.statusListener;
                        if (map != this.cache && this.cache != null) {
                            map.merge(this.cache);
                        }

                        this.cache = map;
                        // Registering under the current name makes getCache(currentFile) return
                        // the merged map; registerCache ignores the call while no file has been
                        // chosen.
                        registerCache(this.currentFile, this.cache);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the loaded file lives.
                    File file = this.getFileStreamPath(fileName);
                    String absolutePath = file.getAbsolutePath();
                    if (file.exists()) {
                        // the result of deleting the merged file is ignored
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                            }
                        })).execute(absolutePath);
                    }

                    // The flag is set even when no file exists on disk, so later loadAndMerge
                    // calls for this name stop at the preferences check.
                    markNotFound(this, fileName);
                    if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                        cacheRegistry.remove(fileName);
                    }

                    merged = true;
                }
            }
        }

        return merged;
    }

    /**
     * Removing a key that is not present changes nothing, so a second CANCELLED or ERROR for the
     * same key is harmless.
     */
    private void removePending(String key) {
        if (this.pendingFiles != null) {
            this.pendingFiles.remove(key);
            if (this.pendingFiles.isEmpty()) {
                this.pendingFiles = null;
            }
        }

    }

    /**
     * A null key or an empty set gives false.
     */
    final boolean isPending(String key) {
        return this.pendingFiles != null && key != null && this.pendingFiles.contains(key);
    }

    /**
     * Public and static, so other components can register or look up maps without a service
     * instance. Passing a null map removes the entry.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                } else {
                    cacheRegistry.remove(fileName);
                }

            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or for a name that was
     * never registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheRegistry != null ? cacheRegistry.get(fileName) : null;
    }

    /**
     * The generic form: FILE is empty and no ERROR_MESSAGE is added, so listeners can tell it
     * apart from broadcastFileError.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastFileError(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILE", file);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for both a cancelled load and a cancelled save; the file name is the only thing that
     * tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean download(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is served from the cache, or a download was
     * started. Returns false when there is no map, the URI is empty, or there is no connection. A
     * pending URI returns before the count is raised, so asking twice for the same URI starts one
     * job and counts it once.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(fromUri)) {
            return true;
        } else {
            Notification notification = this.buildNotification().setContentText("").build();
            // Each call past the pending check counts one active job, and a call that starts no
            // download ends it again. It also puts the service in the foreground under the
            // download notification id, which progress updates later reuse.
            ++this.activeCount;
            this.startForeground(R.id.audio_download_notification, notification);
            if (this.cache != null && fromUri != null && fromUri.length() > 0) {
                String path;
                // A cache entry whose file is gone from disk falls through and is downloaded
                // again, and overwrite skips this shortcut altogether.
                if (!overwrite && this.cache.isInCache(fromUri)) {
                    path = this.cache.getFilePath(fromUri);
                    if ((new File(path)).exists()) {
                        this.cache.setStatus(fromUri, CacheItem.Status.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TO_PATH", path);
                        this.broadcastManager.sendBroadcast(broadcast);
                        this.decrementActiveCount();
                        return true;
                    }
                }

                // With no connection the method falls through to the decrement below, so the
                // notification disappears again when nothing else is running.
                if (ConnectivityChecker.isAvailable()) {
                    this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    (new File(this.cache.getDirectory())).mkdirs();
                    // The new path is stored in the map first, and TO_PATH below is read back from
                    // the map.
                    path = this.cache.makeFilePath(fromUri);
                    this.cache.setFilePath(fromUri, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TO_PATH", this.cache.getFilePath(fromUri));
                    downloadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY", autoplay);
                    // Tags the job with the file that is current at start. If the user switches
                    // files before it finishes, the DOWNLOADED broadcast no longer matches
                    // currentFile, and the receiver hands the result to the updater for this file.
                    downloadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    downloadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloadIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.OVERWRITE", false);
                    // Passes text/html under the extra for MIME types the download must not
                    // accept.
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.teldeto.Irinarimescelmaibundj.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    this.startService(downloadIntent);
                    // The URI stays pending, and the count stays raised, until
                    // FileDownloaderReceiver or AudioCacheUpdaterReceiver sees it finish, cancel
                    // or fail.
                    this.addPending(fromUri);
                    return true;
                }
            }

            this.decrementActiveCount();
            return false;
        }
    }

    /**
     * Returns false with no map, an empty key, no connection or an entry not in the cache.
     * Otherwise it returns true at once, even when the stored path is empty and nothing is done.
     * When the file exists, the result comes later through the callback: on success the entry
     * loses its persistent flag, goes back to READY and DELETED is broadcast; on failure a file
     * error is broadcast. When the file is already gone, the flags are reset at once and nothing
     * is broadcast.
     */
    public final boolean deleteFromCache(final String key) {
        if (this.cache != null && key != null && key.length() > 0 && ConnectivityChecker.isAvailable() && this.cache.isInCache(key)) {
            final String path = this.cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                // The callback reads the cache field when the delete finishes, so
                                // after a file switch in between, the flags are changed in the map
                                // that is current at that moment.
                                AudioCacheService.this.cache.setPersistent(key, false);
                                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastFileError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    })).execute(path);
                } else {
                    this.cache.setPersistent(key, false);
                    this.cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled, and others are ignored. This just sends
     * CANCEL to the downloader; the CANCELLED status and the lower count come later with the
     * downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.teldeto.Irinarimescelmaibundj.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(cancelIntent);
            }
        }

    }

    /**
     * Without a current map this returns CacheItem.empty() rather than null. The delegating
     * methods below likewise return false or "", or do nothing, when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

    public final void setProgress(String key, int value) {
        if (this.cache != null) {
            this.cache.setProgress(key, value);
        }

    }

    public final boolean hasEntry(String key) {
        return this.cache != null && this.cache.hasEntry(key);
    }

    public final boolean isInCache(String key) {
        return this.cache != null && this.cache.isInCache(key);
    }

    public final String getFilePath(String key) {
        return this.cache != null ? this.cache.getFilePath(key) : "";
    }

    /**
     * fileName must not be null. Asking for the current file does nothing. When a file is current,
     * its map is registered and saved without a change check, and the switch does not merge, so
     * the new file starts from its own data. With no map, or no file chosen yet, the switch
     * merges, so entries gathered before any file was named carry over.
     */
    public final void changeCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFile)) {
                    return;
                }

                if (this.currentFile != null && this.currentFile.length() > 0) {
                    registerCache(this.currentFile, this.cache);
                    this.saveToCache(this.currentFile);
                    this.switchCache(fileName, false);
                    return;
                }
            }

            this.switchCache(fileName, true);
        }

    }

    /**
     * Queues a load flagged MERGE_AND_DELETE, and AudioCacheLoaderReceiver finishes it: LOADED
     * runs mergeAndDelete, and FILE_NOT_FOUND sets the not-found flag. loadingFile is not set, so
     * startLoader's repeat check doesn't apply, and a repeat call before the result starts a
     * second loader. The current file and files flagged not found are skipped.
     */
    public final void loadAndMerge(String fileName) {
        boolean notFound;
        if (fileName.length() > 0) {
            // If the preferences can't be read, the file counts as not flagged.
            readNotFound: {
                if (fileName.length() > 0) {
                    SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (preferences != null) {
                        notFound = preferences.getBoolean("notfound_" + fileName, false);
                        break readNotFound;
                    }
                }

                notFound = false;
            }

            if (!notFound && !fileName.equals(this.currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.teldeto.Irinarimescelmaibundj.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }

    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }

    }

    public final void setPersistent(String key, boolean persistent) {
        if (this.cache != null) {
            this.cache.setPersistent(key, persistent);
        }

    }

    /**
     * Dispatches on the intent's action. For SAVE_CACHE and LOAD_CACHE, a missing or empty
     * FILENAME falls back to currentFile when one is set. With ONLY_IF_CHANGED, the save is
     * skipped unless hasChanged is true. DOWNLOAD and DELETE pass their extras to download and
     * deleteFromCache. Unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.teldeto.Irinarimescelmaibundj.AudioCache.action.START")) {
            // starting the service needs no further work
        } else if (action.equals("com.teldeto.Irinarimescelmaibundj.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME");
            String target = fileName;
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null) {
                target = fileName;
                if (this.currentFile.length() > 0) {
                    target = this.currentFile;
                }
            }

            if (!intent.getBooleanExtra("com.teldeto.Irinarimescelmaibundj.extra.ONLY_IF_CHANGED", false) || this.hasChanged()) {
                this.saveToCache(target);
            }
        } else if (action.equals("com.teldeto.Irinarimescelmaibundj.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME");
            String target = fileName;
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null) {
                target = fileName;
                if (this.currentFile.length() > 0) {
                    target = this.currentFile;
                }
            }

            this.startLoader(target);
        } else if (action.equals("com.teldeto.Irinarimescelmaibundj.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.teldeto.Irinarimescelmaibundj.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.teldeto.Irinarimescelmaibundj.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.teldeto.Irinarimescelmaibundj.AudioCache.action.DELETE")) {
            this.deleteFromCache(intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI"));
        }

        // 2 is the value of Service.START_NOT_STICKY, so the system does not restart the service
        // on its own after killing it.
        return 2;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before anything can reach download or deleteFromCache, both of which call
        // ConnectivityChecker.isAvailable.
        ConnectivityChecker.init(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later post notifications only to an existing channel, and the builder uses
        // the id "audio_cache". Low importance keeps it silent, and secret visibility hides it on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The constructor has already made a map, so normally this keeps it; a map is replaced
        // only when it is missing or is the EMPTY map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.mapListener);
        }

        // The constructor builds the map before it creates statusListener, so the listener is
        // attached here. Status changes start reaching broadcasts only from this point.
        this.cache.statusListener = this.statusListener;
        IntentFilter downloadFilter;
        // Each receiver is registered at most once, since it is guarded by its null field, which
        // onDestroy sets back to null.
        if (this.downloaderReceiver == null) {
            downloadFilter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloadFilter);
            }
        }

        IntentFilter cacheFilter;
        if (this.saverReceiver == null) {
            cacheFilter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.AudioCacheSaver.broadcast.SAVED");
            cacheFilter.addAction("com.teldeto.Irinarimescelmaibundj.AudioCacheSaver.broadcast.CANCELLED");
            cacheFilter.addAction("com.teldeto.Irinarimescelmaibundj.AudioCacheSaver.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, cacheFilter);
                // savingFile and loadingFile start out empty, as a cleared slot, once their
                // receivers are listening.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            cacheFilter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.AudioCacheLoader.broadcast.LOADED");
            cacheFilter.addAction("com.teldeto.Irinarimescelmaibundj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheFilter.addAction("com.teldeto.Irinarimescelmaibundj.AudioCacheLoader.broadcast.CANCELLED");
            cacheFilter.addAction("com.teldeto.Irinarimescelmaibundj.AudioCacheLoader.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, cacheFilter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            downloadFilter = new IntentFilter("com.teldeto.Irinarimescelmaibundj.AudioCacheUpdater.broadcast.SAVED");
            downloadFilter.addAction("com.teldeto.Irinarimescelmaibundj.AudioCacheUpdater.broadcast.CANCELLED");
            downloadFilter.addAction("com.teldeto.Irinarimescelmaibundj.AudioCacheUpdater.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, downloadFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Unregistering first ensures no late broadcast from a helper service touches the map that
        // is released below.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Saves only if something changed after the last save. The saver's result can't be
        // received any more, because its receiver is already gone.
        this.saveCurrentCache();
        // The registry is static and may still hold this map after the service is gone, so the
        // service's listeners are removed from it.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    public AudioCacheService() {
        this.listener = null;
        // Created before the first map, so the map is built with it and delete results turn into
        // DELETED or ERROR broadcasts.
        this.mapListener = new AudioCacheMap.FileDeleteListener() {
            @Override
            public final void onFileDeleted(String file, String path, boolean deleted) {
                if (deleted) {
                    AudioCacheService.this.broadcastDeleted(file, path);
                } else {
                    AudioCacheService.this.broadcastFileError(file, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }

            }
        };
        this.cache = new AudioCacheMap(this.mapListener);
        // Each status change in the current map stamps lastChangeTime, which makes hasChanged true
        // until the next save. It is then relayed as a STATUS_CHANGE broadcast, with the enum
        // name, and passed to listener when one is set.
        this.statusListener = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.Status status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService service = AudioCacheService.this;
                Intent broadcast = new Intent();
                broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.STATUS_CHANGE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.STATUS", status.name());
                broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILE", file);
                service.broadcastManager.sendBroadcast(broadcast);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(file, status);
                }

            }
        };
    }

    /**
     * Turns the downloader's broadcasts into cache status and the service's own broadcasts. An
     * event is handled only when it is tagged with the current file, or when the current map
     * already has an entry for the URI. Done, cancelled and failed jobs lower the count only when
     * they were counted: tagged current or still pending. That stops one job from being counted
     * down twice.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent;
            if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile)) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }

            String fromUri;
            if ("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI");
                // The downloader may report a URI that is not pending yet, so it is added here as
                // well.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    AudioCacheService service = AudioCacheService.this;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.TO_PATH", toPath);
                    service.broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.TO_PATH");
                        // A finished download is marked persistent before its status changes, so a
                        // listener reacting to DOWNLOADED sees the entry as persistent.
                        AudioCacheService.this.cache.setPersistent(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        boolean wasActive;
                        // Decided before removePending, which would otherwise hide that this URI
                        // was counted.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            wasActive = true;
                        } else {
                            wasActive = false;
                        }

                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasActive) {
                            AudioCacheService.this.decrementActiveCount();
                        }
                    }

                    // Runs even when the current map had no entry. For example, download "u"
                    // starts under file "a", and the user switches to "b": the DOWNLOADED
                    // broadcast carries "a", "u" is still pending so the count drops once, and the
                    // updater records "u" in "a". Its later SAVED broadcast finds "u" no longer
                    // pending and does not lower the count again.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(cacheFileName, fromUri, toPath, intent);
                    }
                }
            } else {
                if ("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    fromUri = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasEntry(fromUri))) {
                        long progressBytes = intent.getLongExtra("com.teldeto.Irinarimescelmaibundj.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.teldeto.Irinarimescelmaibundj.extra.TOTAL_BYTES", 0L);
                        String text = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.TO_PATH");
                        if (text != null) {
                            text = AudioCacheService.fileNameOf(text);
                        } else {
                            text = "";
                        }

                        // Uses the same id as startForeground in download, so this updates the
                        // foreground notification rather than posting a second one. The text is
                        // just the file name from TO_PATH.
                        Notification notification = AudioCacheService.this.buildNotification().setContentText(text).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else if ("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasEntry(fromUri))) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            AudioCacheService.this.removePending(fromUri);
                            AudioCacheService.this.decrementActiveCount();
                        }
                    }
                } else if ("com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasEntry(fromUri))) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on together with the URI;
                        // without one, the generic error is sent.
                        if (message != null && message.length() > 0) {
                            AudioCacheService service = AudioCacheService.this;
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILE", fromUri);
                            service.broadcastManager.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            AudioCacheService.this.removePending(fromUri);
                            AudioCacheService.this.decrementActiveCount();
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles loader results. Results for a MERGE_AND_DELETE load go to mergeAndDelete or the
     * not-found flag. For a plain load, LOADED is acted on only when it is for the current file,
     * while CANCELLED and errors are acted on only when they are for loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mergeAndDelete;
            String fileName;
            if ("com.teldeto.Irinarimescelmaibundj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.teldeto.Irinarimescelmaibundj.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge changes the current file's data, so the change is stamped; the
                        // next saveCurrentCache then writes it, and the deleted file's entries
                        // live on in it.
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }

                        long now = System.currentTimeMillis();
                        AudioCacheService.this.lastChangeTime = now;
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else {
                if ("com.teldeto.Irinarimescelmaibundj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    fileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME");
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.loadingFile = "";
                    }
                } else if ("com.teldeto.Irinarimescelmaibundj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    fileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME");
                    // A missing merge source is only flagged, not reported, so loadAndMerge skips
                    // it from then on.
                    mergeAndDelete = intent.getBooleanExtra("com.teldeto.Irinarimescelmaibundj.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                } else {
                    if ("com.teldeto.Irinarimescelmaibundj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        fileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME");
                        // Errors from a merge load are not reported, and loadingFile is left as it
                        // is.
                        boolean merging = intent.getBooleanExtra("com.teldeto.Irinarimescelmaibundj.extra.MERGE_AND_DELETE", false);
                        if (!merging && fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.loadingFile = "";
                            return;
                        }
                    }

                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies for downloads that finished under a file that was not
     * current. The extras copied in startUpdater bring AUTOPLAY and AUTOPLAY_INTENT back here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.teldeto.Irinarimescelmaibundj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.teldeto.Irinarimescelmaibundj.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // FileDownloaderReceiver may already have removed the key and lowered the
                    // count. In that case DOWNLOADED is only broadcast again, so the count drops
                    // at most once per job.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.decrementActiveCount();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else {
                if ("com.teldeto.Irinarimescelmaibundj.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    key = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.KEY");
                    // Only a key that is still pending is cleared and counted down; otherwise
                    // these results change nothing.
                    if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.decrementActiveCount();
                    }
                } else if ("com.teldeto.Irinarimescelmaibundj.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    key = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.KEY");
                    if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.decrementActiveCount();
                    }
                }

            }
        }
    }

    /**
     * Handles saver results, but only for the file in savingFile; results for an earlier, replaced
     * save are ignored. Each outcome empties savingFile and then starts the queued load, if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.teldeto.Irinarimescelmaibundj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    long now = System.currentTimeMillis();
                    // Stamping lastSaveTime makes hasChanged false until the next status change or
                    // load.
                    AudioCacheService.this.lastSaveTime = now;
                    AudioCacheService service = AudioCacheService.this;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.teldeto.Irinarimescelmaibundj.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME", fileName);
                    service.broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFile = "";
                    // The loader starts only once the save has reported back, so the load doesn't
                    // run while that save is still in progress.
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else {
                if ("com.teldeto.Irinarimescelmaibundj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    fileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME");
                    if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.savingFile = "";
                        if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.queuedFile);
                            AudioCacheService.this.queuedFile = "";
                        }
                    }
                } else if ("com.teldeto.Irinarimescelmaibundj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    fileName = intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.extra.FILENAME");
                    if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.savingFile = "";
                        if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.queuedFile);
                            AudioCacheService.this.queuedFile = "";
                        }
                    }
                }

            }
        }
    }
}
