/*
 * Deletes files on a worker thread and reports one combined result to a listener on the main
 * thread.
 */
package com.mivorio.dev58853.app253616;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and hands the result to its listener
 * on the main thread: true when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after one fails; with no paths the
            // result stays true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener must not be null, since it is called without a check.
        listener.onResult(result);
    }
}
