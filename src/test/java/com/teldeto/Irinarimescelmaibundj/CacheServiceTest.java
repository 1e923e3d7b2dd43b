/*
 * Drives AudioCacheService directly with one start intent per action, against a loopback server
 * from Downloads, and checks the cache map, the saved JSON file and the local broadcasts. Each
 * send builds the action and extra names from the package prefix, starts the service and waits for
 * async work, so every assertion sees a finished step. The steps share one Host, one server and
 * one broadcast log, and they must run in order: download, save, repeated download, delete, then
 * load.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService's own intents, with no screen. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private Host host;

    /**
     * A null value still puts the extra, so START gets FROM_URI with no string. Waiting for
     * AsyncTasks after the start is what lets the next line see the result.
     */
    private void send(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent(Downloads.P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(Downloads.P + "extra." + extra, value));
        Downloads.finishAsyncTasks(host);
    }

    @Test
    public void startDownloadSaveDeleteAndLoadWork() throws Exception {
        // A latch already at zero would never hold a /slow response, and this test only fetches
        // /song.mp3, which is sent whole.
        HttpServer server = Downloads.serve(new CountDownLatch(0));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            // Empties the registry slot for audio_cache.dat before the Host is built, so the run
            // starts with no map of that name.
            Downloads.device("audio_cache.dat");
            host = new Host();
            List<String> heard = Downloads.listen(host.app);
            send("START", "FROM_URI", null);
            send("DOWNLOAD", "FROM_URI", url);
            CacheItem item = host.cache.getCacheItem(url);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.persistent);
            assertEquals(Downloads.AUDIO.length, new File(item.path).length());
            // The downloader's broadcast is heard before the cache's, and there are exactly two.
            assertEquals(Arrays.asList("FileDownloader.DOWNLOADED " + url, "AudioCache.DOWNLOADED " + url), heard);

            send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("items").getJSONObject(0);
            assertEquals(url, saved.getString("key"));
            assertEquals("DOWNLOADED", saved.getString("status"));

            // Asked again, the file is already there: nothing downloads and the download notification goes.
            send("DOWNLOAD", "FROM_URI", url);
            assertEquals(2, heard.size());
            assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification));

            send("DELETE", "FROM_URI", url);
            assertFalse(new File(item.path).exists());
            assertFalse(host.cache.isInCache(url));
            assertEquals("AudioCache.DELETED " + url, heard.get(heard.size() - 1));

            // The file still holds the entry as it was saved; the load puts it in the registry under the file's name.
            send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
            // The loaded map is a different object from the one the service has been working with.
            AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
            assertNotSame(host.cache.cache, loaded);
            assertTrue(loaded.isInCache(url));
        } finally {
            // Stopping with a delay of 0 frees the port even when an assertion failed.
            server.stop(0);
        }
    }
}
