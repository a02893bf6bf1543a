package com.jalsaro.suaraadzanmerduoffline;

/**
 * How remote tracks are played: streamed as they arrive, or from the audio cache once downloaded.
 */
public enum PlaybackMode {
    STREAM,
    /**
     * Plays from the audio cache, so a track waits for its download.
     */
    DOWNLOAD
}
