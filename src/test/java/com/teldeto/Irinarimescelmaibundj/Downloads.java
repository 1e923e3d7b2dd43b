/*
 * Static helpers that the download tests call in a fixed order: device and serve before a Host is
 * built, listen right after it, and finishAsyncTasks whenever a step must be done before
 * asserting. serve answers by path prefix, and every audio answer is the same 40000-byte AUDIO
 * body, which the tests compare byte for byte with the downloaded file. device and network change
 * Robolectric's connectivity and storage shadows for the whole application, and device also
 * empties AudioCacheService registry slots. listen gives back a synchronized list so that it can
 * be added to and read from different threads.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** What the download tests share: a loopback HTTP server, the device's network and storage, and a broadcast log. */
final class Downloads {
    /**
     * Prefix of every action and extra name the app uses; listen strips it from the actions it
     * hears.
     */
    static final String P = "com.teldeto.Irinarimescelmaibundj.";
    /**
     * Its length, 40000, is the Content-Length and the progress maximum the tests expect.
     */
    static final byte[] AUDIO = new byte[40000];

    private Downloads() {
    }

    /** A server on a free loopback port: /page* is HTML, /gone* 404, /slow* sends its last part on release, else audio. */
    static HttpServer serve(CountDownLatch release) throws IOException {
        // Port 0 lets the system pick a free port, which tests read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves each request on its own thread, so a /slow response blocked on the
        // latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.startsWith("/page"), gone = path.startsWith("/gone");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "audio/mpeg");
            // The Content-Length is fixed up front: 4 for the "<p>x" body, 40000 otherwise.
            exchange.sendResponseHeaders(gone ? 404 : 200, html || gone ? 4 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (html || gone) {
                    out.write("<p>x".getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/slow")) {
                    // Two parts more than half a second apart, so a progress report goes out.
                    out.write(AUDIO, 0, 10000);
                    out.flush();
                    Thread.sleep(700);
                    out.write(AUDIO, 10000, 10000);
                    out.flush();
                    // Waits at most 10 seconds and ignores the result, so the rest is still sent
                    // after a timeout.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 20000, AUDIO.length - 20000);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // An interrupted sleep or wait becomes an AssertionError on the handler thread.
                throw new AssertionError(e);
            }
        });
        server.start();
        return server;
    }

    /** The device: an active, connected network of the type (Wi-Fi is unmetered, mobile metered). */
    static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reported as connected and available, with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    /** Wi-Fi, mounted storage, and no cache map of these names in AudioCacheService's registry (as in a new process). */
    static void device(String... cacheFiles) {
        network(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : cacheFiles) {
            // Registering null under a name is how its registry slot is emptied here.
            AudioCacheService.registerCache(name, null);
        }
    }

    /** Logs the local broadcasts that end a download or a removal, as "Sender.ACTION FROM_URI". */
    static List<String> listen(Context context) {
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED"}) {
            filter.addAction(P + action);
        }
        // Every category an intent carries must be in the filter for it to match, so broadcasts
        // sent with CATEGORY_DEFAULT need it listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // E.g. P + "AudioCache.broadcast.DELETED" with the URL extra becomes
                // "AudioCache.DELETED <url>".
                heard.add(intent.getAction().substring(P.length()).replace(".broadcast", "") + " "
                        + intent.getStringExtra(P + "extra.FROM_URI"));
            }
        }, filter);
        return heard;
    }

    /** Settles, lets every AsyncTask started so far finish (execute runs them one after another), and settles again. */
    static void finishAsyncTasks(Host host) throws Exception {
        host.settle();
        // A task that does nothing, queued behind every earlier AsyncTask.execute call. Once it
        // has run, within 10 seconds, all of those have run too.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        // Settles again so that results those tasks posted back are handled.
        host.settle();
    }
}
