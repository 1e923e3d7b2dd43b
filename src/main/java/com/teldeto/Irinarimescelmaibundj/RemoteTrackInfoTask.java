/*
 * Runs a MediaMetadataRetriever on one URL off the UI thread. It builds a TrackInfo while the
 * retriever is open and releases the retriever in every case. The TrackInfo, or null, then goes to
 * the callback on the UI thread.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads artist, album and year of a track file by URL (http(s) or a local path). The result is
 * null when the metadata cannot be read.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Locale.US keeps the scheme check correct in locales with other case rules, such as
            // Turkish dotted i.
            String lower = url.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://"))
                retriever.setDataSource(url, new HashMap<String, String>());
            else
                retriever.setDataSource(url);
            // TrackInfo reads every field here, before the finally block releases the retriever.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
