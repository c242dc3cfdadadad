package com.dorrazo.gus.azmi.offline;

import android.os.AsyncTask;

/**
 * Fetches the information shown in the track info dialog, in the background. The listener is called
 * on the main thread when the task ends, on success and on failure alike (not after cancel).
 *
 * @param <P> what the task reads: a uri or an asset's descriptor
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioResult> {

    public interface Listener {
        /**
         * @param result what was found; AudioResult.empty() when nothing could be read, and null
         *               when a stream's server answered with a bad status page
         */
        void onTrackInfo(AudioResult result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        listener.onTrackInfo(result);
    }
}
