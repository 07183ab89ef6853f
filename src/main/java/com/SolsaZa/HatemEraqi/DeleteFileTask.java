/*
 * Deletes one path off the main thread and passes the result of File.delete to its callback on the
 * main thread.
 */
package com.SolsaZa.HatemEraqi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and tells its callback whether it went.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteFileCallback callback;

    DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false covers both a missing file and a delete that failed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
