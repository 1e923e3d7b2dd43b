/*
 * Deletes files inside AsyncTask.doInBackground and hands one combined boolean to an optional
 * DeleteCallback in onPostExecute.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports once, on the main thread, whether all of them
 * are gone. Empty paths are skipped; an empty or null list counts as a failure.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0) {
            return false;
        }

        boolean deleted = true;
        for (String path : paths) {
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that does not exist is not a failure, so deleting the same path twice
                // still reports true. One failed delete makes the whole result false, but the loop
                // still tries the remaining paths.
                if (file.exists() && !file.delete()) {
                    deleted = false;
                }
            }
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With no callback the result is simply dropped.
        if (this.callback != null) {
            this.callback.onDeleted(deleted);
        }
    }
}
