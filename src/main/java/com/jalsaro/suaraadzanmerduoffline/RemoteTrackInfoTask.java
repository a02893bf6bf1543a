package com.jalsaro.suaraadzanmerduoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's embedded tags (title, bitrate) from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String url = params.length > 0 ? params[0] : null;
        if (url == null || url.length() == 0) {
            return StreamMetadata.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This is the form of setDataSource that takes a network URL. The empty map adds no
            // request headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read.
            return StreamMetadata.empty();
        } finally {
            // Runs on every path, also when setDataSource throws.
            release(retriever);
        }
    }
}
