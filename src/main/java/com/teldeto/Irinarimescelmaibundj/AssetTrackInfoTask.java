/*
 * Reads tag data of a bundled asset. doInBackground points a MediaMetadataRetriever at the asset's
 * descriptor and wraps it in a TrackInfo. onPostExecute then passes the result, null included, to
 * the callback given at construction, so the caller always hears back once the task completes.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled asset. The task owns the descriptor it is given and
 * closes it. The result is null when the metadata cannot be read.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because a descriptor from openFd covers only a
            // slice of a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Each resource is released in its own try block, so a failing retriever release still
            // lets the descriptor close.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
