package com.jalsaro.suaraadzanmerduoffline;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: to be completed (issue 6).
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return StreamMetadata.empty();
    }
}
