package com.jalsaro.suaraadzanmerduoffline;

/**
 * What is known of a track or a stream: the song title and bitrate read from a file's tags, or
 * the figures a SHOUTcast server reports for a live stream. {@link #empty()} stands for nothing
 * known; the screen compares it by identity.
 */
public class StreamMetadata {

    /**
     * Built once so that empty() always returns this same object. A fresh StreamMetadata("") holds
     * the same data but is not == to it, so it would not count as empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** 0 when the stream's source is offline, any other value when it is online. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The song title, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one instance that means nothing is known. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
