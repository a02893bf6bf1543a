package com.jalsaro.suaraadzanmerduoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Loads a track's metadata off the main thread and hands it to the callback on the main thread.
 * A cancelled task hands nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Callback {
        void onTrackInfoLoaded(StreamMetadata metadata);
    }

    protected final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (!isCancelled() && callback != null) {
            // A null result reaches the callback as empty(), so callbacks never get null.
            callback.onTrackInfoLoaded(metadata != null ? metadata : StreamMetadata.empty());
        }
    }

    /**
     * The title and bitrate tags of the retriever's data source, or {@link StreamMetadata#empty()}
     * when it has neither.
     */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return StreamMetadata.empty();
        }
        // The title is trimmed. A file with only a bitrate tag gets the title "".
        StreamMetadata metadata = new StreamMetadata(title != null ? title.trim() : "");
        if (bitrate != null) {
            try {
                // The retriever gives bits per second.
                metadata.bitrate = (int) Math.round(Long.parseLong(bitrate.trim()) / 1000.0);
            } catch (NumberFormatException e) {
                // A malformed bitrate tag leaves bitrate 0 but keeps the title.
                metadata.bitrate = 0;
            }
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Any exception from release is swallowed, so calling this never throws.
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }
}
