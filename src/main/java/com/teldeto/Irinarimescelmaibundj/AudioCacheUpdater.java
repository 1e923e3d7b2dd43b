/*
 * Applies a completed download to a cache file other than the one in use, running as a foreground
 * IntentService that handles requests one at a time. It prefers the live map registered under
 * AUDIO_CACHE_FILENAME and otherwise reads the file or starts an empty map. It then updates the
 * single entry, writes the whole map back and reports the result by local broadcast.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks a finished download in a cache file that is not the current one: KEY gets PATH, becomes
 * persistent and DOWNLOADED, in the map registered under AUDIO_CACHE_FILENAME (so a later save of
 * it keeps the change) or else in a map read from the file, and the file is written. Broadcasts
 * exactly one SAVED, echoing all request extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR
 * with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.teldeto.Irinarimescelmaibundj.extra.";
    private static final String BROADCAST = "com.teldeto.Irinarimescelmaibundj.AudioCacheUpdater.broadcast.";
    /** Differs from R.id.audio_download_notification and from the saver's id. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The reply starts as ERROR carrying KEY, so invalid extras and any thrown exception both
        // end in that ERROR reply.
        Intent broadcast = new Intent(BROADCAST + "ERROR");
        broadcast.putExtra(EXTRA + "KEY", key);
        // All three extras must be non-empty; otherwise nothing is read or written.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                File file = new File(this.getFilesDir(), fileName);
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    // A missing file starts from an empty map, so the file then written holds only
                    // this entry.
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }

                // Status is set last, so a listener on a registered map sees the path and
                // persistent flag already in place when onStatusChanged fires.
                map.setFilePath(key, path);
                map.setPersistent(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                // The reply becomes SAVED only after a successful write; putExtras copies every
                // extra of the request, AUDIO_CACHE_FILENAME included.
                broadcast = new Intent(BROADCAST + "SAVED");
                broadcast.putExtras(intent);
            } catch (Exception e) {
                // the ERROR broadcast above is sent
            }
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
