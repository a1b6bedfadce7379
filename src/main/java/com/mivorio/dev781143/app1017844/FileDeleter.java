/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.mivorio.dev781143.app1017844;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= evaluates every delete, so one failure does not skip the rest. The result is true
            // only if each file was deleted, and true when no paths are given.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onDeleteResult(success);
    }
}
