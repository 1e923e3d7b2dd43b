/*
 * Runs on the IntentService worker thread and handles one load request at a time. It checks the
 * FILENAME extra, reads that file from the app's private files directory through
 * AudioCacheMap.read, and hands the map to AudioCacheService before announcing the outcome as a
 * local broadcast. Because registration comes before the broadcast, a receiver of LOADED can
 * already fetch the map from AudioCacheService.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a private cache file into a new AudioCacheMap and registers it under the file name with
 * AudioCacheService.registerCache before it broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each
 * broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.teldeto.Irinarimescelmaibundj.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.teldeto.Irinarimescelmaibundj.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.teldeto.Irinarimescelmaibundj.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing or empty name gives ERROR without touching the disk, and the null name is
        // still echoed in the broadcast.
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            File file = new File(this.getFilesDir(), fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                // IOException and JSONException from an unreadable or malformed file both end as
                // ERROR, and a failed read registers nothing.
                try {
                    AudioCacheService.registerCache(fileName, AudioCacheMap.read(file));
                    result = "LOADED";
                } catch (Exception e) {
                    result = "ERROR";
                }
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // MERGE_AND_DELETE is not acted on here; it is only passed back, defaulting to false, for
        // the receiver to decide.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
