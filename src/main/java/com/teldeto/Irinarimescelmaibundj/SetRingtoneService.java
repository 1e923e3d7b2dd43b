/*
 * An IntentService handles one request at a time on its worker thread. onHandleIntent reads the
 * item, asset folder and tone type from the extras and calls setTone, then sends RINGTONE_SET for
 * true and ERROR for false or for any exception. setTone picks the folder from the type and copies
 * the bytes to a file named after the source's last path segment. It then replaces any MediaStore
 * row for that path and makes the new row the default sound.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (bundled asset, local file or remote http(s) file) into the public Ringtones,
 * Notifications or Alarms folder, registers it in MediaStore and makes it the default sound of
 * that type. Broadcasts RINGTONE_SET on success and ERROR on any failure, both locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.teldeto.Irinarimescelmaibundj.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        try {
            // A null intent skips setTone and reports ERROR. A missing type extra gives 0, which
            // matches no RingtoneManager type, so setTone returns false.
            done = intent != null && setTone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the tone", e);
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Returns false when the item or the type is unusable; throws on I/O or provider failures. */
    private boolean setTone(AudioItem item, String folder, int type) throws IOException {
        String dirName;
        // The type must be exactly TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. A combined mask
        // such as TYPE_ALL falls to the default branch and fails.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                dirName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                dirName = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        if (item == null || TextUtils.isEmpty(item.url)) {
            return false;
        }
        Uri source = Uri.parse(item.url);
        String name = source.getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // An existing folder is used as it is; mkdirs also creates missing parent folders.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // A file of the same name already in the folder is overwritten by the copy below.
        File file = new File(dir, name);

        // Asset path joined as the screens do; http(s) is downloaded; anything else is a local file.
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        } else if ("http".equalsIgnoreCase(source.getScheme()) || "https".equalsIgnoreCase(source.getScheme())) {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            in = connection.getInputStream();
        } else {
            in = new FileInputStream("file".equalsIgnoreCase(source.getScheme()) ? source.getPath() : item.url);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The partial copy is removed before the error propagates, so a failed request leaves
            // no truncated file behind.
            file.delete();
            throw e;
        } finally {
            // The input is closed and the connection dropped whether or not the copy succeeded.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Falls back to the file name when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // For "bell.mp3" the extension is "mp3". When the map knows no type, the MIME_TYPE column
        // is left out.
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, the one matching the chosen type. IS_MUSIC is
        // false, so the file stays out of the music list.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // A row for the same path from an earlier run would block the insert.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert result is reported as ERROR like any other failure, and the copied file
        // stays in place.
        if (uri == null) {
            return false;
        }
        // A SecurityException here is a RuntimeException, so onHandleIntent catches it and reports
        // ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
