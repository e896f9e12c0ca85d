/*
 * Base for lookups run off the main thread: a subclass's doInBackground fills info and stats, and
 * onPostExecute hands both to the callback on the main thread.
 */
package com.mivorio.dev58853.app253616;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. The subclass fills info or stats in
 * doInBackground; the callback gets them once it is done, unless the task was cancelled.
 */
public abstract class BackgroundTask<Params> extends AsyncTask<Params, Void, Void> {

    private final TrackInfoCallback callback;
    protected TrackInfo info;
    protected ListenerStats stats;

    protected BackgroundTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (callback != null) {
            // The first argument is always null; either field can also be null when the subclass
            // did not set it.
            callback.onTaskComplete(null, info, stats);
        }
    }
}
