package com.jalsaro.suaraadzanmerduoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's embedded tags (title, bitrate) through its asset file descriptor, which
 * the task closes when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        // No descriptor at all gives empty metadata rather than an exception.
        AssetFileDescriptor file = params.length > 0 ? params[0] : null;
        if (file == null) {
            return StreamMetadata.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the package file whose
            // descriptor it shares.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            return StreamMetadata.empty();
        } finally {
            // The retriever is released and the file closed on every path, also after a read
            // failure.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
