package com.jalsaro.suaraadzanmerduoffline;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: to be completed (issue 6).
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return StreamMetadata.empty();
    }
}
