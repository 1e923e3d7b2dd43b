package com.teldeto.Irinarimescelmaibundj;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups, so the activities can hold and cancel whichever one
 * runs. After cancel(true) a lookup delivers no callback.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
