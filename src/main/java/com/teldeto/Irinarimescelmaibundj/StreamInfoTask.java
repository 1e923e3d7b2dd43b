/*
 * doInBackground derives the page URL from the stream URL, fetches the page, strips the tags and
 * parses the record. Any failure goes through fail(), which stores a code. onPostExecute reports
 * that code before the result. The url and code fields carry state from the background step to the
 * UI step, so each instance serves one execute.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page (/7.html) of a live stream's server. The page holds one record:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A failure is reported through onStatus with the stream URL and a code, then onDownloaded gets
 * AudioTrackInfo.empty(). Codes: -1 the server has no status page, -2 a transient failure
 * (timeout, no network), -3 the page is not such a record. A cancelled task reports nothing.
 */
final class StreamInfoTask extends TrackInfoTask<String, AudioTrackInfo> {

    /** Receives the result on the UI thread. */
    interface AudioListener {
        void onDownloaded(AudioTrackInfo info);

        void onStatus(String url, int code);
    }

    static final int NO_STATUS_PAGE = -1;
    private static final int TRANSIENT_FAILURE = -2;
    static final int BAD_HTML = -3;

    /**
     * Applies separately to connecting and to each read. A stalled server raises
     * SocketTimeoutException, an IOException, which ends as TRANSIENT_FAILURE.
     */
    private static final int TIMEOUT_MS = 10000;
    // Servers of this kind send the audio stream instead of the page to non-browser agents.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    private final AudioListener listener;
    /**
     * Both fields are written in doInBackground and read in onPostExecute. code stays 0 on
     * success, since no failure code is 0.
     */
    private String url;
    private int code;

    StreamInfoTask(AudioListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("deprecation") // Html.fromHtml(String, int) needs API 24; minSdk is 21
    protected AudioTrackInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            String protocol = stream.getProtocol();
            // A URL that parses with another scheme gets NO_STATUS_PAGE without any request. An
            // unknown scheme such as rtsp already fails in new URL and ends the same way.
            if (!"http".equals(protocol) && !"https".equals(protocol))
                return fail(NO_STATUS_PAGE);
            // Same scheme, host and port as the stream; the page sits at the server's root.
            URL page = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return fail(NO_STATUS_PAGE);
            // An audio answer (or any other non-HTML type) means there is no status page.
            String contentType = connection.getContentType();
            // A missing content type is let through, and the body alone decides.
            if (contentType != null && !contentType.toLowerCase(Locale.US).contains("html"))
                return fail(NO_STATUS_PAGE);
            String body = readBody(connection.getInputStream());
            // Removes every tag, so "<html><body>12,1,...</body></html>" becomes "12,1,...". Empty
            // text means the page had no record at all.
            String text = body.replaceAll("<[^>]*>", "").trim();
            if (text.isEmpty())
                return fail(NO_STATUS_PAGE);
            // The limit of 7 keeps commas in the title: "1,1,5,50,3,64,Rock, Paper" gives the
            // title "Rock, Paper".
            String[] fields = text.split(",", 7);
            if (fields.length < 7)
                return fail(BAD_HTML);
            int[] counts = new int[6];
            for (int i = 0; i < 6; i++)
                counts[i] = Integer.parseInt(fields[i].trim());
            // The six counts go to the constructor in record order. fromHtml decodes entities such
            // as &amp; that survive the tag strip.
            return new AudioTrackInfo(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5],
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            // Reached when one of the six count fields is not a number, for example
            // "12,x,20,100,9,128,Song".
            return fail(BAD_HTML);
        } catch (MalformedURLException | ProtocolException e) {
            // Not a URL, or an audio (ICY) answer instead of a page.
            return fail(NO_STATUS_PAGE);
        } catch (IOException e) {
            return fail(TRANSIENT_FAILURE);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Every failure path returns through here, so the caller still gets a non-null result and
     * onPostExecute sees a non-zero code.
     */
    private AudioTrackInfo fail(int code) {
        this.code = code;
        return AudioTrackInfo.empty();
    }

    /**
     * Buffers the whole body in memory, decodes it as UTF-8 and closes the stream even when a read
     * fails.
     */
    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Not called after cancel, so a failure caused by cancelling marks no URL as bad. */
    @Override
    protected void onPostExecute(AudioTrackInfo info) {
        // onStatus runs before onDownloaded, so the listener has recorded a bad URL before it
        // handles the empty result.
        if (code != 0)
            listener.onStatus(url, code);
        listener.onDownloaded(info);
    }
}
