package com.mivorio.dev781143.app1017844;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches: reads info off the main thread and hands it to the listener,
 * unless the task was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
    protected final TrackInfo.Listener listener;

    protected TrackInfoTask(TrackInfo.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (!isCancelled() && listener != null) listener.onTrackInfoLoaded(info);
    }
}
