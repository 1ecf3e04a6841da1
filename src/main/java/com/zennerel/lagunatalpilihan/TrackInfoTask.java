/*
 * Subclasses implement doInBackground. This base only holds the listener and forwards the result
 * to it from onPostExecute, which AsyncTask runs on the main thread. With a null listener the
 * result goes nowhere.
 */
package com.zennerel.lagunatalpilihan;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. P is what the lookup reads (a uri or an asset's descriptor);
 * the result is a stream's SHOUTcast status, or ShoutcastInfo.empty() when there is none.
 * The listener hears the result in onPostExecute; a cancelled task never calls it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    /** Receives the result of a track-info lookup. */
    public interface Listener {
        void onTrackInfoReady(ShoutcastInfo result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        if (listener != null) {
            listener.onTrackInfoReady(result);
        }
    }
}
