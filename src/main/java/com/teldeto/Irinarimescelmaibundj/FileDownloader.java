/*
 * Runs as an IntentService. onStartCommand records each request's URI and timestamp, or a cancel,
 * as intents arrive; the worker thread then handles queued requests one by one in onHandleIntent.
 * fetch checks the target, connects through connect, streams into a .part file while polling the
 * cancel map, then renames the file into place. onHandleIntent turns fetch's outcome or exception
 * into the final broadcast. Both maps are shared between those threads and keyed by URI, and a
 * cancel stops only requests for that URI that are not newer than the cancel.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Broadcasts DOWNLOADING when
 * the transfer starts, PROGRESS about twice a second, and exactly one DOWNLOADED, CANCELLED or
 * ERROR per request; each carries FROM_URI and the request's AUDIO_CACHE_FILENAME. A CANCEL
 * request is handled in onStartCommand, so it does not wait behind the download it stops.
 */
public class FileDownloader extends IntentService {
    /**
     * Extra keys are this prefix plus a name such as FROM_URI, TO_PATH or TIMESTAMP, and broadcast
     * actions are BROADCAST plus a name such as PROGRESS.
     */
    private static final String EXTRA = "com.teldeto.Irinarimescelmaibundj.extra.";
    private static final String BROADCAST = "com.teldeto.Irinarimescelmaibundj.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.teldeto.Irinarimescelmaibundj.FileDownloader.action.CANCEL";
    /** URI -> TIMESTAMP of its newest request that is queued or running. */
    private final Map<String, Long> requests = new ConcurrentHashMap<>();
    /** URI -> TIMESTAMP of its newest cancel; it stops requests made at or before that time. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (uri != null && uri.length() > 0) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (this.requests.containsKey(uri)) {
                    // Uses the cancel's TIMESTAMP, or the current time when it has none, so it
                    // stops every request for this uri made up to then. Example: requests at 1000
                    // and 1500 with a cancel at 1200: the first stops, the second still runs.
                    this.cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                } else {
                    // Nothing to stop (e.g. a QUEUED status read from a file): the status is
                    // cleared at once.
                    this.send(this.result("CANCELLED", intent));
                }
            } else {
                // A newer request for the same uri overwrites the stored time, but each queued
                // intent keeps its own TIMESTAMP for isCancelled. A request without TIMESTAMP gets
                // 0, so any cancel for its uri stops it.
                this.requests.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
            }
        }

        // Also for CANCEL, so start ids stay balanced; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (uri == null || uri.length() == 0 || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        long time = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        Intent broadcast;
        try {
            if (this.fetch(intent, uri, time)) {
                broadcast = new Intent(BROADCAST + "DOWNLOADED");
                // DOWNLOADED copies every extra of the request, TO_PATH included, not only the two
                // that result adds.
                broadcast.putExtras(intent);
            } else {
                broadcast = this.result("CANCELLED", intent);
            }
        } catch (Exception e) {
            broadcast = this.result("ERROR", intent);
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        } finally {
            // The two-argument remove drops the entry only while it still holds this request's
            // time. A newer request for the same uri that was queued meanwhile stays recorded and
            // can still be cancelled.
            this.requests.remove(uri, time);
        }

        this.send(broadcast);
    }

    private boolean isCancelled(String uri, long time) {
        Long cancelTime = this.cancels.get(uri);
        // The test is >=, so a cancel carrying exactly the request's timestamp also stops it.
        return cancelTime != null && cancelTime >= time;
    }

    /** A broadcast with FROM_URI and AUDIO_CACHE_FILENAME of the request. */
    private Intent result(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void send(Intent broadcast) {
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's IntentFilter must accept that
        // category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns true when TO_PATH holds the complete file, false when cancelled; throws on failure.
     * The data goes to TO_PATH + ".part", which is renamed to TO_PATH at the end.
     */
    private boolean fetch(Intent request, String uri, long time) throws IOException {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if (toPath == null || toPath.length() == 0) {
            throw new IOException("no target path");
        }

        File target = new File(toPath);
        // A complete file without OVERWRITE counts as downloaded.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.isFile()) {
            // This return comes before any network access or cancel check. A cancelled request for
            // a file that is already present therefore still ends as DOWNLOADED.
            return true;
        }

        if (this.isCancelled(uri, time)) {
            return false;
        }

        HttpURLConnection connection = this.connect(uri, request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        File part = new File(toPath + ".part");
        try {
            // An HTML error page must not be cached as audio.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters after ';' are dropped and the rest is lower-cased. For example,
                // "Text/HTML; charset=utf-8" becomes "text/html" before the case-insensitive
                // compare.
                String baseType = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String u : unacceptable) {
                    if (baseType.equalsIgnoreCase(u)) {
                        throw new IOException("unacceptable content type " + type);
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown; it is sent as 0, so
            // TOTAL_BYTES 0 means an unknown size.
            long total = Math.max(0, connection.getContentLength());
            Intent downloading = this.result("DOWNLOADING", request);
            downloading.putExtra(EXTRA + "TO_PATH", toPath);
            this.send(downloading);
            File parent = target.getParentFile();
            if (parent != null) {
                // If the folder cannot be made, opening the .part file throws and the request ends
                // in ERROR.
                parent.mkdirs();
            }

            long done = 0, lastProgress = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read and before the write, so a cancel is seen within one
                    // 16384-byte read and that buffer is never written.
                    if (this.isCancelled(uri, time)) {
                        break;
                    }

                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS per 500 ms. For example, reads at 200, 450 and 520 ms
                    // after the last report send only at 520.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = this.result("PROGRESS", request);
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        this.send(progress);
                    }
                }
            }

            // Checking again tells a cancel break apart from a normal end of stream. It also
            // catches a cancel that arrived after the last read, before the rename.
            if (this.isCancelled(uri, time)) {
                return false;
            }

            // A failed rename becomes an exception, so the request ends in ERROR and the finally
            // block removes the .part file.
            if (!part.renameTo(target)) {
                throw new IOException("cannot write " + toPath);
            }

            return true;
        } finally {
            // Left over only after a cancel or a failure.
            part.delete();
            connection.disconnect();
        }
    }

    /** Opens a GET with a 2xx response, following up to 5 redirects by hand (http to https too). */
    private HttpURLConnection connect(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; ++redirects) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Once redirects reaches 5, a further 3xx falls to the else branch and throws, as does
            // any 3xx without a Location header. Example: the sixth redirect in a row fails.
            if (code >= 300 && code < 400 && location != null && redirects < 5) {
                connection.disconnect();
                // A relative Location is resolved against the URL just requested.
                url = new URL(url, location);
            } else if (code >= 200 && code < 300) {
                return connection;
            } else {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
        }
    }
}
