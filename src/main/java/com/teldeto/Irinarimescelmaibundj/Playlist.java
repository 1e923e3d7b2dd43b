/*
 * Models a screen's track list as an unmodifiable item list plus a current display index, and a
 * separate play order that previous and advance walk. The play order is item order when
 * sequential, or a lazily built permutation when shuffling; repeatMode decides whether the steps
 * wrap. PlaylistExpander collects AudioItems from parallel string arrays, and build copies them
 * into a Playlist. PlaylistLoader turns a Playlist into versioned JSON and back, tracking its
 * progress in a volatile state that a cancel from another thread can freeze.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and repeat and shuffle modes. The items never
 * change after the playlist is built, so size() and getItem() may be called from any thread; the
 * rest is used on the main thread. Playlists are built by PlaylistExpander and read and written as
 * JSON by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning activity's class name; identifies the playlist across reloads and expansions. */
    public String id;
    public String title;
    public String description;
    public String source;
    public String version;
    public String image;
    /** Assets sub-folder of the ASSET items; null or "" means the assets root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Runtime only, not persisted. */
    public AudioService.PlayerState playbackState = AudioService.PlayerState.Stopped;

    /**
     * An unmodifiable copy made in the constructor, so neither the builder's list nor any caller
     * can change it later.
     */
    private final List<AudioItem> items;
    /**
     * Display index of the current item. It is -1 only for an empty playlist and otherwise always
     * in range, since every writer uses a valid index or goes through setCurrentIndex.
     */
    private int currentIndex;
    /** Play order while shuffling: a permutation of item indices; null until shuffle() runs. */
    private int[] shuffleOrder;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Called before playlists are compared; nothing needs initialising. */
    public static void init() {
    }

    /**
     * True when any track is remote or live: such a list is built by the screen's playlist manager,
     * saved and refreshed. A missing or empty array gives false.
     */
    public static boolean canExpand(Context ctx, int typesResId, int filesResId) {
        Resources res = ctx.getResources();
        String[] files = stringArray(res, filesResId);
        String[] types = stringArray(res, typesResId);
        for (int i = 0; i < files.length; i++) {
            // Blank file entries are skipped, and a missing type counts as "". For example, a file
            // containing "://" with no type is REMOTE and makes this true, while a plain name with
            // no type is ASSET.
            if (!files[i].trim().isEmpty() && kindOf(entry(types, i), files[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Same logical playlist (same id); the items may differ. */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are null match only when they are the same object.
        return other != null && (this == other || (id != null && id.equals(other.id)));
    }

    public boolean isIdentical(Object other) {
        // Reference identity, unlike matches (same id) and isSameContent (same items).
        return this == other;
    }

    /** Same items in the same item order (the shuffle play order is not compared). */
    public boolean isSameContent(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // AudioItem.matches decides for each pair, so the same items in a different order are
            // not the same content.
            if (!getItem(i).matches(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    /** The item at display index i, or null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return 0 <= i && i < size();
    }

    /** Ignored when i is not a valid index. */
    public void setCurrentIndex(int i) {
        // For example, with 3 items, setCurrentIndex(3) or setCurrentIndex(-1) leaves the index
        // unchanged.
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    /** The current index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        // currentIndex is -1 for an empty playlist, so the explicit check keeps isCurrentIndex(-1)
        // false there.
        return i != -1 && i == currentIndex;
    }

    /**
     * Steps back in play order. At the first position it wraps to the last unless repeat is OFF;
     * with no current index it goes to the first position. Returns false when it did not move.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example with shuffle order [2,0,1] and current 0: pos 1 becomes 0, so current becomes 2.
        // From current 2 (pos 0) it wraps to 1 unless repeat is OFF.
        int[] order = playOrder();
        int pos = positionOf(order, currentIndex);
        if (pos == -1) {
            pos = 0;
        } else if (pos > 0) {
            pos--;
        } else if (repeatMode != RepeatMode.OFF) {
            pos = order.length - 1;
        } else {
            return false;
        }
        currentIndex = order[pos];
        return true;
    }

    /**
     * Steps forward in play order. COMPLETED with repeat ONE_TRACK keeps the current track. At the
     * last position it wraps to the first unless repeat is OFF, in which case it stays and returns
     * false. With no current index it goes to the first position.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds the track only when it finished on its own. A MANUAL advance moves on
        // and, at the end, wraps because repeat is not OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int[] order = playOrder();
        // With no current index, positionOf gives -1, so order[0] is chosen below.
        int pos = positionOf(order, currentIndex);
        if (pos == order.length - 1) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Example: sequential, 3 items, current 2, ALL_TRACKS. pos 2 is last, becomes -1, and
            // current becomes order[0], which is 0.
            pos = -1;
        }
        currentIndex = order[pos + 1];
        return true;
    }

    /**
     * Builds a new random play order with the current item first. The items keep their order, so
     * display indices do not change.
     */
    public void shuffle() {
        int n = items.size();
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        Random random = new Random();
        // Swaps each position i, from the end down, with a random j in 0..i, so every order is
        // equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        int pos = positionOf(order, currentIndex);
        // Example: current 1 and order [2,1,0]. Position 1 takes order[0], which is 2, and the
        // front takes 1, giving [1,2,0]. With no current index (pos -1) or the current item
        // already first, the order is kept as is.
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    /** The first index whose item matches item, or -1. */
    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < size(); i++) {
                if (items.get(i).matches(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The first index whose item has this url, or -1 (also for null or ""). */
    public int indexOfUrl(String url) {
        if (url != null && !url.isEmpty()) {
            for (int i = 0; i < size(); i++) {
                // Exact string comparison, so urls that differ only in case or a trailing slash
                // are different tracks.
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Key of the track's saved playback position in the cache: its url; null for an invalid index. */
    public String getTrackKey(int i) {
        AudioItem item = getItem(i);
        // Items with the same url share one saved position.
        return item == null ? null : item.url;
    }

    /** The order tracks play in: the shuffle order when shuffling (built on first need), else item order. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Reused between steps so the shuffled order stays stable; it is built on first need
            // or when its size differs from the item count.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A fresh identity order on each call, for example [0,1,2] for three items.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int pos = 0; pos < order.length; pos++) {
            if (order[pos] == index) {
                return pos;
            }
        }
        return -1;
    }

    private static String[] stringArray(Resources res, int resId) {
        try {
            return res.getStringArray(resId);
        } catch (Resources.NotFoundException e) {
            return new String[0];
        }
    }

    /** Entry i of a (possibly shorter) array, "" when missing. */
    private static String entry(String[] array, int i) {
        return (array != null && i < array.length && array[i] != null) ? array[i] : "";
    }

    /** Item kind of a track-types entry; an empty or unknown entry is REMOTE for a URL, else ASSET. */
    private static AudioItem.Type kindOf(String type, String file) {
        // Trimmed and lower-cased, so " Live " counts as live.
        String t = type.trim().toLowerCase(Locale.US);
        if (t.equals("asset")) {
            return AudioItem.Type.ASSET;
        } else if (t.equals("remote")) {
            return AudioItem.Type.REMOTE;
        } else if (t.equals("live")) {
            return AudioItem.Type.LIVE_STREAM;
        }
        // For example, a type entry "stream" for a file without "://" gives ASSET.
        return file.contains("://") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
    }

    /** The constant with this name, or fallback (never a bare valueOf). */
    private static <E extends Enum<E>> E enumNamed(Class<E> type, String name, E fallback) {
        for (E constant : type.getEnumConstants()) {
            // A null name never equals a constant, so null, "" and unknown names all reach
            // fallback without an exception.
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return fallback;
    }

    /**
     * Builds a Playlist from a screen's four resource arrays. The activity builds an empty shell
     * or, for a list without remote or live tracks, the whole list at once (withTracks); the
     * playlist manager expands on its worker thread (expand) and may be cancelled meanwhile.
     */
    public static class PlaylistExpander {
        /** Becomes Playlist.folder. */
        public String storageKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes Playlist.id. */
        public String ownerClassName;
        public String description;
        public String source;
        public String version;
        public String image;

        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because expand runs on the manager's worker thread while the main thread reads
         * the state and calls cancel.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** Activity side: owner is ctx's class, title the activity's title. */
        public PlaylistExpander(Context ctx) {
            ownerClassName = ctx.getClass().getName();
            // A context that is not an Activity gives the title "".
            CharSequence activityTitle = (ctx instanceof Activity) ? ((Activity) ctx).getTitle() : null;
            title = activityTitle == null ? "" : activityTitle.toString();
        }

        /** Manager side: keeps the id and title of the playlist being expanded. */
        public PlaylistExpander(String id, String title) {
            ownerClassName = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays at once. A missing array counts as empty. */
        public PlaylistExpander withTracks(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = ctx.getResources();
            String[] files = stringArray(res, filesResId);
            String[] titles = stringArray(res, titlesResId);
            String[] descriptions = stringArray(res, descriptionsResId);
            String[] types = stringArray(res, typesResId);
            for (int i = 0; i < files.length; i++) {
                // Unlike expand, this loop has no cancel check and sets neither started nor
                // finished, so isPending stays true.
                addTrack(files, titles, descriptions, types, i);
            }
            return this;
        }

        /** Adds the tracks of the arrays, stopping early when cancelled. Fetches nothing. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            try {
                // cancelled is checked before each track, so a cancel keeps the tracks added so
                // far. Null files adds nothing.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    addTrack(files, titles, descriptions, trackTypes, i);
                }
            } finally {
                // Set in finally so isRunning turns false even when addTrack throws.
                finished = true;
            }
            return this;
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            String file = entry(files, i).trim();
            // Blank files are skipped, but titles and descriptions are still read at array index
            // i, so they stay paired with their file. Album, artist and year start as "".
            if (!file.isEmpty()) {
                items.add(new AudioItem(file, entry(titles, i), entry(descriptions, i), "", "", "",
                        kindOf(entry(types, i), file)));
            }
        }

        public Playlist build() {
            // The Playlist constructor copies items, so later additions to this expander do not
            // reach a playlist already built.
            Playlist playlist = new Playlist(items);
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.description = description;
            playlist.source = source;
            playlist.version = version;
            playlist.image = image;
            playlist.folder = storageKey;
            // Null modes left in the public fields fall back to OFF and SEQUENTIAL.
            playlist.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
            playlist.shuffleMode = shuffleMode == null ? ShuffleMode.SEQUENTIAL : shuffleMode;
            return playlist;
        }

        /** Constructed, expand() not yet entered. */
        public boolean isPending() {
            return !started;
        }

        /** Inside expand(). */
        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files directory.
     * Used on the playlist manager's worker thread; the manager may set state to CANCELLED from
     * the main thread while a load runs.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final int FORMAT_VERSION = 1;

        /**
         * Written by moveTo here and set to CANCELLED by the manager. Volatile, so each thread
         * sees the other's write.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long savedAtMillis;

        private final Playlist toSave;
        private Playlist loaded;

        /** For loading. */
        public PlaylistLoader() {
            this(null);
        }

        /** For saving playlist. */
        public PlaylistLoader(Playlist playlist) {
            toSave = playlist;
        }

        /**
         * Reads filename. A missing file throws FileNotFoundException, a read error IOException;
         * malformed content sets state FAILED. Returns at once once cancelled.
         */
        public void load(Context ctx, String filename) throws IOException {
            // A loader cancelled before starting returns without opening the file.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            String text;
            // openFileInput throws before the try, so no stream needs closing in that case.
            InputStream in = ctx.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // A cancel during the read discards the text, and state stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            Playlist playlist;
            long savedAt;
            try {
                JSONObject json = new JSONObject(text);
                // A file without formatVersion is taken as the current format, and any other
                // number fails; for example, formatVersion 2 gives FAILED.
                if (json.optInt("formatVersion", FORMAT_VERSION) != FORMAT_VERSION) {
                    moveTo(LoaderState.FAILED);
                    return;
                }
                playlist = fromJson(json);
                // Files without savedAt use the file's last modification time instead.
                savedAt = json.has("savedAt") ? json.getLong("savedAt") : ctx.getFileStreamPath(filename).lastModified();
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                return;
            }
            // Parse errors return before these lines, so loaded is set only from a fully parsed
            // file.
            savedAtMillis = savedAt;
            loaded = playlist;
            moveTo(LoaderState.DONE);
        }

        /** The playlist read by load(), or null when no load succeeded. */
        public Playlist getPlaylist(Context ctx) {
            return loaded;
        }

        /** Writes the playlist to a temporary file, then renames it over filename. Ignores CANCELLED. */
        public void save(Context ctx, String filename) throws IOException {
            String text;
            try {
                // savedAt is the moment of saving; load reads it back into savedAtMillis.
                text = toJson(toSave, System.currentTimeMillis()).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Writing to filename + ".tmp" first leaves the old file whole if the write fails;
            // only the rename replaces it.
            String tmpName = filename + ".tmp";
            OutputStream out = ctx.openFileOutput(tmpName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // File.renameTo reports failure by returning false, which is turned into an
            // IOException here.
            if (!ctx.getFileStreamPath(tmpName).renameTo(ctx.getFileStreamPath(filename))) {
                throw new IOException("Cannot rename " + tmpName + " to " + filename);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Sets state unless it is CANCELLED; returns false when cancelled. */
        private boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and text() reads them back as null.
                items.put(new JSONObject()
                        .put("url", item.url)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            // currentIndex is -1 for an empty list. Neither the shuffle order nor playbackState is
            // written, so a loaded shuffled list gets a new order on its first step.
            return new JSONObject()
                    .put("formatVersion", FORMAT_VERSION)
                    .put("savedAt", savedAt)
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("source", playlist.source)
                    .put("version", playlist.version)
                    .put("image", playlist.image)
                    .put("folder", playlist.folder)
                    .put("currentIndex", playlist.currentIndex)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String url = text(item, "url");
                // Items without a url are dropped. A missing or unknown type falls back according
                // to whether the url contains "://".
                if (url != null && !url.isEmpty()) {
                    AudioItem.Type type = enumNamed(AudioItem.Type.class, text(item, "type"),
                            url.contains("://") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET);
                    items.add(new AudioItem(url, text(item, "title"), text(item, "description"),
                            text(item, "album"), text(item, "artist"), text(item, "year"), type));
                }
            }
            Playlist playlist = new Playlist(items);
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.source = text(json, "source");
            playlist.version = text(json, "version");
            playlist.image = text(json, "image");
            playlist.folder = text(json, "folder");
            // An out-of-range currentIndex is ignored, leaving 0, or -1 when no items were read.
            playlist.setCurrentIndex(json.optInt("currentIndex", 0));
            playlist.repeatMode = enumNamed(RepeatMode.class, text(json, "repeatMode"), RepeatMode.OFF);
            playlist.shuffleMode = enumNamed(ShuffleMode.class, text(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            return playlist;
        }

        /** The string at key, or null when it is absent or JSON null. */
        private static String text(JSONObject json, String key) {
            // isNull is also true for a missing key, so absent and JSON null both give null. Other
            // values come back as strings; for example, the number 5 gives "5".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
