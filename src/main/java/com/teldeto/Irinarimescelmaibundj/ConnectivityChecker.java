/*
 * Answers three static questions for the download cache: is a network connected, may downloads
 * start by themselves, and can the cache folder be used. All three read the one stored context.
 * The network checks go through its ConnectivityManager, so each gives false until init has run.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network and storage checks for the download cache. It also holds the application context, set
 * by AudioCacheService.onCreate through init. Before init no network counts as available.
 */
public final class ConnectivityChecker {
    /**
     * Volatile, so a context set by init is seen by checks running on any thread. Only the
     * application context of the argument is kept.
     */
    private static volatile Context context;

    private ConnectivityChecker() {
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    static Context appContext() {
        return context;
    }

    private static ConnectivityManager manager() {
        // Read once into a local, so one check works with a single value throughout.
        Context c = context;
        return c != null ? (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /** True when the active network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the cache folder can be used: external storage is mounted, or the folder lies in
     * internal storage.
     */
    public static boolean isStorageReady() {
        Context c = context;
        // A plain prefix test on the path strings. A cache directory under getFilesDir passes here
        // even while external storage is unmounted.
        if (c != null && AudioCacheMap.directory().startsWith(c.getFilesDir().getAbsolutePath())) {
            return true;
        }

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when queued downloads may start by themselves: connected and not metered. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = manager();
        // A metered active network blocks automatic downloads even when it is connected. No
        // manager, before init, also gives false.
        return manager != null && isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
    }
}
