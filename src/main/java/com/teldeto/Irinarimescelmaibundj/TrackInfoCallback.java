/*
 * Implemented by whoever starts the lookup. RemoteTrackInfoTask calls it once, from onPostExecute,
 * with its result.
 */
package com.teldeto.Irinarimescelmaibundj;

/**
 * Receives the result of AssetTrackInfoTask or RemoteTrackInfoTask on the UI thread. The info is
 * null when the lookup failed. Not called after the task is cancelled.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
