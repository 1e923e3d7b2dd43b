/*
 * Persists a cache map that AudioCacheService already holds in memory, running as a foreground
 * IntentService. Every start command first raises the foreground notification; IntentService then
 * queues the intent, and onHandleIntent handles requests one at a time on its worker thread. The
 * file goes to the private files directory that AudioCacheLoader reads from.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Writes the map registered under FILENAME to that private file, and broadcasts exactly one SAVED
 * or ERROR (map missing or write failed) with FILENAME for each request.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.teldeto.Irinarimescelmaibundj.extra.FILENAME";
    private static final String BROADCAST = "com.teldeto.Irinarimescelmaibundj.AudioCacheSaver.broadcast.";
    /** Differs from R.id.audio_download_notification, which AudioCacheService shows. */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start enters the foreground at once, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static void enterForeground(Service service, int id) {
        // The notification is ongoing, hides its time and uses the channel name string as its
        // title; the caller's id lets the saver and updater show separate notifications.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setCategory(NotificationCompat.CATEGORY_SERVICE).setOngoing(true).setShowWhen(false).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, so each
        // startForegroundService call is answered at once even while earlier requests are still
        // being written.
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A name with no registered map gives ERROR and writes nothing, so any existing file is
        // kept as it was.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                // AudioCacheMap.write replaces the file with a single rename, so a failed write
                // leaves the previous contents in place.
                map.write(new File(this.getFilesDir(), fileName));
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
