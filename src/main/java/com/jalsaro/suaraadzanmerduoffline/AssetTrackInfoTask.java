package com.jalsaro.suaraadzanmerduoffline;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: to be completed (issue 6).
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        return StreamMetadata.empty();
    }
}
