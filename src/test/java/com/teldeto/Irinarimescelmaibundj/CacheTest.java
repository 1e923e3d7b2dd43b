/*
 * Runs the same download scenarios once per screen class from screens(), driving each screen
 * through its rows' context menu. It checks the cache map, the files on disk, the download
 * notification, the local broadcasts and what the shadow media player was given. setUp serves HTTP
 * on loopback, where /slow responses block on the release latch, resets the device and the
 * registry, and records every data source the player opens; tearDown releases the latch and stops
 * the server. start writes the screen's saved playlist before the screen is created, so the rows
 * come from that file. Host.settle, waitFor and finishAsyncTasks wait for async work before
 * anything is asserted.
 */
package com.teldeto.Irinarimescelmaibundj;

import static com.teldeto.Irinarimescelmaibundj.Downloads.AUDIO;
import static com.teldeto.Irinarimescelmaibundj.Downloads.P;
import static com.teldeto.Irinarimescelmaibundj.Downloads.device;
import static com.teldeto.Irinarimescelmaibundj.Downloads.network;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Downloads for offline play through a screen's context menu, served by a loopback HTTP server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest {
    /**
     * Group ids of the context-menu entries the screen builds; entry finds an entry by comparing
     * getGroupId with these.
     */
    static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, REMOVE = 19;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each array is the single constructor argument for one run; the name pattern puts the
        // class in the test name.
        return Arrays.asList(new Object[][] {{Audio368659.class}, {Audio368675.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * Holds back the last part of every /slow response until counted down. tearDown counts it down
     * so that no server thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private List<String> heard;
    /**
     * Filled by the media info provider, so its last element is the source the player opened most
     * recently.
     */
    private final List<DataSource> played = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Host host;
    private ActivityController<? extends Activity> controller;

    public CacheTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = Downloads.serve(release);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Empties the registry slots of both the shared cache file and this screen's own cache
        // file.
        device("audio_cache.dat", screen.getSimpleName() + "_cache.dat");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // A 60000 ms duration with no preparation delay, so every source prepares.
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        host = new Host();
        // Registered before any screen starts, so no final broadcast is missed.
        heard = Downloads.listen(host.app);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** Writes the screen's saved playlist with a track per path on the test server (/live* a live stream), starts the screen. */
    private Activity start(String... paths) throws Exception {
        String name = screen.getSimpleName();
        JSONArray items = new JSONArray();
        for (String path : paths) {
            // Paths starting with /live become LIVE_STREAM rows, for which the tests expect no
            // download entries; all others are REMOTE.
            items.put(new JSONObject().put("url", base + path).put("title", path).put("type", path.startsWith("/live") ? "LIVE_STREAM" : "REMOTE"));
        }
        // The folder uses the class name minus its first five characters, e.g. Audio368659 gives
        // 368659.
        JSONObject playlist = new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", P + name)
                .put("folder", name + "/playlist_835610_702461_" + name.substring(5)).put("items", items);
        // Written before host.start so that the screen reads these rows when it is created; the
        // assertion then checks that the row order matches paths.
        Files.write(host.app.getFileStreamPath(name + "_playlist.json").toPath(), playlist.toString().getBytes(StandardCharsets.UTF_8));
        controller = host.start(screen);
        assertArrayEquals(paths, Host.rowTitles(controller.get()));
        return controller.get();
    }

    /** Leaves the screen and comes back to it: a new bind of the cache service, and a sync over the loaded list. */
    private Activity restart() throws Exception {
        // finishAsyncTasks waits for the work the new bind starts, so callers see the statuses
        // after the sync.
        controller.pause().stop().restart().resume();
        finishAsyncTasks();
        return controller.get();
    }

    private static View row(Activity activity, int row) {
        // rowTitles is called only for what it does to the list before getChildAt; its result is
        // dropped.
        Host.rowTitles(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row);
    }

    /** The entry of the group in the context menu that the screen builds for the row, or null. */
    private static MenuItem entry(Activity activity, int row, int group) {
        // showContextMenu must return true. The built menu is then read from the window's private
        // mContextMenu field by reflection, because the test has no other handle on it.
        assertTrue(row(activity, row).showContextMenu());
        Menu menu = ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
        // Returns the first entry whose group matches, because the group and not the item id marks
        // the action.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void pick(Activity activity, int row, int group) {
        MenuItem item = entry(activity, row, group);
        assertNotNull("menu entry " + group, item);
        // Calls the screen's handler directly, as choosing the entry would.
        activity.onContextItemSelected(item);
    }

    private void finishAsyncTasks() throws Exception {
        Downloads.finishAsyncTasks(host);
    }

    /**
     * Entries are keyed by the full URL, base plus path.
     */
    private CacheItem item(String path) {
        return host.cache.getCacheItem(base + path);
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null before one is posted and after it is cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** The final downloader broadcasts heard for the path: there must be one per request. */
    private List<String> finals(String path) {
        List<String> found = new ArrayList<>();
        for (String h : heard) {
            if (h.startsWith("FileDownloader.") && h.endsWith(" " + base + path)) {
                found.add(h.substring(0, h.indexOf(' ')));
            }
        }
        return found;
    }

    private void assertPlaysFromDisk(Activity activity, int row, String path) {
        // settle lets the player prepare before the last recorded source is compared with the
        // cached file's path. "Not streaming" shows that the local file was used.
        row(activity, row).performClick();
        host.settle();
        assertEquals(DataSource.toDataSource(item(path).path), played.get(played.size() - 1));
        assertTrue(host.audio.isPlaying());
        assertFalse(host.audio.isStreaming());
    }

    private void writeCacheFile(String name, Object[]... entries) throws Exception {
        JSONArray items = new JSONArray();
        for (Object[] e : entries) {
            // Each entry is key path, status name, persistent flag and file path, in that order;
            // base is put in front of the key.
            items.put(new JSONObject().put("key", base + e[0]).put("status", e[1]).put("persistent", e[2]).put("path", e[3]));
        }
        Files.write(host.app.getFileStreamPath(name).toPath(), new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A downloaded file in the cache folder. */
    private static String cachedFile(String name) throws Exception {
        // mkdirs because the folder may not exist yet; the bytes are the same AUDIO the server
        // sends.
        File file = new File(AudioCacheMap.directory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file.getAbsolutePath();
    }

    @Test
    public void downloadShowsProgressThenTheTrackPlaysFromDisk() throws Exception {
        // Row 1 is a live stream, which offers neither download entry.
        Activity activity = start("/slow.mp3", "/live");
        assertNull(entry(activity, 1, DOWNLOAD));
        assertNull(entry(activity, 1, DOWNLOAD_AND_PLAY));
        pick(activity, 0, DOWNLOAD);
        // host.begin gets the service start that the pick caused and gives back the downloader,
        // whose worker is awaited later.
        Service downloader = host.begin(shadowOf(host.app).getNextStartedService());
        // The /slow response pauses 700 ms after its first part and then blocks on release, so a
        // progress above zero is seen before the download can end.
        host.waitFor(() -> downloadNotification() != null && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = downloadNotification();
        // The maximum equals the Content-Length of 40000 bytes, and the text is the name of the
        // file the item is saved under.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(item("/slow.mp3").path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Releasing the latch lets the server send the last 20000 bytes; only then is the worker
        // awaited.
        release.countDown();
        Host.awaitWorker(downloader);
        host.settle();
        CacheItem item = item("/slow.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.persistent);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        // Exactly one final downloader broadcast, and it is DOWNLOADED.
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADED"), finals("/slow.mp3"));
        assertTrue(heard.contains("AudioCache.DOWNLOADED " + base + "/slow.mp3"));
        // The progress notification is gone once the download ends.
        assertNull(downloadNotification());
        // Remove is offered once the track is downloaded.
        assertNotNull(entry(activity, 0, REMOVE));
        assertPlaysFromDisk(activity, 0, "/slow.mp3");
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenTheDownloadEnds() throws Exception {
        Activity activity = start("/song.mp3");
        // One settle is enough because /song.mp3 is sent whole and the screen starts playback when
        // the download ends.
        pick(activity, 0, DOWNLOAD_AND_PLAY);
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, item("/song.mp3").status);
        assertEquals(DataSource.toDataSource(item("/song.mp3").path), played.get(played.size() - 1));
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void cancelStopsTheDownloadAndALaterDownloadStillRuns() throws Exception {
        Activity activity = start("/slow.mp3");
        // There is no cancel entry before any download exists.
        assertNull(entry(activity, 0, CANCEL));
        pick(activity, 0, DOWNLOAD);
        Service downloader = host.begin(shadowOf(host.app).getNextStartedService());
        // Cancel is picked only once the item is DOWNLOADING and the server is blocked on the
        // latch, so the cancel reaches a running download.
        host.waitFor(() -> item("/slow.mp3").status == CacheItem.Status.DOWNLOADING);
        pick(activity, 0, CANCEL);
        // The cancel pick starts another service intent, which is begun too.
        host.begin(shadowOf(host.app).getNextStartedService());
        // The latch is released only after the cancel, so the download cannot finish first.
        release.countDown();
        Host.awaitWorker(downloader);
        host.settle();
        CacheItem item = item("/slow.mp3");
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        // Neither the final file nor its .part file is left.
        assertFalse(new File(item.path).exists());
        assertFalse(new File(item.path + ".part").exists());
        assertEquals(Arrays.asList("FileDownloader.CANCELLED"), finals("/slow.mp3"));
        assertNull(entry(activity, 0, CANCEL));
        assertNull(downloadNotification());

        // The cancel is older than the new request, so it does not stop it.
        pick(activity, 0, DOWNLOAD);
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, item("/slow.mp3").status);
        // After the new download, a file exists again at the path the cancelled item had.
        assertTrue(new File(item.path).exists());
    }

    @Test
    public void removeDeletesTheDownloadedFile() throws Exception {
        Activity activity = start("/song.mp3");
        pick(activity, 0, DOWNLOAD);
        host.settle();
        File file = new File(item("/song.mp3").path);
        assertTrue(file.exists());

        pick(activity, 0, REMOVE);
        // finishAsyncTasks waits for AsyncTasks as well as settling, so the deletion has run.
        finishAsyncTasks();
        assertFalse(file.exists());
        assertTrue(heard.contains("AudioCache.DELETED " + base + "/song.mp3"));
        assertNull(entry(activity, 0, REMOVE));
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInErrorWithNoFile() throws Exception {
        String[] paths = {"/page.mp3", "/gone.mp3"};
        Activity activity = start(paths);
        // Both downloads start before a single settle waits for both.
        pick(activity, 0, DOWNLOAD);
        pick(activity, 1, DOWNLOAD);
        host.settle();
        for (int row = 0; row < 2; row++) {
            CacheItem item = item(paths[row]);
            // /page is served as text/html and /gone as 404. Both must end in ERROR, with one
            // ERROR broadcast each and no file or .part left.
            assertEquals(paths[row], CacheItem.Status.ERROR, item.status);
            assertFalse(paths[row], new File(item.path).exists() || new File(item.path + ".part").exists());
            assertEquals(Arrays.asList("FileDownloader.ERROR"), finals(paths[row]));
            assertNull(paths[row], entry(activity, row, REMOVE));
        }
        assertNull(downloadNotification());
    }

    @Test
    public void cacheIsSavedAndLoadedAgainOnTheNextBind() throws Exception {
        pick(start("/song.mp3"), 0, DOWNLOAD);
        host.settle();
        // The download alone has written the shared cache file; no save was asked for.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        // The screen is destroyed, then onDestroy is called on the cache service directly, and the
        // settle lets whatever that starts finish.
        controller.pause().stop().destroy();
        host.cache.onDestroy();
        host.settle();

        // A new process: new services and no map in the registry.
        device("audio_cache.dat");
        host = new Host();
        controller = host.start(screen);
        finishAsyncTasks();
        // The row offers Remove and plays from disk, so the entry came back from audio_cache.dat
        // alone.
        assertNotNull(entry(controller.get(), 0, REMOVE));
        assertPlaysFromDisk(controller.get(), 0, "/song.mp3");
    }

    @Test
    public void screenCacheFileIsMergedOnceThenDeleted() throws Exception {
        String own = screen.getSimpleName() + "_cache.dat";
        String a = cachedFile("a.mp3"), b = cachedFile("b.mp3");
        // The shared file is the newer: its status wins unless NONE, its path unless empty; persistent if either is.
        writeCacheFile("audio_cache.dat", new Object[] {"/a.mp3", "DOWNLOADED", true, a}, new Object[] {"/b.mp3", "ERROR", false, ""});
        writeCacheFile(own, new Object[] {"/b.mp3", "DOWNLOADED", true, b}, new Object[] {"/c.mp3", "DOWNLOADED", true, cachedFile("c.mp3")});
        // Traced for b: the shared file's ERROR beats the screen file's DOWNLOADED, and the screen
        // file's path is used because the shared path is empty.
        Activity activity = start("/a.mp3", "/b.mp3", "/c.mp3");
        finishAsyncTasks();
        for (int row = 0; row < 3; row++) {
            // All three rows offer Remove, b included, although its status is ERROR.
            assertNotNull("row " + row, entry(activity, row, REMOVE));
        }
        assertEquals(CacheItem.Status.ERROR, item("/b.mp3").status);
        assertEquals(b, item("/b.mp3").path);
        // The screen's own file is deleted after the merge.
        assertFalse(host.app.getFileStreamPath(own).exists());

        // A second own file written after the first merge is neither read on the next bind nor
        // deleted.
        writeCacheFile(own, new Object[] {"/d.mp3", "DOWNLOADED", true, cachedFile("d.mp3")});
        restart();
        assertFalse(host.cache.hasEntry(base + "/d.mp3"));
        assertTrue(host.app.getFileStreamPath(own).exists());
    }

    @Test
    public void bindKeepsDownloadsWhoseFileIsThereAndDropsTheRest() throws Exception {
        // a has its file and is persistent; b points into the cache folder but has no file; c has
        // its file but is not persistent.
        writeCacheFile("audio_cache.dat", new Object[] {"/a.mp3", "DOWNLOADED", true, cachedFile("a.mp3")},
                new Object[] {"/b.mp3", "DOWNLOADED", true, AudioCacheMap.directory() + "/b.mp3"},
                new Object[] {"/c.mp3", "DOWNLOADED", false, cachedFile("c.mp3")});
        start("/a.mp3", "/b.mp3", "/c.mp3");
        Activity activity = restart();
        assertNotNull(entry(activity, 0, REMOVE));
        // Only b, whose file is missing, loses Remove; c is kept though it is not persistent.
        assertNull(entry(activity, 1, REMOVE));
        assertNotNull(entry(activity, 2, REMOVE));
    }

    @Test
    public void queuedDownloadsWaitForAnUnmeteredNetworkAndCanBeCancelled() throws Exception {
        // The mobile network is metered, so the restored QUEUED entries do not start.
        network(ConnectivityManager.TYPE_MOBILE);
        writeCacheFile("audio_cache.dat", new Object[] {"/song.mp3", "QUEUED", false, ""}, new Object[] {"/other.mp3", "QUEUED", false, ""});
        start("/song.mp3", "/other.mp3");
        Activity activity = restart();
        assertEquals(CacheItem.Status.QUEUED, item("/song.mp3").status);
        // Nothing runs for the restored entry, so the cancel ends it at once.
        pick(activity, 1, CANCEL);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, item("/other.mp3").status);

        // With Wi-Fi, the next bind starts the queued /song.mp3, while /other.mp3 stays CANCELLED.
        network(ConnectivityManager.TYPE_WIFI);
        restart();
        host.waitFor(() -> item("/song.mp3").status == CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADED"), finals("/song.mp3"));
        assertEquals(CacheItem.Status.CANCELLED, item("/other.mp3").status);
    }

    @Test
    public void downloadMadeBeforeTheScreenBindsIsKept() throws Exception {
        // Starts the download through the service intent before any screen exists or binds.
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", base + "/song.mp3"));
        host.settle();
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADED"), finals("/song.mp3"));
        Activity activity = start("/song.mp3");
        // finishAsyncTasks lets the bind's sync finish; the entry made without a screen must
        // survive it.
        finishAsyncTasks();
        assertNotNull(entry(activity, 0, REMOVE));
        assertPlaysFromDisk(activity, 0, "/song.mp3");
    }
}
