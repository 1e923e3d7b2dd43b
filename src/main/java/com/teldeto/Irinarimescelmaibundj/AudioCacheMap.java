/*
 * Holds per-track download state and persists it. Screens and services query and update entries by
 * URI, merge folds a newer map into this one, and read and write convert the whole map to and from
 * a JSON file. All entry state lives in one insertion-ordered map guarded by this object's
 * monitor, and reads hand out copies so callers never share an entry with the map. Status changes
 * leave through statusListener after the lock is released, and file locations come from
 * directory(), which needs ConnectivityChecker to have an application context.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache in memory: track URI -> CacheItem. The main thread, the sync task and the
 * cache services all use it, so every access to the entries is synchronized. Null or empty keys
 * read as absent and are never stored. Cache files are UTF-8 JSON:
 * {"version":1,"items":[{"key":..,"persistent":..,"status":..,"path":..,"progress":..}]}.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String file, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Kept for deletions the map would start itself; it starts none. */
    public volatile FileDeleteListener deleteListener;
    /** Called by setStatus, outside the lock. */
    public volatile AudioCacheApi.StatusListener statusListener;
    /**
     * Insertion order is kept, so snapshot, merge and write list keys in the order they were first
     * added; putting an existing key again keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private static boolean isKey(String key) {
        return key != null && key.length() > 0;
    }

    /** The entry for the key, created when absent. Call with the lock held. */
    private CacheItem entry(String key) {
        // Only reached with a key that already passed isKey, so empty keys never get an entry.
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
        }

        return item;
    }

    /** Copies of all entries. */
    synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            // Each value is copied, so the snapshot can be used without the lock and later edits
            // to this map do not show through it.
            copy.put(e.getKey(), e.getValue().copy());
        }

        return copy;
    }

    /**
     * Takes in the entries of other, the newer map. For a key in both, other's values win unless
     * they are empty (NONE status, "" path, 0 progress); persistent is kept if either has it.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }

        // The other map is snapshotted under its own lock before this one is taken, so the two
        // monitors are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> newer = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : newer.entrySet()) {
                CacheItem theirs = e.getValue();
                CacheItem mine = this.items.get(e.getKey());
                if (mine == null) {
                    // The snapshot copy belongs to no one else, so it can be stored directly.
                    this.items.put(e.getKey(), theirs);
                    continue;
                }

                // Example: mine {DOWNLOADING, false, "", 40} and theirs {NONE, true, "/x.mp3", 0}
                // give {DOWNLOADING, true, "/x.mp3", 40}. No statusListener call is made for
                // merged changes.
                if (theirs.status != CacheItem.Status.NONE) {
                    mine.status = theirs.status;
                }
                mine.persistent |= theirs.persistent;
                if (theirs.path.length() > 0) {
                    mine.path = theirs.path;
                }
                if (theirs.progress != 0) {
                    mine.progress = theirs.progress;
                }
            }
        }
    }

    public synchronized boolean hasEntry(String key) {
        return isKey(key) && this.items.containsKey(key);
    }

    /** True when the entry exists and its file is kept, whether or not a path is recorded. */
    public synchronized boolean isInCache(String key) {
        CacheItem item = isKey(key) ? this.items.get(key) : null;
        return item != null && item.persistent;
    }

    /** A copy of the entry, or an empty item. Never null. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = isKey(key) ? this.items.get(key) : null;
        // Returning a copy keeps callers from changing the stored entry outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = isKey(key) ? this.items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Creates the entry if absent. A new entry or a changed status is reported to statusListener,
     * which is what marks the cache as changed for the next save.
     */
    public void setStatus(String key, CacheItem.Status status) {
        if (!isKey(key)) {
            return;
        }

        if (status == null) {
            status = CacheItem.Status.NONE;
        }

        boolean changed;
        synchronized (this) {
            CacheItem item = this.items.get(key);
            // changed is decided before entry() creates the item, so a first status, even NONE, is
            // reported.
            changed = item == null || item.status != status;
            this.entry(key).status = status;
        }

        // The listener is read once into a local and called after the lock is released, so it can
        // call back into this map without the monitor being held.
        AudioCacheApi.StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPersistent(String key, boolean persistent) {
        if (isKey(key)) {
            this.entry(key).persistent = persistent;
        }
    }

    public synchronized void setProgress(String key, int value) {
        if (isKey(key)) {
            this.entry(key).progress = value;
        }
    }

    /**
     * The entry's path, or "" when absent. The screens also pass a CacheItem.path here: a path
     * inside getDirectory() that is not a key is returned unchanged.
     */
    public String getFilePath(String key) {
        if (!isKey(key)) {
            return "";
        }

        // An entry wins over the directory test even when its path is "", so such a key returns
        // "".
        synchronized (this) {
            CacheItem item = this.items.get(key);
            if (item != null) {
                return item.path;
            }
        }

        // Example: a key audio_cache/a.mp3 under the directory that has no entry is returned
        // unchanged, while a path elsewhere gives ""; the added separator keeps a sibling such as
        // audio_cache2 from matching.
        String directory = directory();
        return directory.length() > 0 && key.startsWith(directory + File.separator) ? key : "";
    }

    public synchronized void setFilePath(String key, String path) {
        if (isKey(key)) {
            this.entry(key).path = path != null ? path : "";
        }
    }

    /**
     * A new path inside getDirectory() for the URI, made of its sanitised last path segment and a
     * hash of the whole URI, e.g. ".../Song_1_3fa9c2d1.mp3". Stores nothing. "" before the
     * directory is known.
     */
    public String makeFilePath(String key) {
        String directory = directory();
        if (directory.length() == 0 || key == null) {
            return "";
        }

        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        int dot = name.lastIndexOf('.');
        // With no dot the whole name is the base and the suffix is empty.
        if (dot < 0) {
            dot = name.length();
        }

        String base = name.substring(0, dot);
        if (base.length() == 0) {
            base = "audio";
        }

        // The hash covers the full URI, so two URIs with the same file name get different paths
        // unless their hashes collide; %08x prints a negative hash as its unsigned 32-bit hex
        // form.
        return new File(directory, base + "_" + String.format("%08x", key.hashCode()) + name.substring(dot)).getAbsolutePath();
    }

    /** Absolute path of the download folder, "" before ConnectivityChecker.init. */
    public String getDirectory() {
        return directory();
    }

    static String directory() {
        Context context = ConnectivityChecker.appContext();
        if (context == null) {
            return "";
        }

        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files directory is used instead.
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (base == null) {
            base = context.getFilesDir();
        }

        // Only the path is computed; the audio_cache folder is not created here.
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /** Reads a cache file into a new map without listeners. Unknown statuses read as NONE. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Reads until the stream reports end (-1) and buffers the whole file before parsing.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }

        AudioCacheMap map = new AudioCacheMap(null);
        // A file without an items array yields an empty map.
        JSONArray entries = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).optJSONArray("items");
        for (int i = 0; entries != null && i < entries.length(); ++i) {
            JSONObject entry = entries.getJSONObject(i);
            String key = entry.optString("key", "");
            // Entries with a missing or empty key are skipped, keeping the rule that empty keys
            // are never stored; a repeated key overwrites the earlier one in its original
            // position.
            if (key.length() == 0) {
                continue;
            }

            CacheItem item = CacheItem.empty();
            // Missing persistent and progress fields read as false and 0.
            item.persistent = entry.optBoolean("persistent");
            try {
                item.status = CacheItem.Status.valueOf(entry.optString("status", ""));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            item.path = entry.optString("path", "");
            item.progress = entry.optInt("progress");
            // Stored straight into items, bypassing setStatus, so loading reports no changes.
            map.items.put(key, item);
        }

        return map;
    }

    /** Writes a snapshot to a temporary file beside file and renames it over file. */
    void write(File file) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // Serialises a copy, so the lock is not held during JSON building or disk I/O.
        for (Map.Entry<String, CacheItem> e : this.snapshot().entrySet()) {
            CacheItem item = e.getValue();
            entries.put(new JSONObject().put("key", e.getKey()).put("persistent", item.persistent)
                    .put("status", item.status.name()).put("path", item.path).put("progress", item.progress));
        }

        byte[] data = new JSONObject().put("version", 1).put("items", entries).toString().getBytes(StandardCharsets.UTF_8);
        // The temporary file sits in the same directory, so renameTo stays within one filesystem
        // and replaces the target in one step.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(data);
                // Data is forced to storage before the rename, so the target never names a file
                // whose bytes were not yet written.
                out.getFD().sync();
            }

            // On failure the old file is left as it was and the caller gets an IOException.
            if (!temp.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
        } finally {
            // After a successful rename the temporary name no longer exists, so this delete only
            // removes what a failed write left behind.
            temp.delete();
        }
    }
}
