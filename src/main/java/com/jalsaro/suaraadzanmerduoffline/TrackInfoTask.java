package com.jalsaro.suaraadzanmerduoffline;

import android.os.AsyncTask;

/**
 * Loads a track's metadata off the main thread. SKELETON: to be completed (issue 6).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Callback {
        void onTrackInfoLoaded(StreamMetadata metadata);
    }

    protected final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }
}
