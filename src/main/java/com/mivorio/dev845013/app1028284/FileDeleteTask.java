/*
 * Runs one File.delete on an AsyncTask worker thread and passes its boolean result, unchanged, to
 * the Callback given at construction once onPostExecute runs on the main thread.
 */
package com.mivorio.dev845013.app1028284;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and hands the outcome to its callback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
